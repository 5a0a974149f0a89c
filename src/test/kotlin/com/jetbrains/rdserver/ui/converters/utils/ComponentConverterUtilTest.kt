/*
 * Checks helpers of ComponentConverterUtil through JLabel conversion: mnemonic stripping, margins
 * and titled borders from Swing borders, preferred size only in popup context, and enabled and
 * visible tracking. It then calls sendSyntheticClick and isComponentInModalWindowLikeContext
 * directly. convert binds every model to the lifetime, which is terminated after each test.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.guestSession
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.isComponentInModalWindowLikeContext
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.sendSyntheticClick
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Dimension
import java.awt.Insets
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class ComponentConverterUtilTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun terminate() = lifetime.terminate()

  private fun convert(label: JLabel, context: BeConversionContext = BeConversionContext.DEFAULT) =
    label.toBeModel(TrackOptions(guestSession, conversionContext = context), lifetime) as BeLabel

  @Test
  fun `a text loses its mnemonic marker to the shortcut index, an HTML text stays as it is`() {
    // The '&' is removed and its position becomes the shortcut index: in "Save As" the A sits at
    // index 5.
    val label = convert(JLabel("Save &As"))
    assertEquals("Save As", label.text.value)
    assertEquals(5, label.shortcutIndex.value)

    // HTML keeps its '&amp;' text unchanged and gets no shortcut, -1.
    val html = "<html>Save &amp; <b>quit</b></html>"
    val htmlLabel = convert(JLabel(html))
    assertEquals(html, htmlLabel.text.value)
    assertEquals(-1, htmlLabel.shortcutIndex.value)
  }

  @Test
  fun `default properties follow Swing, borders become margins or titles, sizes go to popups only`() {
    val swingLabel = JLabel("x").apply { border = BorderFactory.createEmptyBorder(1, 2, 3, 4); preferredSize = Dimension(30, 20) }
    val label = convert(swingLabel)
    // createEmptyBorder takes top 1, left 2, bottom 3, right 4. The margin lists them as left,
    // top, right, bottom, hence (2, 1, 4, 3).
    assertEquals(BeMargin(2, 1, 4, 3), label.margin.value)
    // In the default context the preferred size isn't sent.
    assertNull(label.preferredSize.value)
    swingLabel.isEnabled = false
    swingLabel.isVisible = false
    SwingUtilities.invokeAndWait {} // the hidden event comes through the event queue
    assertFalse(label.enabled.value)
    assertEquals(ControlVisibility.Hidden, label.visible.value)

    assertEquals(Dimension(30, 20), convert(swingLabel, BeConversionContext.POPUP).preferredSize.value)
    swingLabel.border = IdeaTitledBorder("Title", 8, Insets(1, 0, 2, 0))
    // Insets of top 1 and bottom 2 land in the same left, top, right, bottom order as (0, 1, 0,
    // 2), next to the title.
    assertEquals(BeTitledBorder("Title", 8, BeMargin(0, 1, 0, 2)), convert(swingLabel).border.value)
    swingLabel.border = NamedBorder(JBUI.CurrentTheme.StatusBar.Widget.borderName(), BorderFactory.createEmptyBorder(5, 5, 5, 5))
    // A border named as the status bar widget border gives no margin, even with 5 px on each side.
    assertNull(convert(swingLabel).margin.value)
  }

  @Test
  fun `a synthetic click reaches the component's listeners at the center of the bounds`() {
    val clicks = ArrayList<MouseEvent>()
    val panel = JPanel().apply { addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { clicks += e } }) }
    // The click count is 2, and the point is the center of the bounds: 10 + 40/2 = 30 and 20 +
    // 60/2 = 50.
    panel.sendSyntheticClick(2, Rectangle(10, 20, 40, 60))
    val click = clicks.single()
    assertTrue(click is ClickListener.SyntheticClickEvent)
    assertEquals(listOf(2, 30, 50), listOf(click.clickCount, click.x, click.y))
  }

  @Test
  fun `a component in a modal dialog, in a window it owns or in the settings window is in a modal context`() {
    val inModal = JPanel()
    // The dialogs are never shown, so ownership and modality alone decide the result.
    val modal = JDialog(null as java.awt.Frame?, true).apply { add(inModal) }
    val owned = JPanel()
    // This dialog is non-modal but owned by the modal dialog.
    JDialog(modal, false).add(owned)
    val plain = JPanel()
    val settings = JDialog(null as java.awt.Frame?, false).apply { add(plain) }

    assertTrue(isComponentInModalWindowLikeContext(inModal))
    assertTrue(isComponentInModalWindowLikeContext(owned))
    assertFalse(isComponentInModalWindowLikeContext(plain))
    // A component in no window is not in a modal context.
    assertFalse(isComponentInModalWindowLikeContext(JPanel()))
    // Marking the root pane of a plain dialog as the settings host window makes its components
    // count as modal-like.
    settings.rootPane.putClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY, true)
    assertTrue(isComponentInModalWindowLikeContext(plain))
  }
}
