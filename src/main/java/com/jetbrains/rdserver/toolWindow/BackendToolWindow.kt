/*
 * Provides the backend side of one tool window in a client project session, backed by a
 * BeToolWindow model: anchor, visibility, split mode and stripe title are read from that model,
 * while show, hide, activate and remove are forwarded to the project's
 * BackendServerToolWindowManager under the session's client id. The factory's work happens lazily
 * and at most once: init runs the availability check, factory init and a manage coroutine, and
 * getContentManager triggers createContentIfNeeded, which builds the content. Much of the behavior
 * depends on BackendToolWindowHost.actionTimestamps() being non-null; when it is null, init and
 * content creation do nothing and several getters return fixed defaults. Many setters are empty.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.cancelOnDispose
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import kotlinx.coroutines.launch

import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier

import javax.swing.Icon
import javax.swing.JComponent

/**
 * Backend-side tool window of a client project session.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
class BackendToolWindow(private val _id: String, val session: ClientProjectSession, private val _model: BeToolWindow, internal val toolWindowFactory: ToolWindowFactory?, private val lifetime: Lifetime) : ToolWindowEx {
    /**
     * Root disposable of this window; isDisposed checks it, the content manager is registered
     * under it, and the manage coroutine is cancelled when it is disposed.
     */
    private val _disposable: Disposable = Disposer.newDisposable()

    override fun getDisposable(): Disposable {
        return _disposable
    }

    /**
     * Created eagerly, so getComponent can return its component before any factory content exists.
     */
    private val _contentManager = BackendContentManager(this)
    private val _decorator = BackendToolwindowHeaderDecorator(this)
    private val _project: Project
        get() {
            return session.project
        }
    /**
     * Starts true; only setAvailable changes it, and only while actionTimestamps() is non-null.
     */
    private var _available = true

    init {
        Disposer.register(_disposable, _contentManager)
        // Kotlin runs initializers in declaration order, so _contentManager and _decorator already
        // exist when this block adds the content component to the header decorator.
        _decorator.add(getComponent())
    }

    private var _icon: Icon? = null
    /**
     * Cache of _icon converted with toModel; setIcon clears it and getIconModel fills it again.
     */
    private var _iconModel: IconModel? = null

    private var _initialized = false

    private var _contentCreated = false

    /**
     * Looked up on every access; the cast throws ClassCastException if the project's
     * ToolWindowManager is another implementation.
     */
    private val toolWindowManager: BackendServerToolWindowManager get() = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager

    override fun getProject(): Project {
        return _project
    }

    override fun getId(): String {
        return _id
    }

    override fun isDisposed(): Boolean {
        return Disposer.isDisposed(_disposable)
    }

    override fun getComponent(): JComponent {
        return _contentManager.component
    }

    override fun getContentManager(): ContentManager {
        // Reading the content manager through this getter is what creates the factory content;
        // getContentManagerIfCreated avoids that side effect.
        createContentIfNeeded()
        return _contentManager
    }

    override fun getContentManagerIfCreated(): ContentManager? {
        // Null only while timestamps are available and content has not been created; with no
        // timestamps the manager is returned even if empty.
        return if (BackendToolWindowHost.actionTimestamps() != null && !_contentCreated) null else _contentManager
    }

    override fun getDecorator(): InternalDecorator {
        return _decorator
    }

    override fun getDecoration(): ToolWindowDecoration {
        return ToolWindowDecoration(_icon, additionalGearActions)
    }

    override fun getAnchor(): ToolWindowAnchor {
        return _model.position.toIdeaAnchor()
    }

    override fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?) {
    }

    override fun canCloseContents(): Boolean {
        return _model.canCloseContents
    }

    override fun isSplitMode(): Boolean {
        return _model.sideTool
    }

    override fun setSplitMode(split: Boolean, runnable: Runnable?) {
    }

    override fun getReady(requestor: Any): ActionCallback {
        return ActionCallback.DONE
    }

    override fun isVisible(): Boolean {
        // A missing state value counts as Hidden, so every other state means visible.
        return _model.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden
    }

    override fun isActive(): Boolean {
        // With no timestamps, visible is treated as active; otherwise the manager is also asked
        // whether this id is the active window.
        if (BackendToolWindowHost.actionTimestamps() == null)
            return isVisible()

        // Runs under the session's client id so the manager answers for this client rather than
        // the current one.
        return isVisible() && ClientId.withClientId(session.clientId) {
            toolWindowManager.isActiveToolWindow(id)
        }
    }

    override fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
        ClientId.withClientId(session.clientId) {
            toolWindowManager.activateToolWindow(id, runnable, autoFocusContents)
        }
    }

    override fun show(runnable: Runnable?) {
        ClientId.withClientId(session.clientId) {
            toolWindowManager.showToolWindow(id)
        }

        // The runnable is queued with invokeLater, not run inline or tied to the show completing.
        callLater(runnable)
    }

    override fun hide(runnable: Runnable?) {
        ClientId.withClientId(session.clientId) {
            toolWindowManager.hideToolWindow(id, false)
        }

        callLater(runnable)
    }

    override fun remove() {
        ClientId.withClientId(session.clientId) {
            toolWindowManager.unregisterToolWindow(id)
        }
    }

    override fun isAutoHide(): Boolean {
        return false
    }

    override fun setAutoHide(value: Boolean) {
    }

    override fun getType(): ToolWindowType {
        return ToolWindowType.DOCKED
    }

    override fun setType(type: ToolWindowType, runnable: Runnable?) {
    }

    override fun getInternalType(): ToolWindowType {
        return ToolWindowType.DOCKED
    }

    override fun getIcon(): Icon? {
        return _icon
    }

    override fun setIcon(icon: Icon) {
        // The icon is stored only when timestamps are present; an equal icon returns early and
        // keeps the cached model, but in every other case the cache is cleared.
        if (BackendToolWindowHost.actionTimestamps() != null) {
            if (icon == _icon)
                return

            _icon = icon
        }
        _iconModel = null
    }

    fun getIconModel(): IconModel? {
        // If setIcon stored icon A, the first call converts A and caches it; later calls return
        // that cache until setIcon stores a different icon.
        if (BackendToolWindowHost.actionTimestamps() == null || _iconModel != null)
            return _iconModel

        // With no icon set the cache stays null and null is returned.
        val icon = _icon ?: return _iconModel

        _iconModel = icon.toModel()
        return _iconModel
    }

    override fun getTitle(): String? {
        if (BackendToolWindowHost.actionTimestamps() == null)
            return null

        // contentManager here goes through getContentManager, so reading the title can create the
        // factory content.
        val selectedContent = contentManager.selectedContent
        return selectedContent?.displayName
    }

    override fun setTitle(title: String?) {
    }

    override fun getStripeTitle(): String {
        return _model.title.text.value
    }

    override fun getStripeTitleProvider(): Supplier<String> {
        // The supplier reads stripeTitle on every get, so it follows later changes to the model's
        // title.
        return Supplier { stripeTitle }
    }

    override fun setStripeTitle(title: String) {
    }

    override fun setStripeTitleProvider(title: Supplier<String>) {
    }

    override fun isAvailable(): Boolean {
        return _available
    }

    override fun setAvailable(value: Boolean) {
        setAvailable(value, null)
    }

    override fun setAvailable(value: Boolean, runnable: Runnable?) {
        // Applied only when timestamps are present and the value actually changes; turning
        // availability off also hides the window. The runnable is scheduled either way.
        if (BackendToolWindowHost.actionTimestamps() != null && _available != value) {
            _available = value

            if (!value) {
                toolWindowManager.hideToolWindow(id, false)
            }
        }

        callLater(runnable)
    }

    override fun setContentUiType(type: ToolWindowContentUiType, runnable: Runnable?) {
    }

    override fun setDefaultContentUiType(type: ToolWindowContentUiType) {
    }

    override fun getContentUiType(): ToolWindowContentUiType {
        return ToolWindowContentUiType.TABBED
    }

    override fun installWatcher(contentManager: ContentManager) {
        ContentManagerWatcher.watchContentManager(this, contentManager)
    }

    override fun addContentManagerListener(listener: ContentManagerListener) {
        _contentManager.addContentManagerListener(listener)
    }

    override fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?) {
    }

    override fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {
    }

    override fun isShowStripeButton(): Boolean {
        if (BackendToolWindowHost.actionTimestamps() == null)
            return true

        val hostToolWindow = toolWindowManager.getHostToolWindow(id)
        // With no host tool window the stripe button is shown.
        return hostToolWindow == null || hostToolWindow.isShowStripeButton
    }

    override fun setShowStripeButton(value: Boolean) {
    }

    override fun showContentPopup(inputEvent: InputEvent) {
    }

    override fun stretchWidth(value: Int) {
    }

    override fun stretchHeight(value: Int) {
    }

    /**
     * Stored as given for internal readers; nothing here copies or validates the list.
     */
    internal var titleActions: List<AnAction>? = null

    override fun setTitleActions(actions: List<AnAction>) {
        titleActions = actions
    }

    internal fun init() {
        if (BackendToolWindowHost.actionTimestamps() == null)
            return

        // Init should only be called once
        if (_initialized)
            return

        _initialized = true
        val factory = toolWindowFactory

        if (BackendToolWindowHost.actionTimestamps() != null && factory != null) {
            ClientId.withClientId(session.clientId) {
                // Availability is decided before factory.init, so init sees the window already
                // hidden if the factory says it should not be available.
                setAvailable(factory.shouldBeAvailable(project))

                factory.init(this)
                // manage runs asynchronously in the lifetime's scope with the client id as
                // context, and stops on the lifetime's end or when this window's disposable is
                // disposed.
                lifetime.coroutineScope.launch(session.clientId.asContextElement()) {
                    factory.manage(this@BackendToolWindow, toolWindowManager)
                }.cancelOnDispose(getDisposable())
            }
        }
    }

    internal fun createContentIfNeeded() {
        if (BackendToolWindowHost.actionTimestamps() == null)
            return

        if (_contentCreated)
            return

        // Set before createToolWindowContent, so a factory that reads contentManager during
        // creation reenters here and returns instead of recursing.
        _contentCreated = true
        val factory = toolWindowFactory

        if (BackendToolWindowHost.actionTimestamps() != null && factory != null) {
            ClientId.withClientId(session.clientId) {
                factory.createToolWindowContent(project, this)
            }
        }
    }

    /**
     * Handed out through getDecoration together with the current icon.
     */
    private var additionalGearActions: ActionGroup? = null

    override fun setAdditionalGearActions(additionalGearActions: ActionGroup?) {
        this.additionalGearActions = additionalGearActions
    }

    internal val westActionGroup = DefaultActionGroup()

    override fun setTabActions(vararg actions: AnAction) {
        // The group is replaced wholesale; an empty call leaves it empty.
        westActionGroup.removeAll()
        westActionGroup.addAll(*actions)
    }

    override fun setTabDoubleClickActions(actions: MutableList<AnAction>) {
    }

    private fun callLater(runnable: Runnable?) {
        // A null runnable is ignored; otherwise it runs later on the application's event queue.
        runnable?.let {
            ApplicationManager.getApplication().invokeLater(it)
        }
    }
}
