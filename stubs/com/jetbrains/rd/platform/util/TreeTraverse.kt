// Stand-in for the platform's tree walks.
package com.jetbrains.rd.platform.util

import javax.swing.JComponent

object TreeTraverse {
  /** The descendants of [root], without it, depth first. */
  fun descendantsDfs(root: JComponent, children: (JComponent) -> Sequence<JComponent>): List<JComponent> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }.toList()

  /** [node], then its parents up to the root. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
