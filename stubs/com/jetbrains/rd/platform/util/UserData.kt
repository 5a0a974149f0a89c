// Stand-in for the platform's user data delegate: a property kept as user data of its holder.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property kept as user data of its holder under a key of the property's name. */
fun <H : UserDataHolder, T> userData(): ReadWriteProperty<H, T?> = object : ReadWriteProperty<H, T?> {
  private var key: Key<T>? = null
  private fun key(property: KProperty<*>) = key ?: Key<T>(property.name).also { key = it }
  override fun getValue(thisRef: H, property: KProperty<*>): T? = thisRef.getUserData(key(property))
  override fun setValue(thisRef: H, property: KProperty<*>, value: T?) = thisRef.putUserData(key(property), value)
}
