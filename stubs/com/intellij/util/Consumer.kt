// Stand-in for the IDE's consumer interface.
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}
