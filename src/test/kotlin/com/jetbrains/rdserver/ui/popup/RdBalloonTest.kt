/*
 * Shows an RdBalloon for a guest session and follows it through the client's BeUiPopupModel. A
 * balloon anchored on an editor is published with an editor context and announced on the
 * BalloonListener topic. Once the client removes it, hiding closes it as not OK. A balloon whose
 * component carries the notification flag is never published. The bus connection is disposed at
 * the end.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BeUiPopupModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import guest.GuestClient
import host.loadPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import javax.swing.JPanel

class RdBalloonTest {
  @Test
  fun `a balloon on an editor point is published until the client hides it, and a notification balloon is not shown`() {
    val client = GuestClient.connect("balloon-guest-${System.nanoTime()}").also { loadPlugin(it.session) }
    val editor = EditorImpl(Document("first line\nsecond line"), Project("balloons"))
    // Binding the editor for this client gives the text control id that the balloon's context must
    // name.
    val textControlId = BackendEditorHost.getInstance(client.session).bind(LifetimeDefinition(), editor, "main").textControlId
    val shown = ArrayList<Balloon>()
    val connection = Disposer.newDisposable()
    // Records every balloon announced application-wide as shown.
    ApplicationManager.getApplication().messageBus.connect(connection).subscribe(BalloonListener.TOPIC, object : BalloonListener {
      override fun balloonShown(balloon: Balloon) { shown.add(balloon) }
    })
    val closed = ArrayList<Boolean>()
    val balloon = RdBalloon(client.session, RdBalloonSettings(JPanel()))
    balloon.addListener(object : JBPopupListener {
      // Records the isOk value of each close event.
      override fun onClosed(event: LightweightWindowEvent) { closed.add(event.isOk) }
    })

    balloon.show(RelativePoint(editor.contentComponent, Point(3 * 8, 16)), Balloon.Position.above)

    // The factory throws, so the test fails if the model doesn't exist already.
    val balloons = client.protocol.getOrCreateExtension(BeUiPopupModel::class) { error("no popup model") }.beBalloons
    assertEquals(BePopupPositionEditorContext(textControlId, null, BeEditorAnchor(1, 3, false)), balloons.values.single().context.value)
    assertEquals(listOf<Balloon>(balloon), shown)
    assertFalse(balloon.wasFadedOut())
    // The entry is removed from the map, as the client does when it hides the balloon. hide then
    // disposes the balloon, marks it faded out and fires one close with isOk false.
    balloons.remove(balloons.keys.single())
    balloon.hide()
    assertTrue(balloon.isDisposed())
    assertTrue(balloon.wasFadedOut())
    assertEquals(listOf(false), closed)

    val notification = JPanel().apply { putClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG, true) }
    // A notification balloon is not published, so the client's map stays empty.
    RdBalloon(client.session, RdBalloonSettings(notification)).show(RelativePoint(editor.contentComponent, Point()), Balloon.Position.below)
    assertTrue(balloons.isEmpty())
    Disposer.dispose(connection)
  }
}
