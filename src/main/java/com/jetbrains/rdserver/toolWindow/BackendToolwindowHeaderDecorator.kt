package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator

/** The decoration (icon and gear actions) of a tool window, as this package names it. */
typealias ToolWindowDecoration = ToolWindowEx.ToolWindowDecoration

/** The panel around a guest's tool window content. */
class BackendToolwindowHeaderDecorator(val toolWindow: BackendToolWindow) : InternalDecorator()
