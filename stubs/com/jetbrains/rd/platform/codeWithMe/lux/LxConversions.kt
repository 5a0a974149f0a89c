// Stand-in for the platform's conversions between AWT values and the Lux models.
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point

fun Point.toLx() = LxPoint(x, y)
fun Dimension.toLx() = LxSize(width, height)
fun Cursor.toLx() = LxCursor(type)
fun LxPoint.fromLxInt() = Point(x, y)
