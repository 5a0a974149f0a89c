// Stand-in for the platform's coroutine helpers: maps the items concurrently, each in a coroutine of its own.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun <T, R> Collection<T>.mapConcurrent(action: suspend (T) -> R): Collection<R> =
  coroutineScope { map { async { action(it) } }.awaitAll() }
