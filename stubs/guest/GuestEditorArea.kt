// Stand-in for the guest client's editor area: shows the composites the back end opens as tabs, closes them when asked, and tells the back end which tab the guest selects and that its focus is in the editors.
package guest

import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.codeWithMe.model.fileEditorModel
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.util.reactive.AddRemove

class GuestEditorArea(private val client: GuestClient) {
  private val editors = client.protocol.fileEditorModel
  private val files = client.protocol.vfsModel

  /** The open tabs: the url of each composite's file by the composite's id. */
  val tabs = LinkedHashMap<Int, String>()
  var selectedTab: String? = null
    private set

  init {
    editors.openEditor.advise(client.lifetime) { request ->
      val url = urlOf(request.compositeId) ?: return@advise
      tabs[request.compositeId] = url
      selectedTab = url
    }
    editors.composites.adviseAddRemove(client.lifetime) { kind, id, _ -> if (kind == AddRemove.Remove) closeTab(id) }
    editors.closeFileWithCopies.advise(client.lifetime) { id ->
      val url = urlOf(id)
      tabs.filterValues { it == url }.keys.forEach(::closeTab)
    }
  }

  private fun urlOf(compositeId: Int): String? = editors.composites[compositeId]?.let { files.files[it.fileId]?.url }

  private fun closeTab(id: Int) {
    if (tabs.remove(id) == selectedTab && selectedTab !in tabs.values) selectedTab = null
  }

  /** The guest clicks the tab of [url]. */
  fun select(url: String) {
    val id = tabs.entries.first { it.value == url }.key
    selectedTab = url
    editors.selectComposite.fire(id)
  }

  /** The guest clicks into the editor area. */
  fun focusEditorArea() {
    client.protocol.userFocusModel.focusLocation.value = RdEditorAreaFocusLocation()
  }
}
