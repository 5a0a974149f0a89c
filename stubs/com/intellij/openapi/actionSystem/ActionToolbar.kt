// Stand-in for the IDE's action toolbar, known here by its type only.
package com.intellij.openapi.actionSystem

interface ActionToolbar
