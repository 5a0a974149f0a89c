// Stand-in for the IDE's HTML builder: escaped text, line breaks and elements wrapping them.
package com.intellij.openapi.util.text

abstract class HtmlChunk {
  private class Raw(val html: String) : HtmlChunk() {
    override fun toString() = html
  }

  class Element(private val tag: String, private val children: List<HtmlChunk>) : HtmlChunk() {
    fun children(vararg chunks: HtmlChunk): Element = Element(tag, children + chunks)
    override fun toString() = "<$tag>" + children.joinToString("") + "</$tag>"
  }

  companion object {
    /**
     * Only &, < and > are escaped here, while the IDE's text chunk also escapes quotes.
     */
    @JvmStatic fun text(text: String): HtmlChunk = Raw(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
    @JvmStatic fun br(): HtmlChunk = Raw("<br/>")
    @JvmStatic fun html(): Element = Element("html", emptyList())
  }
}

class HtmlBuilder {
  private val chunks = ArrayList<HtmlChunk>()

  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))
  fun append(chunk: HtmlChunk): HtmlBuilder = apply { chunks.add(chunk) }
  fun br(): HtmlBuilder = append(HtmlChunk.br())
  fun wrapWith(element: HtmlChunk.Element): HtmlChunk.Element = element.children(*chunks.toTypedArray())
  override fun toString() = chunks.joinToString("")
}
