// Stand-in for the protocol's popup menu models: a menu's items and submenus, and the calls by which the client runs and previews them.
package com.jetbrains.ide.model.popups

import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

abstract class RdPopupWindowContext
class RdDefaultPopupWindowContext : RdPopupWindowContext()

enum class RdPopupMenuItemKind { ErrorFix, InspectionFix, Intention, Gutter, Notification, Other }

enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

data class RdCustomizableIntentionActionProperties(val showIcon: Boolean, val selectable: Boolean, val showSubmenu: Boolean, val tooltipText: String?)

class RdPopupMenuModelItem(
  val id: Int,
  val icon: IconModel?,
  val selectedIcon: IconModel?,
  val text: RichText,
  val shortcut: RichText?,
  val actionId: String?,
  val description: String?,
  val tooltip: String?,
  val isSeparator: Boolean,
  val isEnabled: Boolean,
  val hasSubmenu: Boolean,
  val isChecked: Boolean,
  val children: List<RdPopupMenuModelItem>,
  val kind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?,
  val customizableProperties: RdCustomizableIntentionActionProperties?,
)

class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val firstVisibleIndex: Int)

sealed class RdIntentionPreviewInfo {
  data class Html(val html: String) : RdIntentionPreviewInfo()
  data class Diff(val originalText: String, val modifiedText: String) : RdIntentionPreviewInfo()
}

abstract class RdPopupMenuModelBase {
  val items = OptProperty<RdPopupMenuModelItems>()
  val isPrepared = Property(false)
  /** The client executes an item by its id; the answer tells whether it ran. */
  val executeItem = RdCall<Int, Boolean>()
}

class RdPopupSubmenuModel(val title: String?, val speedSearch: Boolean, val closeOnExecute: Boolean) : RdPopupMenuModelBase()

/** The client asks for the submenu of [expandedItem]; the back end sets [submenu]. */
class RdExpandSubmenuRequest(val expandedItem: Int) {
  val submenu = OptProperty<RdPopupSubmenuModel>()
}

class RdPopupMenuModel(
  val toolbarActions: List<String>,
  val context: RdPopupWindowContext,
  val title: String?,
  val speedSearch: Boolean,
  val closeOnExecute: Boolean,
) : RdPopupMenuModelBase() {
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val expandSubmenu = Property<RdExpandSubmenuRequest?>(null)
}
