// Stand-in for rd's addUnique: puts a new key into a map for as long as a lifetime lasts.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

fun <K : Any, V : Any> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(key !in this) { "Key $key is already in the map" }
  put(key, value)
  lifetime.onTermination { remove(key) }
}
