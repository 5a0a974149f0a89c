// Stand-in for the platform's UI DSL tree walks: a control and all the controls it holds, depth first.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl

fun BeControl.descendants(): List<BeControl> = listOf(this) + childControls().flatMap { it.descendants() }

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): List<T> = descendants().filterIsInstance(type)
