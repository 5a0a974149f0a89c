// Stand-in for rd's reactive primitives: a signal fires to its handlers, a property holds its value and tells its listeners, a map tells adds and removes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = java.util.concurrent.CopyOnWriteArrayList<(T) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  override fun fire(value: T) {
    for (handler in handlers) handler(value)
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(value: T) { this.value = value }
}

open class Property<T>(initial: T) : IProperty<T> {
  private val signal = Signal<T>()
  override val change: ISource<T> get() = signal

  @Volatile override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      signal.fire(newValue)
    }

  /** Calls [handler] with the current value, then with each change. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    signal.advise(lifetime, handler)
    handler(value)
  }

  override fun toString() = "Property($value)"
}

/** A property that starts without a value: its listeners hear only values that are set. */
open class OptProperty<T : Any>(initial: T? = null) : ISource<T> {
  private val property = Property(initial)
  val change: ISource<T?> get() = property.change
  var value: T?
    get() = property.value
    set(newValue) { property.value = newValue }

  fun set(value: T) { property.value = value }

  /** Calls [handler] with the value if there is one, then with each value that is set. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    property.change.advise(lifetime) { if (it != null) handler(it) }
    value?.let(handler)
  }

  val valueOrNull: T? get() = value
}

/** Views each value with a lifetime that ends when the value changes. */
fun <T> IPropertyView<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current: com.jetbrains.rd.util.lifetime.LifetimeDefinition? = null
  advise(lifetime) { v ->
    current?.terminate()
    val nested = lifetime.createNested()
    current = nested
    handler(nested, v)
  }
}

/** Views each non-null value with a lifetime that ends when the value changes. */
fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime) { lt, v -> if (v != null) handler(lt, v) }

/** A view of this property's values through [transform]. */
fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> {
  val source = this
  return object : IPropertyView<R> {
    override val value: R get() = transform(source.value)
    override val change: ISource<R> = object : ISource<R> {
      override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.change.advise(lifetime) { handler(transform(it)) }
    }
    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.advise(lifetime) { handler(transform(it)) }
  }
}

enum class AddRemove { Add, Remove }

interface IViewableMap<K : Any, V : Any> : MutableMap<K, V> {
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit)
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit)
}

open class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : IViewableMap<K, V>, MutableMap<K, V> by map {
  private val changes = Signal<Triple<AddRemove, K, V>>()

  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    if (old == value) return old
    if (old != null) changes.fire(Triple(AddRemove.Remove, key, old))
    changes.fire(Triple(AddRemove.Add, key, value))
    return old
  }

  override fun remove(key: K): V? {
    val old = map.remove(key) ?: return null
    changes.fire(Triple(AddRemove.Remove, key, old))
    return old
  }

  override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }
  override fun clear() = map.keys.toList().forEach { remove(it) }

  /** Calls [handler] for each entry there is, then for each add and remove. */
  override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime) { (kind, k, v) -> handler(kind, k, v) }
    map.entries.toList().forEach { (k, v) -> handler(AddRemove.Add, k, v) }
  }

  /** Views each entry with a lifetime that ends when the entry is removed or replaced. */
  override fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val lifetimes = HashMap<K, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    adviseAddRemove(lifetime) { kind, k, v ->
      when (kind) {
        AddRemove.Add -> lifetime.createNested().also { lifetimes[k] = it; handler(it, k, v) }
        AddRemove.Remove -> lifetimes.remove(k)?.terminate()
      }
    }
  }
}

fun <T : Any> OptProperty<T>.valueOrDefault(default: T): T = value ?: default
