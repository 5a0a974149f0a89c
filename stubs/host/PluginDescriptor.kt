// Stand-in for the IDE loading the plug-in's descriptor (META-INF/plugin.xml): its services at each level and its extensions.
package host

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.ExtensionPointName
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** The descriptor's services and extensions: the elements of its `extensions` sections. */
private val declared: List<Element> by lazy {
  val all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(Application::class.java.getResourceAsStream("/META-INF/plugin.xml")).getElementsByTagName("*")
  (0 until all.length).map { all.item(it) as Element }.filter { (it.parentNode as? Element)?.tagName == "extensions" }
}

private fun Element.classOf(attribute: String): Class<Any>? =
  @Suppress("UNCHECKED_CAST") (getAttribute(attribute).ifEmpty { null }?.let { Class.forName(it) } as Class<Any>?)

/**
 * Registers what the descriptor declares for [owner]: the application's services and, until [parent] is disposed, the
 * extensions; a project's services; a client session's own services. Services marked preload are created at once.
 */
fun loadPlugin(owner: ComponentManager, parent: Disposable = owner) {
  val clientType = (owner as? ClientAppSession)?.type ?: (owner as? ClientProjectSession)?.type
  val serviceTag = if (owner is Application || owner is ClientAppSession) "applicationService" else "projectService"
  for (element in declared) {
    val implementation = element.classOf("serviceImplementation")
    if (implementation == null) {
      if (owner is Application) ExtensionPointName<Any>((element.parentNode as Element).getAttribute("defaultExtensionNs") + "." + element.tagName)
        .registerExtension(element.classOf("implementation")!!.getDeclaredConstructor().newInstance(), parent)
      continue
    }
    val forClient = element.getAttribute("client").ifEmpty { null }?.let { ClientKind.valueOf(it.uppercase()) }
    val applies = if (forClient == null) clientType == null else clientType != null && forClient.matches(clientType)
    if (element.tagName != serviceTag || !applies) continue
    val serviceInterface = element.classOf("serviceInterface") ?: implementation
    owner.registerService(serviceInterface, implementation)
    if (element.getAttribute("preload") == "true") owner.getService(serviceInterface)
  }
}
