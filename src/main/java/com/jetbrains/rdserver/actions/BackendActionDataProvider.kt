package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection

/** Gives a guest's actions data from what the guest has on its side, such as its project-view selection. */
interface BackendActionDataProvider {
  fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<BackendActionDataProvider>("com.jetbrains.rdserver.backendActionDataProvider")
  }
}

/**
 * The data a guest's action sees: what the registered [BackendActionDataProvider]s give for the guest's session and selection.
 * Each key yields the first value a provider gives that is not null, or null where a provider set it to null explicitly first.
 */
class BackendDataContext(session: ClientProjectSession, selection: BackendProjectViewSelection?) : DataContext {
  private val suppliers = HashMap<DataKey<*>, MutableList<() -> Any?>>()

  init {
    val snapshot = object : DataSnapshot {
      @Suppress("UNCHECKED_CAST")
      override fun <T : Any> get(key: DataKey<T>): T? = when (key) {
        BackendDataKeys.PROJECT_SESSION -> session as T
        BackendDataKeys.PROJECT_VIEW_SELECTION -> selection as T?
        else -> null
      }
    }
    val sink = object : DataSink {
      override fun <T : Any> set(key: DataKey<T>, data: T?) = lazy(key) { data }
      override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) {
        suppliers.getOrPut(key) { ArrayList() }.add(data)
      }
      override fun lazyNull(key: DataKey<*>) {
        suppliers.getOrPut(key) { ArrayList() }.add { EXPLICIT_NULL }
      }
    }
    BackendActionDataProvider.EP_NAME.extensionList.forEach { it.dataSnapshot(sink, snapshot) }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getData(key: DataKey<T>): T? = suppliers[key]?.firstNotNullOfOrNull { it() }?.takeIf { it !== EXPLICIT_NULL } as T?
}

private val EXPLICIT_NULL = Any()
