// Stand-in for the IDE's TextAttributesKey: the name of a highlighting style.
package com.intellij.openapi.editor.colors

data class TextAttributesKey(val externalName: String)
