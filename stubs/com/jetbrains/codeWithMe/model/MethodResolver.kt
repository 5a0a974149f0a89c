// Stand-in for the protocol model's method resolver: gives the method a call site names by its number (the site's comment tells which).
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object MethodResolver {
  private val currentTimeMillis: Method = System::class.java.getMethod("currentTimeMillis")
  private val methods = mapOf(
    5612503543038292034L to currentTimeMillis,  // BackendRemoteSettingsHost.time()
    -3710806698023735007L to currentTimeMillis, // ComponentConverterUtil.sendSyntheticClick: the event's time
  )

  fun invocationArguments(): Array<Any?> = emptyArray()

  fun resolveMethod(id: Long, @Suppress("UNUSED_PARAMETER") key: Long): Method = methods[id] ?: throw NoSuchMethodException("method $id")
}

/** The same resolver under the names some call sites use. */
object ReflectiveCalls {
  fun arguments(): Array<Any?> = MethodResolver.invocationArguments()
  fun findMethod(id: Long, key: Long): Method = MethodResolver.resolveMethod(id, key)
}
