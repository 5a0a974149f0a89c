// Stand-in for the IDE's document: the text of a file as editors show it.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolderBase

open class Document(var text: String = "") : UserDataHolderBase()
