// Stand-in for the platform's pathToRoot: a component, then its parents up to the root.
package com.jetbrains.rd.ui.bindable.views.listControl.utils

import com.jetbrains.rd.platform.util.TreeTraverse
import java.awt.Component

fun Component.pathToRoot(): Sequence<Component> = TreeTraverse.pathToRoot(this) { it.parent }
