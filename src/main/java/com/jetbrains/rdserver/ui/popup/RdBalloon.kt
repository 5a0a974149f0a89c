/*
 * Implements the platform Balloon interface by publishing a BeBalloon model into the session's
 * shared balloon map instead of painting a window locally. show() converts the content component
 * into a model bound to a private nested lifetime, chooses a positioning context from the tracker,
 * subscribes to close signals and then inserts the model under a unique id. Every close path
 * (hide, dispose, a client result or removal of the map entry) funnels into hideAndDispose, which
 * terminates that lifetime, so an instance can be closed at most once. Log messages come from
 * decryptString, which reads a string table built in the companion's init block.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * Each instance is one balloon for one client session; settings.content is the component that gets
 * converted and sent.
 */
class RdBalloon(private val session: ClientAppSession, private val settings: RdBalloonSettings) : Balloon {
  /**
   * Map shared by all balloons of this session, keyed by balloonRdMapId; adding an entry shows a
   * balloon and removing it closes that balloon.
   */
  private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  /**
   * Nested under the model host, so ending the host's lifetime also ends this one; terminating it
   * cancels both advise subscriptions and the content conversion made in show.
   */
  private val lifetimeDefinition: LifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime: Lifetime = lifetimeDefinition.lifetime

  /**
   * idCounter is shared across all instances and starts at 0, so ids run 1, 2, 3 and so on; the id
   * is taken at construction even if show is never called.
   */
  private val balloonRdMapId: Int = idCounter.incrementAndGet()
  /**
   * Set only after a successful show; while it is null, both revalidate overloads do nothing.
   */
  private var balloonBeModel: BeBalloon? = null

  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    show(PositionTracker.Static(target), preferredPosition)
  }

  override fun show(pane: JLayeredPane?) {
    // Anchors the balloon to the pane's top-left corner; a null pane throws at the !! check.
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  override fun showInCenterOf(component: JComponent?) {
    val size = component!!.size
    // Integer halves of the size, e.g. a 200x101 component gives the point (100, 50).
    show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
  }

  /**
   * The guards run in order and each returns before isShown is set or anything is sent.
   */
  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val stringKey = 37205130145829L.toInt()
    logger.trace(decryptString(-2123465070 - -(-12697 and 0xFFFF), 2123465070 - (-30935 and 0xFFFF), stringKey))

    if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
      logger.trace(decryptString(-2123465070 - -(-12698 and 0xFFFF), 2123465070 - (-24830 and 0xFFFF), stringKey))
      return
    }

    if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
      logger.trace(decryptString(-2123465070 - -(-12691 and 0xFFFF), 2123465070 - (-13453 and 0xFFFF), stringKey))
      return
    }

    if (isShown) {
      logger.trace(decryptString(-2123465070 - -(-12692 and 0xFFFF), 2123465070 - (-7345 and 0xFFFF), stringKey))
      return
    }

    // Only a component that exists and is invisible blocks showing; a null tracker or null
    // component compares as not equal to false and passes.
    if (tracker?.component?.isVisible == false) {
      logger.trace(decryptString(-2123465070 - -(-12693 and 0xFFFF), -2123465070 - -(-23509 and 0xFFFF), stringKey))
      return
    }

    // beforeShown listeners run before the balloon counts as shown and before the model reaches
    // the client.
    fireBeforeShown()
    isShown = true

    // The project is null when there is no tracker or no component; that null is passed on to
    // ShowingContainer.getInstance.
    val project = tracker?.component?.let {
      DataManager.getInstance().getDataContext(it).getProject()
    }

    showingContainer = ShowingContainer.getInstance(project)
    // hideAndDispose removes the content from this same container again.
    showingContainer?.add(settings.content)

    // Tied to lifetime, so the converted model stops tracking the component once the balloon
    // closes.
    val beModel = settings.content.toBeModel(TrackOptions(session = session, conversionContext = BeConversionContext.POPUP), lifetime)
    val beControl = BeBehaviorControl(beModel)
    val beBalloon = BeBalloon(beControl, settings.toBeModel())

    // The context is filled before the model is put into the map, so the client gets it together
    // with the balloon.
    enrichContext(beBalloon, tracker, preferredPosition)

    balloonBeModel = beBalloon

    // A close reported by the client goes through the same teardown; repeated signals are stopped
    // by the lifetime check in hideAndDispose.
    beBalloon.hideWithResult.advise(lifetime) { ok ->
      val adviseKey = 69695880062257L.toInt()
      logger.takeIf { it.isTraceEnabled }?.trace(decryptString(-1445702100 - 31796, 1445702100 + 30856, adviseKey) + ok)
      hideAndDispose(ok)
    }

    // Subscribed before the insert below, so this balloon's own Add event arrives too and only
    // takes the logging branch. Only a Remove of this balloon's own id closes it; for example,
    // removing id 3 while this balloon is id 5 is only logged.
    beBalloons.adviseAddRemove(lifetime, { addOrRemove, rdMapId, model ->
      val adviseKey = 35679613619835L.toInt()
      logger.takeIf { it.isTraceEnabled }?.trace(
        decryptString(-1320268110 + -(-25613 and 0xFFFF), 1320268110 + 25796, adviseKey) + addOrRemove +
        decryptString(-1320268110 + -(-25612 and 0xFFFF), -1320268110 + -(-29329 and 0xFFFF), adviseKey) + rdMapId)
      if (rdMapId == balloonRdMapId && addOrRemove == AddRemove.Remove) {
        logger.takeIf { it.isTraceEnabled }?.trace(decryptString(-1320268110 + -(-25607 and 0xFFFF), -1320268110 - 31201, adviseKey) + rdMapId)
        hideAndDispose(false)
      } else {
        logger.trace(decryptString(-1320268110 + -(-25606 and 0xFFFF), 1320268110 + (-16268 and 0xFFFF), adviseKey))
      }
    })

    logger.takeIf { it.isTraceEnabled }?.trace(
      decryptString(-2123465070 - -(-12703 and 0xFFFF), 2123465070 - (-6038 and 0xFFFF), stringKey) + balloonRdMapId +
      decryptString(-2123465070 - -(-12704 and 0xFFFF), 2123465070 - (-7093 and 0xFFFF), stringKey))
    // Inserting the entry is what sends the balloon to the client.
    beBalloons[balloonRdMapId] = beBalloon

    // Asks the client to lay out the balloon once the model is in the map.
    beBalloon.updateLayout.fire(Unit)

    balloonListener.balloonShown(this)
  }


  /**
   * Looked up on every access, so balloonShown is sent through the application's current message
   * bus.
   */
  private val balloonListener get() = ApplicationManager.getApplication().messageBus.syncPublisher(BalloonListener.TOPIC)

  /**
   * Sets at most one context. It leaves the context unset when there is no tracker,
   * recalculateLocation returns null, or no branch can build a context.
   */
  private fun enrichContext(beBalloon: BeBalloon, tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    if (tracker == null) {
      return
    }

    val point = tracker.recalculateLocation(this) ?: return
    val position = BeUtil.toBePosition(preferredPosition)
    // A Static tracker carries no component of its own, so the component the RelativePoint was
    // created on is used instead.
    val component: Component? = if (tracker is PositionTracker.Static<*>) {
      point.originalComponent
    } else {
      tracker.component
    }

    if (component is EditorComponentImpl) {
      // Inside the editor text area, a generic point context is used when it is already an editor
      // context; otherwise one is built from the editor itself.
      val pointContext = BeBackendContextProvider.getPointContext(session, point, null)
      if (pointContext is BePopupPositionEditorContext) {
        beBalloon.context.set(pointContext)
        return
      } else {
        val editor = component.editor
        // Without a text control id the method returns with no context and does not fall back to
        // the generic lookup at the end.
        val textControlId = editor.getTextControlId() ?: return
        val data = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
        val context = if (data == null) {
          BePopupPositionEditorContext(textControlId, position)
        } else {
          // The stored anchor is a visual position, so it is mapped to a logical line and column
          // before being sent.
          val logicalPosition = editor.visualToLogicalPosition(data)
          val editorAnchor = BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward)
          BePopupPositionEditorAnchorContext(editorAnchor, textControlId, position)
        }
        beBalloon.context.set(context)
        return
      }
    } else if (component is EditorGutterComponentEx) {
      // For the gutter, only the line under the point is sent. A non-EditorImpl editor, a missing
      // synchronizer or a missing id leaves the context unset.
      val editor = component.editor as? EditorImpl ?: return
      val synchronizer = BackendEditorHost.getSynchronizer(editor) ?: return
      val textControlId = synchronizer.textControlId ?: return
      val logicalPosition = editor.xyToLogicalPosition(point.originalPoint)
      beBalloon.context.set(BePopupPositionEditorGutterContext(logicalPosition.line, textControlId = textControlId, position = position))
      return
    }

    // Any other component gets the generic point context; when that is null, the context stays
    // unset.
    val rdPopupContext = BeBackendContextProvider.getPointContext(session, point, position = position)
    if (rdPopupContext != null) {
      beBalloon.context.set(rdPopupContext)
    }
  }

  override fun getPreferredSize(): Dimension {
    // The size is reported as zero because layout happens on the client; setBounds is ignored for
    // the same reason.
    return Dimension(0, 0)
  }

  override fun setBounds(bounds: Rectangle?) {
  }

  /**
   * As a set, a listener added twice is called once. Copy-on-write lets a listener add or remove
   * listeners while the others are being notified.
   */
  private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet()

  /**
   * True from show until hideAndDispose; wasFadedIn reports it directly.
   */
  private var isShown = false

  private fun fireBeforeShown() {
    myPopupListeners.forEach {
      it.beforeShown(LightweightWindowEvent(this))
    }
  }

  override fun addListener(listener: JBPopupListener) {
    myPopupListeners.add(listener)
  }

  private fun fireOnClosed(isOk: Boolean) {
    myPopupListeners.forEach {
      it.onClosed(LightweightWindowEvent(this, isOk))
    }
  }

  override fun hide() {
    logger.trace(decryptString(751162170 + (-22534 and 0xFFFF), -751162170 - 13496, 115082897508327L.toInt()))
    // Same as hide(false).
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    val stringKey = 50443847066096L.toInt()
    logger.trace(decryptString(543809430 + 32138, 543809430 + 21322, stringKey) + ok +
                 decryptString(543809430 + 32139, -543809430 - 27146, stringKey))
    hideAndDispose(ok)
  }

  /**
   * The single teardown path, reached from hide, hide(ok), dispose, the client's hideWithResult
   * and removal of the map entry.
   */
  private fun hideAndDispose(isOk: Boolean) {
    val stringKey = 67545484915063L.toInt()
    logger.trace(decryptString(1465755810 + 9495, -1465755810 - 21878, stringKey) + isOk)

    // one shot balloon should not terminate its lifetime twice
    if (lifetimeDefinition.isNotAlive) {
      logger.trace(decryptString(1465755810 + 9494, -1465755810 - -8769, stringKey))
      return
    }

    logger.trace(decryptString(1465755810 + 9497, 1465755810 + 21756, stringKey))

    isShown = false

    showingContainer?.remove(settings.content)

    logger.trace(decryptString(1465755810 + 9496, -1465755810 - 9511, stringKey))
    // Terminating before fireOnClosed means a listener that calls hide again returns at the guard
    // above. It also ends the map subscription, so the remove below cannot trigger a second
    // teardown.
    lifetimeDefinition.terminate()

    fireOnClosed(isOk)

    logger.trace(decryptString(1465755810 + 9499, 1465755810 + 20524, stringKey) + balloonRdMapId +
                 decryptString(1465755810 + 9498, -1465755810 - 19596, stringKey))
    // Removing the entry tells the client to close the balloon.
    beBalloons.remove(balloonRdMapId)

    // Disposer.dispose calls dispose(), which calls back into this method; that call returns at
    // the lifetime check.
    Disposer.dispose(this)
  }

  private var showingContainer: ShowingContainer? = null

  override fun setAnimationEnabled(enabled: Boolean) {

  }

  override fun wasFadedIn(): Boolean {
    return isShown
  }

  override fun wasFadedOut(): Boolean {
    // Both this and isDisposed turn true once the lifetime ends, including when the host's
    // lifetime ends before hide is called.
    return !lifetime.isAlive
  }

  override fun isDisposed(): Boolean {
    return !lifetime.isAlive
  }

  override fun setTitle(title: String?) {
    // Stored in settings, which show converts into the client model.
    settings.title = title
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  override fun revalidate() {
    // Re-layout is requested from the client; the tracker passed to the other overload is not
    // used.
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  private var myOnClickListener: ActionListener? = null

  /**
   * Replaces any earlier listener; passing null clears it.
   */
  fun setOnClickListener(onClickListener: ActionListener?) {
    myOnClickListener = onClickListener
  }

  companion object {
    /**
     * 256 entries, so the low byte of an entry's first character, as decryptString reads it, can
     * always index this table.
     */
    private val shiftTable = intArrayOf(
      111, 42, 141, 93, 173, 169, 36, 118, 94, 233,
      116, 229, 145, 194, 59, 150, 109, 49, 234, 24,
      181, 209, 129, 69, 174, 249, 143, 14, 9, 105,
      103, 6, 170, 190, 122, 245, 80, 237, 39, 78,
      55, 82, 196, 58, 96, 239, 63, 120, 76, 206,
      253, 230, 100, 254, 183, 246, 52, 28, 88, 121,
      25, 154, 216, 232, 244, 110, 83, 171, 127, 3,
      198, 149, 64, 56, 220, 151, 20, 219, 38, 73,
      160, 54, 148, 40, 191, 2, 222, 70, 112, 135,
      123, 178, 12, 240, 217, 212, 189, 124, 225, 223,
      172, 92, 134, 66, 16, 130, 184, 168, 241, 193,
      146, 113, 215, 136, 185, 11, 41, 77, 235, 213,
      242, 210, 5, 47, 37, 161, 29, 142, 45, 1,
      87, 200, 79, 228, 187, 179, 250, 140, 21, 207,
      227, 7, 177, 115, 22, 15, 214, 165, 95, 4,
      137, 166, 57, 252, 126, 23, 67, 81, 85, 133,
      44, 26, 27, 156, 164, 32, 204, 43, 51, 248,
      251, 158, 72, 163, 159, 238, 119, 53, 128, 192,
      30, 75, 0, 74, 13, 98, 132, 180, 197, 90,
      46, 108, 91, 89, 34, 247, 221, 243, 117, 8,
      255, 182, 84, 144, 176, 208, 10, 167, 138, 139,
      162, 188, 152, 18, 62, 199, 153, 61, 224, 211,
      203, 155, 226, 236, 147, 231, 71, 65, 107, 157,
      99, 195, 125, 48, 104, 205, 35, 175, 60, 33,
      131, 102, 218, 19, 68, 202, 201, 97, 186, 101,
      17, 86, 114, 106, 50, 31
    )

    /**
     * Holds the 31 masked entries produced by init; decryptedStrings caches each decoded entry per
     * slot, filling slots on first use.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Each chunk is followed by one character that gives the next chunk's length, and offset is
     * incremented before every read to skip that character. Example: the first chunk occupies
     * characters 0 to 6, its length prefix sits at 7, and the next chunk starts at 8.
     */
    init {
      // Splits the length-prefixed blocks into the string table, unmasking each chunk
      val strings = arrayOfNulls<String>(31)
      var count = 0
      var data = "fh43\u0019X\u0017\u0001f\u0019\u00f0\u009a\u00e4\u0015au\u0084\u0088\u00c0\u0018j\u00eeaK\u00ac\u00af\u00f2\u008ej\u00aa;\u0019cU\u00be\u001b.\u009a2(\u0018\u0013\u0011\u00a4\u00ed.\u00a2\u00d4\u00e4BS\u0008\u00c5[T\u001ei\u000c.5\u0089+\u00e3#j\u00fc\u00b2\u00ea\u001e\u0088kQ.\u00f7\u0080E\u00bb\u00b6\u00b8\u009d\u00aa\u00cf\u00ebI\u00c7\u00a8\u00d0's\u001f#\u009c\u00de\u00bb\u00aa\u0005\u00b8\u008c\u00cf\u000d5BE\u00f2j\u00cdM\u001c\u00067\u008ckC#N\u0087\u0022\u0014\u00b2\u00f9\u00eax\u008e\u0008\u0006\u0007\u00b5\u00b6)\u00f3\u00cd\u00a7\u00ebw\u00ca\u0010\u0084\u009e\u00dd\u0007Rv\u00ab\u0009F2(Pz\u0001f\u0013\u00be\u00cd\u00170:\u00aa_LjR\u00f0<e\u00f1\u00e0:j\u0095p\u000es\u0080\u00dd\u00f4\u00d2\u00ec\u00f1\u00b5\u001e\u0006\u009b\u00dbg\u00f2\u0001f\u0001f\u0001f\u0004\u009d\u00e8J\u0002\u0005\u000e\u00c28GX\u0001\u0001\u0014\u00aep,\u0011\u00b3\u00bbO\u00fd\u00e2\u00f8V\u00f2\u00f9\u008dc\u00d2R+m}\u0019\u00f6\u00fb@`\u0019\u00bc\u00fbX?\u00a4\u00bd~\u00c4\u00fa\u00d5X\u00c4\u00dc\u00c5\u00ed\u00b3T\u00a1\u00df>\u0011\u0014\u00da\u001cD\u00928\u008a\u00c8\u0011\u00b6x<|\u00b2\u00cfZ\u0022\u0022(\u0010Q\u0098\u00e0\u0083\u000d\u00ca\u000f5\u00fc\u00ba^/9*t>S\u00d8\u00d0\u00f8|Ba4c\u00ff\u0086T\u00f6\u0014\u00d6\u009d\u0011\u009cu\u001e6\u00ea\u0013\u00bf,\u00fe\u0094\u00a4O\u008bS\u0092\u000c\u0008\u0010x\u001a\u00a1\u00b8\u00fa\u008b\u00dfP\u00ee\u00b7I!q\u0094i\u00a5\u0001f\u0019\u00a2j\u00176\u00d7\u00b0\u00a8\u00ff\u00b5\u00ba\u000bZ\u0012~\u000e\u00de\u00d0\u0091\u00d5dT'O\u00a4\u00f1\u0001f\u0001f\u000au\u00090>\u0017w:rT\u008b\u0005\u00f9\u0002\u0007>\u001b\u0017!H\u00a9\u0091\u001c\u00ebk\u00f9m\u009a\u009d\u00ee\u00c1v\u0010\u00ee\u00b2\u0085M\u00a4 `T\u0010O*\u00e2\u00d9MI\u000eR/\u00cd\u009ed\u00cc6z\u00a0"
      var dataLength = data.length
      var chunkLength = 7
      var chunkKey = 8
      var offset = -1
      var lastBlock = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (i in chars.indices) {
          // The mask cycles with the character's position inside its chunk and is combined with
          // the block's chunk key.
          val mask = when (i % 7) {
            0 -> 110
            1 -> 96
            2 -> 60
            3 -> 59
            4 -> 17
            5 -> 80
            else -> 31
          }
          chars[i] = (chars[i].code xor (chunkKey xor mask)).toChar()
        }
        // More than 31 chunks in total would overflow this array.
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // When offset reaches dataLength, the current block is used up.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (lastBlock) {
          break
        }
        // This block is 28 characters long and read as one 28-character chunk, so after it offset
        // equals dataLength and lastBlock ends the loop.
        data = "VX\u0004\u0003)h'VX\u0004\u0003)h'VX\u0004\u0003)h'VX\u0004\u0003)h'"
        dataLength = data.length
        chunkLength = 28
        chunkKey = 56
        offset = -1
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(31)
    }

    private val logger = Logger.getInstance(RdBalloon::class.java)

    private val idCounter = AtomicInteger()

    // Decodes and caches the string table entry selected by the given arguments
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of index, key and the constant, combined by xor, pick the slot, and
      // the result must fall within 0 to 30.
      val slot = (index xor key xor 0xffffbcde.toInt()) and 0xffff
      // Each slot is decoded only once; later calls return the cached string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = shiftTable[chars[0].code and 0xff]
        val mixed = seed xor key
        // The low byte of seed xor key feeds the even-index key and the next byte feeds the
        // odd-index key, each reduced by shift and wrapped into 0 to 255. For example, a low byte
        // of 10 with a shift of 20 gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by three bits within a byte and mixed with the decoded character, so a key
        // of 1 rotates to 32 before the xor.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning lets equal decoded strings share one instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
