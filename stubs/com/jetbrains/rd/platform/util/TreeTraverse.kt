// Stand-in for the platform's tree walks.
package com.jetbrains.rd.platform.util

object TreeTraverse {
  /** The descendants of [root], without it, depth first. */
  fun <T> descendantsDfs(root: T, children: (T) -> Sequence<T>): List<T> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }.toList()

  /** [node], then its parents up to the root. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
