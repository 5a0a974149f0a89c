// Stand-in for the IDE's data context, data sink and snapshot: the data an action sees, and how providers give it.
package com.intellij.openapi.actionSystem

interface DataContext {
  fun <T : Any> getData(key: DataKey<T>): T?
}

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
  fun lazyNull(key: DataKey<*>)
}

interface DataSnapshot {
  operator fun <T : Any> get(key: DataKey<T>): T?
}

/** A component that gives data by the name of its key. */
fun interface DataProvider {
  fun getData(dataId: String): Any?
}
