// Stand-in for the IDE's editor kinds.
package com.intellij.openapi.editor

enum class EditorKind { MAIN_EDITOR, CONSOLE, DIFF }
