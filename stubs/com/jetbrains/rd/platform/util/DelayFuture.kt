// Stand-in for the platform's delay helper: a future that completes once the duration has passed.
package com.jetbrains.rd.platform.util

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

fun Duration.delayFuture(): CompletableFuture<Unit> = CompletableFuture<Unit>().completeOnTimeout(Unit, toMillis(), TimeUnit.MILLISECONDS)
