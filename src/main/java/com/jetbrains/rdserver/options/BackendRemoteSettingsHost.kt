/*
 * Keeps one remote settings session per client app session (and per project, when there is one) in
 * step with the IDE's configurables, and serves their Swing UI to the client. bind() runs a first
 * refresh on the EDT and then subscribes to plugin load and unload events. Each such event calls
 * requestRefresh, which folds a burst of requests into one queued refresh.
 * refreshRemoteSettingsModel either stores a fresh session from createNewSession or marks the
 * current one for disposal and waits for canBeDisposed. createNewSession links the session's
 * apply, cancel and per-configurable signals to the configurables, whose components stay cached
 * until apply or cancel disposes them.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent

import java.awt.Component
import java.lang.reflect.InvocationTargetException
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

/**
 * The lifetime scopes every subscription, coroutine and data provider registered here. Once it
 * ends, no refresh or signal handler keeps running.
 */
class BackendRemoteSettingsHost internal constructor(
  private val lifetime: Lifetime,
  private val project: Project?,
  val session: ClientAppSession,
) {
  /**
   * Read through session.protocol on every access rather than stored, so each use sees the
   * protocol's current remoteSettingsModel.
   */
  val model: RemoteSettingsModel
    get() = session.protocol.remoteSettingsModel

  /**
   * Selects this host's entry in model.remoteSettingsSessions. When project is null, the key is
   * built with a null project id.
   */
  val key: RemoteSettingsSessionKey = RemoteSettingsSessionKey(project?.rdProjectId)

  /**
   * True while a refresh coroutine is queued but has not started yet. Further requests arriving in
   * that window are dropped.
   */
  private val isRefreshRequested = AtomicBoolean(false)
  /**
   * Identity-keyed, so two configurables that compare equal still get separate components. Each
   * entry is disposed exactly once by disposeComponents.
   */
  private val initializedConfigurables: MutableMap<Configurable, JComponent> = IdentityHashMap()

  /**
   * Returns the cached component for this configurable. If none is cached and createIfNeeded is
   * true, it builds one with ConfigurableCardPanel and caches it. If createIfNeeded is false, an
   * uncached configurable yields null.
   */
  internal fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    return initializedConfigurables[configurable] ?: configurable.takeIf { createIfNeeded }?.let {
      ConfigurableCardPanel.createConfigurableComponent(it).also { initializedConfigurables[configurable] = it }
    }
  }

  /**
   * Calls disposeUIResources on every configurable that has a cached component, then clears the
   * map so the next getComponent builds a new one.
   */
  private fun disposeComponents() {
    initializedConfigurables.keys.forEach { configurable -> configurable.disposeUIResources() }
    initializedConfigurables.clear()
  }

  /**
   * The first refresh completes on the EDT before the plugin listener is connected. The message
   * bus connection uses a disposable nested in lifetime, so it disconnects when the lifetime ends.
   */
  fun bind(): Job = lifetime.coroutineScope.launch {
    withContext(Dispatchers.EDT) {
      refreshRemoteSettingsModel()
    }

    ApplicationManager.getApplication().messageBus
      .connect(lifetime.createNestedDisposable())
      .subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
        // A loaded plugin may add configurables, so the session is rebuilt through requestRefresh.
        override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
          requestRefresh()
        }

        // Unloading, including the unload step of an update, may remove configurables, so a
        // rebuild is requested as well.
        override fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
          requestRefresh()
        }
      })
  }

  /**
   * Only the caller that flips the flag from false to true launches a coroutine. For example,
   * three plugin events before the EDT runs produce a single refresh.
   */
  internal fun requestRefresh() {
    if (!isRefreshRequested.compareAndSet(false, true)) return
    lifetime.coroutineScope.launch(Dispatchers.EDT) {
      // The flag is reset before refreshing, so a request made while the refresh runs queues
      // another pass instead of being lost.
      isRefreshRequested.set(false)
      refreshRemoteSettingsModel()
    }
  }

  /**
   * Works as a small state machine over the stored session: missing, ready to dispose, already
   * planned for disposal, or live. Must run on the EDT, because bind and requestRefresh call it
   * there.
   */
  private suspend fun refreshRemoteSettingsModel() {
    val remoteSettingsSession = model.remoteSettingsSessions[key]

    // No session under this key yet, so one is created and stored right away.
    if (remoteSettingsSession == null) {
      LOG.trace(decryptString(-1154155029, -1154177106, 132064795219816L.toInt()))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }

    // The current session reports it can be disposed, so it is replaced immediately.
    if (remoteSettingsSession.canBeDisposed.value) {
      LOG.trace(decryptString(-1154155028, 1154175226, 132064795219816L.toInt()))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }


    // A handler from an earlier pass is already waiting on canBeDisposed, so nothing more is done
    // here.
    if (remoteSettingsSession.plannedToDispose.value) {
      LOG.trace(decryptString(-1154155026, -1154181728, 132064795219816L.toInt()))
      return
    }

    LOG.trace(decryptString(-1154155027, -1154163839, 132064795219816L.toInt()))
    // Marks the live session for disposal instead of replacing it. The handler below fires
    // requestRefresh once canBeDisposed turns true, and that pass then takes the replacement
    // branch.
    remoteSettingsSession.plannedToDispose.set(true)

    remoteSettingsSession.canBeDisposed.advise(lifetime) { canBeDisposed ->
      LOG.trace(decryptString(1577086258, -1577066291, 64138323707809L.toInt()) + canBeDisposed)
      // Only a true value leads to the rebuild; false values are just traced.
      if (canBeDisposed) {
        LOG.trace(decryptString(1577086261, -1577068028, 64138323707809L.toInt()))
        requestRefresh()
      }
    }
  }

  /**
   * Runs on Dispatchers.Default. A client that is not the controller gets a session with two empty
   * lists and none of the wiring below.
   */
  suspend fun createNewSession(): RemoteSettingsSession = withContext(Dispatchers.Default) {
    if (!session.isController) {
      return@withContext RemoteSettingsSession(emptyList(), emptyList())
    }
    val storage = BackendConfigurablesStorage(project)
    val remoteSettingsSession = RemoteSettingsSession(storage.configurablesInfos, storage.groupInfos)
    // Holds the configurables the client opened or that Settings.select named. Apply checks only
    // these, then empties the set; cancel empties it without applying.
    val probablyChangedConfigurables = mutableSetOf<UnnamedConfigurable>()

    // A single unnamed group that exposes every configurable in storage. The same group feeds both
    // Settings and the spotlights manager.
    val configurableGroup = object : ConfigurableGroup {
      override fun getDisplayName(): String = ""

      override fun getConfigurables(): Array<Configurable> = storage.configurables.toTypedArray()
    }
    val configurableGroups = listOf(configurableGroup)

    // select does not navigate anywhere. It only records the configurable as possibly changed and
    // returns an already resolved promise, so callers continue at once.
    val settings = object : Settings(configurableGroups) {
      override fun selectImpl(configurable: Configurable?): Promise<in Any?> {
        if (configurable != null) {
          probablyChangedConfigurables.add(configurable)
        }
        return resolvedPromise()
      }
    }
    // An invisible panel used as the data context for transferred components. Its provider answers
    // Settings.KEY with the settings object above and null for any other id.
    val dataContextPanel = JPanel()
    // Registers the provider only if the lifetime is still alive, and removes it when the lifetime
    // terminates.
    lifetime.bracketIfAlive(
      {
        DataManager.registerDataProvider(dataContextPanel) { dataId ->
          if (Settings.KEY.`is`(dataId)) settings else null
        }
      },
      { DataManager.removeDataProvider(dataContextPanel) }
    )

    // Applies what actually changed, then drops all cached components so a reopened page is built
    // from fresh state.
    remoteSettingsSession.apply.advise(lifetime) {
      applyChangesIfNeed(probablyChangedConfigurables)
      probablyChangedConfigurables.clear()
      disposeComponents()
    }
    // Cancel discards the tracked configurables and their components without calling apply.
    remoteSettingsSession.cancel.advise(lifetime) {
      probablyChangedConfigurables.clear()
      disposeComponents()
    }

    val spotlightsManager = BackendSpotlightsManager(
      project,
      listOf(configurableGroup),
      remoteSettingsSession,
      lifetime,
      lifetime.coroutineScope
    )

    // For each configurable model the client adds, this runs with a lifetime that ends when the
    // entry is removed. An unknown id gets an error label instead of a component.
    remoteSettingsSession.configurablesModels.view(lifetime) { configurableModelLifetime, configurableId, configurableModel ->
      val configurable = storage.getConfigurable(configurableId)
      if (configurable == null) {
        showConfigurableNotFoundError(configurableId, configurableModel, configurableModelLifetime)
        return@view
      }

      // Registered as possibly changed, so a later session apply checks it with isModified.
      probablyChangedConfigurables.add(configurable)
      initConfigurableModel(configurableModel, configurable, configurableModelLifetime, spotlightsManager, dataContextPanel)
    }

    LOG.trace(SessionStrings.decryptString(2052824601, 2052831330, 136509187706987L.toInt()))

    remoteSettingsSession
  }

  /**
   * Links one client-side configurable model to its configurable. Every call into the configurable
   * runs under the local client id.
   */
  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableModelLifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent
  ) {
    // Built once here and reused for every contentComponent value below. It may come straight from
    // the cache if this configurable was opened earlier.
    val configurableComponent: JComponent? = ClientId.withExplicitClientId(ClientId.localId) {
      getComponent(configurable, createIfNeeded = true)
    }

    // A ConfigurationException is logged and shown in a dialog. Any other exception is not caught
    // here.
    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) { configurable.apply() }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
    }
    configurableModel.reset.advise(configurableModelLifetime) {
      ClientId.withExplicitClientId(ClientId.localId) { configurable.reset() }
    }

    // The client requests the check, and the answer is pushed back through isModified.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      val isModified = ClientId.withExplicitClientId(ClientId.localId) { configurable.isModified }
      configurableModel.isModified.set(isModified)
    }

    // Builds content each time the property holds a non-null component model. lt ends when that
    // value is replaced.
    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { lt, v ->
      createComponent(v, configurable, configurableComponent, lt, spotlightsManager, dataContextPanel)
    }

    // Runs only when the configurable provides a top component.
    configurable.asTopComponentProvider()?.run {
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { lt, v ->
        createComponent(v, this, lt)
      }
    }
  }

  /**
   * The text comes from the bundle, is logged as an error, and is also shown to the client as a
   * label in place of the settings page.
   */
  private fun showConfigurableNotFoundError(configurableId: String, configurableModel: ConfigurableModel, lifetime: Lifetime) {
    val msg = SplitBackendBundle.message(decryptString(-1960235440, -1960238204, 9953773946072L.toInt()), configurableId)
    LOG.error(msg)

    // show error in the UI
    configurableModel.contentComponent.advise(lifetime) {
      // A null component model has nowhere to show the label, so it is skipped.
      if(it == null) return@advise
      it.content.set(BeControlConfigurableComponentContent(label(msg)))
    }
  }

  /**
   * A configurable with no component gets empty content. Otherwise its Swing component is
   * transferred to the client, using the session's data context panel.
   */
  private fun createComponent(
    componentModel: ConfigurableComponent,
    configurable: Configurable,
    configurableComponent: JComponent?,
    lifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent
  ) {
    if (configurableComponent == null) {
      componentModel.content.set(EmptyConfigurableComponentContent())
    }
    else {
      spotlightsManager.installSpotlightPainter(configurableComponent, configurable, lifetime)
      val control = lifetime.createDirectTransferComponent(
        session = session,
        component = configurableComponent,
        dataContextComponent = dataContextPanel
      )

      // If the component currently sits inside a JDialog, that dialog's root pane is tagged with
      // SETTINGS_HOST_WINDOW_KEY set to true. Any other kind of window is left untagged.
      val window = SwingUtilities.getWindowAncestor(configurableComponent)
      if(window is JDialog) {
        window.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)
      }

      componentModel.content.set(BeControlConfigurableComponentContent(control))
    }
  }


  private fun createComponent(
    topComponentModel: TopComponentModel,
    topComponentProvider: Configurable.TopComponentProvider,
    lifetime: Lifetime
  ) {
    // The controller model is stored before getCenterComponent is called, so controller calls made
    // while the center component is built already reach the client.
    val compController = TopComponentControllerModel()
    topComponentModel.topComponentControllerModel.set(compController)
    val componentController = object : Configurable.TopComponentController {
      override fun setLeftComponent(component: Component?) {
        // Passing null clears the client's left component. Any other value is wrapped as a direct
        // transfer component tied to this lifetime.
        compController.leftComponent.set(component?.let {
          lifetime.createDirectTransferComponent(session = session, component = it)
        })
      }

      override fun showProgress(start: Boolean) {
        compController.progressVisible.set(start)
      }
    }
    val centerComponent = topComponentProvider.getCenterComponent(componentController)
    val control = lifetime.createDirectTransferComponent(
      session = session,
      component = centerComponent
    )
    topComponentModel.topComponent.set(control)
  }


  /**
   * Works in two passes. First it keeps only the configurables whose isModified is true; one that
   * throws is counted, logged and treated as unmodified. Then it applies the survivors.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: Set<UnnamedConfigurable>) {
    val start = time()
    var exceptionsOnValidate = 0
    var exceptionsOnApply = 0
    val configurablesToApply: List<UnnamedConfigurable> = probablyChangedConfigurables.filter { configurable ->
      try {
        ClientId.withExplicitClientId(ClientId.localId) { configurable.isModified }
      }
      catch (e: Throwable) {
        exceptionsOnValidate++
        LOG.error(e)
        false
      }
    }
    // Both durations are in the units time() returns. For example, start 0, end of filtering 40
    // and end of applying 1240 give isModifiedTime 40 and applyTime 1200.
    val isModifiedTime = time() - start
    configurablesToApply.forEach { configurable ->
      try {
        ClientId.withExplicitClientId(ClientId.localId) { configurable.apply() }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
      catch (e: Throwable) {
        exceptionsOnApply++
        LOG.error(e)
      }
    }
    val applyTime = time() - start - isModifiedTime

    val message = decryptString(1180984992, -1180991143, 11889650453546L.toInt()) + isModifiedTime +
                  decryptString(1180984993, 1180967214, 11889650453546L.toInt()) + applyTime +
                  decryptString(1180984998, 1180972909, 11889650453546L.toInt()) + probablyChangedConfigurables.size +
                  decryptString(1180984999, -1180962705, 11889650453546L.toInt()) + configurablesToApply.size +
                  decryptString(1180984996, 1180977602, 11889650453546L.toInt()) + exceptionsOnValidate +
                  decryptString(1180984997, 1180970385, 11889650453546L.toInt()) + exceptionsOnApply
    // The summary is logged as a warning when filtering exceeds 100 or applying exceeds 1000;
    // otherwise it is only traced. In the example above, 1200 triggers the warning.
    if (isModifiedTime > 100 || applyTime > 1000) {
      LOG.warn(decryptString(1180985018, -1180975578, 11889650453546L.toInt()) + message)
    }
    else {
      LOG.trace(message)
    }
  }

  // Reads the current time through a method resolved at runtime.
  private fun time(): Long {
    val arguments = MethodResolver.invocationArguments()
    val method = MethodResolver.resolveMethod(5612503543038292034L, 11889650453546L)
    // The method is invoked with a null receiver. InvocationTargetException is unwrapped, so the
    // callee's own exception reaches the caller.
    try {
      return method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * The HTML message starts with a line that names the configurable when it is a Configurable, or
   * a generic line otherwise. The exception's HTML text follows.
   */
  @Suppress("HardCodedStringLiteral")
  private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
    val message = HtmlBuilder()

    val project = if (configurable is Configurable) {
      message.append(SplitBackendBundle.message(decryptString(863259088, -863268727, 128626543846209L.toInt()), configurable.displayName))
        .br()
      SettingsTreeView.prepareProject(null, configurable)
    }
    else {
      message.append(SplitBackendBundle.message(decryptString(863259091, 863247764, 128626543846209L.toInt()))).br()
      null
    }
    message.append(e.messageHtml)
    // Falls back to the project of the first project session. The result may still be null when
    // there is none.
    val effectiveProject = project ?: session.projectSessions.firstOrNull()?.project
    Messages.showMessageDialog(effectiveProject, message.wrapWith(HtmlChunk.html()).toString(), e.title, Messages.getErrorIcon())
  }

  companion object {
    // Strings are stored encoded and decoded on first use.
    private val STRING_MASK = intArrayOf(4, 22, 22, 96, 43, 65, 112)

    /**
     * Contains 256 entries, so any low byte of an encoded string's first char is a valid index.
     * The entry found there is subtracted from both decoding keys.
     */
    private val STRING_KEY_TABLE = intArrayOf(
      227, 97, 0, 191, 226, 143, 63, 166, 135, 206,
      190, 118, 200, 202, 159, 72, 170, 101, 33, 114,
      180, 218, 96, 254, 140, 74, 173, 121, 49, 54,
      62, 40, 139, 99, 37, 129, 9, 132, 185, 167,
      20, 84, 234, 67, 42, 83, 4, 81, 213, 154,
      225, 27, 7, 248, 94, 56, 10, 151, 150, 133,
      89, 14, 165, 48, 148, 152, 188, 171, 88, 186,
      136, 157, 73, 6, 156, 8, 223, 126, 147, 23,
      53, 115, 105, 183, 245, 52, 98, 76, 22, 187,
      158, 34, 195, 233, 28, 92, 230, 251, 102, 70,
      26, 244, 124, 93, 104, 203, 71, 176, 50, 119,
      197, 87, 160, 246, 80, 229, 21, 144, 25, 69,
      215, 220, 199, 221, 255, 145, 189, 214, 113, 19,
      238, 130, 161, 131, 31, 47, 168, 231, 120, 108,
      240, 237, 247, 91, 59, 207, 149, 142, 241, 184,
      11, 196, 193, 163, 155, 36, 109, 106, 86, 90,
      55, 57, 15, 38, 16, 141, 243, 222, 134, 123,
      138, 125, 51, 46, 79, 29, 205, 78, 209, 30,
      85, 41, 39, 198, 5, 252, 110, 250, 210, 177,
      216, 95, 194, 75, 137, 60, 64, 32, 224, 112,
      77, 1, 175, 2, 242, 253, 58, 107, 181, 239,
      232, 128, 13, 65, 219, 35, 146, 172, 12, 164,
      66, 153, 17, 45, 211, 217, 178, 249, 201, 212,
      111, 174, 204, 18, 236, 82, 44, 24, 162, 208,
      3, 117, 169, 192, 103, 116, 182, 100, 122, 61,
      179, 43, 68, 235, 228, 127
    )

    /**
     * Holds 29 slots. The first blob fills slots starting at 0 and returns the next free slot,
     * where the second blob continues.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(29).also { strings ->
      val count = unpackStrings(strings, 0, "JXX.e\u000f>J\u0001J\u0001J.\u00c7\u00b3RD\u0088^#7\u009f\u0084\u009d}\u0088|\u00d3\u00ad\u00f8\u0004R\u009as\u0096\u00b0\u00ad\u0089\u00af\u0089M8\u00ecW\u009aaCt\u0095{\u00fe\u00f7\u0095\u00a0\u0003<\u001b\u00dc\u00a12%\u0000\u000e`\u0015\u0087Y\u00e6'Y\u00e2\u0095=NM8\u0002V\u005c*\u00bb.\u00ad\u00b5\u00fd\u00194\u00bf\u0080%\u009a\u00b5Oq\u009c\u00fc\u00e9F\u00c3\u00e7\u00fe\u00cbkdX\u00c8FP\u00b8\u00f16\u00f3 \u00d4dN\u00072\u00f6J[O\u00d5\u0088F\u00fb9\u00d4v\u0086.\u00e0\u00a4\u00d4\u00e1\u00cb\u0018\u00d7G\u0006\u00c9\u00e0\u00f5\u00ab<\u00f8\u00a3\u00a3\u00af\u009c\u00b8\u00daz\u00bb\u000a\u0080)\u00e5\u00db\u005c\u00dd\u00f3\u0097\u00fb\u00cc6Q\u00f9\u0080_\u00c4`c\u001a`\u00c6\u000af 0\u00ee\u00f7v\u00af\u00d2\u0015j\u00c3\u0085\u000d\u00e9\u0087\u00c8\u00e6\u00ef\u00ee\u00d80S\u0084\u00e7\u00b4@A\u00ea\u00af\u000b,\u0010\u00faRt\u0089\u00098\u00be\u00ea\u00cb\u009fn\u0001J\u001fw\u0024\u0096\u001c/\u00ddT\u00c0\u00b0w\u00b7\u00e1\u00d8d}\u0022G\u00db\u00d8\u0090\u00c2v`[\u00fe\u00a9\u0089#E\u0017\u0006\u0001J\u0016\u00c2\u0015\u0007\u0081,\u0090uP\u00b0L:\u0095\u000d\u00cb\u0084\u00cbN|N\u00c4\u0011W\u000fl\u009fp\u00eb\u00a8\u00e3\u00ba\u00c5\u00df-\u00fe\u0022\u0094\u009c]\u0024d\u005cq\u0093\u008a\u00f3\u00a21\u0001\u00fa4\u00c8\u00f6\u00d5Tn\u0009\u0001\u0022\u00bc\u00c7b\u0084\u0011\u0094\u001b\u0099\u00c4\u00d4i\u0080\u0022\u00b8avO\u000c\u00d3aZB\u0081i,\u00ab\u00d5Dl.\u001cFE\u0015\u00d1f\u00e2!J\u00ac\u00cd\u009a&\u001a\u0022\u00a2\u00bf\u008f\u0085\u0096\u0008\u00c0A\u0009\u0014\u00cb\u00cc@\u00c3\u000c\u0022\u0081`_\u0006\u00e3\u0006\u00eaMKWq \u00da\u009fS\u00c4\u0003\u00da\u00ca\u00d3E\u0094\u00c1c\u00b7D\u001c~/y\u001f\u00c6\u00a1\u00d8\u00c1O\u00f7\u00eaZ\u0087\u0092\u00f9\u00fb\u00a3\u0022!~\u005cWv\u00b4\u007f\u00ed\u00d5\u00d2\u0015UK\u00f4\u0015\u00ad(\u000bV\u00b9_SA\u00fflu\u008d\u00f1+X\u00cep\u0096\u008f\u0015\u0000\u00dfxc\u00f22\u00ef=\u00c7\u00c8W\u0016\u0003\u009c\u001c\u00a0\u0009\u00aar\u008d\u00db\u0017w\u00a0\u009e>{C]|\u0000\u00ec(\u0014\u00b6\u00f9\u00f6\u00ec\u00a1\u00b3pzs\u001794Eh\u00c7\u0093Y\u00f7\u0018!\u0097\u0016N\u0007\u000a>u\u001d\u0005\u00c7\u00a7\u008f\u00f5\u00ce\u0002\u0018\u00ce\u0003R\u009c[x\u0008\u0000\u00cd\u000an\u008b?\u00a1\u0083T\u0017U\u00d2\u00019\u0008\u00ae\u00b2\u00ae{\u0001\u00aa\u0001J\u0001J\u0001J\u0001J\u0001J\u0018\u00aa\u00f1)\u00a2\u00dc\u000e.\u00be\u00aa\u00b7\u008b\u008aI\u00a5\u000b\u00d6\u0083\u00db\u00d6*\u00b1\u0018Xi", 8, 78, STRING_MASK)
      unpackStrings(strings, count, "UGG1z\u0010!UGG1", 11, 81, STRING_MASK)
    }

    /**
     * Parallel to encryptedStrings. Each slot is filled the first time it is decoded and returned
     * directly after that.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(29)

    /**
     * Decoded once, when the companion is initialized. createComponent sets this key on a dialog's
     * root pane.
     */
    val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> = Key.create(decryptString(1673651786, -1673628842, 85097860680912L.toInt()))

    private val LOG: Logger = Logger.getInstance(BackendRemoteSettingsHost::class.java)

    /**
     * The first chunk's length is firstLength. After each chunk, one char gives the next chunk's
     * length, and the loop ends once offset reaches the blob's end. Each char is XORed with
     * blobKey XOR mask[index % 7], and the function returns the next free slot.
     */
    private fun unpackStrings(target: Array<String?>, start: Int, blob: String, firstLength: Int, blobKey: Int, mask: IntArray): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (blobKey xor mask[index % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
      }
    }

    /**
     * A cached result is returned at once. evenKey is the seed's low byte minus the table shift,
     * and oddKey is its second byte minus the shift, each wrapped into 0 to 255; for example, 16
     * minus 32 becomes 240.
     */
    private fun decrypt(encrypted: Array<String?>, decrypted: Array<String?>, keyTable: IntArray, slot: Int, seed: Int): String {
      decrypted[slot]?.let { return it }
      val chars = encrypted[slot]!!.toCharArray()
      val shift = keyTable[chars[0].code and 0xff]
      var evenKey = (seed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((seed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // After each even char, the key is rotated right by 3 within eight bits and XORed with
          // the just-decoded char, so each output depends on all earlier chars at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      // The interned result is cached in decrypted[slot], so each slot is decoded at most once.
      return String(chars).intern().also { decrypted[slot] = it }
    }

    /**
     * The slot is index XOR key XOR 0x2a80, kept to 16 bits, and it must fall below 29. The seed
     * passed on is seed XOR key.
     */
    private fun decryptString(index: Int, seed: Int, key: Int): String =
      decrypt(encryptedStrings, decryptedStrings, STRING_KEY_TABLE, (index xor key xor 0x2a80) and 0xffff, seed xor key)

    // Strings used while creating a session, loaded on first use.
    private object SessionStrings {
      // A separate 256-entry table for the two strings below. It is used in the same way as
      // STRING_KEY_TABLE.
      private val KEY_TABLE = intArrayOf(
        211, 185, 235, 120, 62, 232, 81, 236, 80, 11,
        253, 223, 113, 183, 84, 97, 32, 5, 255, 209,
        50, 110, 249, 145, 129, 140, 14, 65, 101, 55,
        161, 53, 124, 40, 133, 179, 31, 196, 220, 104,
        143, 99, 102, 17, 28, 70, 212, 95, 239, 109,
        156, 148, 69, 139, 122, 33, 79, 207, 184, 159,
        34, 42, 182, 114, 177, 111, 86, 217, 188, 167,
        176, 153, 64, 91, 123, 214, 132, 27, 173, 178,
        198, 195, 205, 18, 75, 193, 218, 9, 151, 59,
        157, 89, 16, 107, 83, 19, 116, 174, 126, 130,
        94, 152, 26, 127, 228, 240, 20, 121, 106, 146,
        160, 117, 216, 141, 230, 234, 38, 189, 241, 115,
        227, 192, 45, 208, 57, 202, 47, 36, 6, 215,
        24, 92, 8, 93, 90, 22, 142, 206, 226, 128,
        199, 63, 225, 51, 73, 76, 112, 54, 46, 0,
        237, 243, 219, 242, 39, 200, 245, 229, 203, 252,
        162, 21, 168, 165, 155, 158, 221, 250, 74, 172,
        181, 119, 96, 67, 49, 137, 204, 231, 197, 201,
        190, 44, 154, 150, 233, 41, 244, 37, 248, 103,
        72, 238, 251, 186, 144, 1, 210, 60, 85, 98,
        23, 131, 30, 170, 66, 187, 164, 87, 175, 78,
        247, 194, 61, 169, 105, 7, 88, 12, 71, 56,
        15, 125, 108, 35, 52, 224, 2, 180, 68, 118,
        222, 149, 48, 58, 29, 77, 135, 138, 43, 136,
        82, 213, 191, 4, 254, 147, 166, 10, 134, 163,
        100, 13, 25, 171, 246, 3
      )

      // Two slots filled from one blob, with its own blob key and mask.
      private val encrypted: Array<String?> = arrayOfNulls<String>(2).also { strings ->
        unpackStrings(strings, 0, "\u000f\u0012!C\u00fc\u00d7\u00a5\u00e5\u00de`\u00c1\u00f3\u00f4\u00bd\u00eb7\u00a6\u0000\u00d6\u00e2N\u008b\u00c8fo\u00e1\u00e8q\u008c", 29, 106, intArrayOf(77, 68, 59, 8, 44, 126, 66))
      }

      private val decrypted: Array<String?> = arrayOfNulls(2)

      // Mirrors the outer decryptString, but uses the constant 0xce72 and this object's own arrays
      // and table.
      fun decryptString(index: Int, seed: Int, key: Int): String =
        decrypt(encrypted, decrypted, KEY_TABLE, (index xor key xor 0xce72) and 0xffff, seed xor key)
    }
  }
}
