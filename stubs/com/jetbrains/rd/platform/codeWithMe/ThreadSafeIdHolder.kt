// Stand-in for the platform's id holder: gives each value one id, the same each time it is asked.
package com.jetbrains.rd.platform.codeWithMe

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ThreadSafeIdHolder {
  private val ids = ConcurrentHashMap<Any, Long>()
  private val lastId = AtomicLong()

  fun getId(value: Any): Long = ids.computeIfAbsent(value) { lastId.incrementAndGet() }
}
