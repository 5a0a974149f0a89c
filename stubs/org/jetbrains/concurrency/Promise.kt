// Stand-in for the IDE's promises: a result that is there now or later.
package org.jetbrains.concurrency

interface Promise<T>

private object ResolvedPromise : Promise<Any?>

@Suppress("UNCHECKED_CAST")
fun <T> resolvedPromise(): Promise<T> = ResolvedPromise as Promise<T>
