// Stand-in for the reactive library's signals, properties and viewable collections: an adviser is
// called for each event (a property's adviser first with its current value) until its lifetime ends.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IScheduler {
  fun queue(action: () -> Unit)

  val isActive: Boolean

  fun invokeOrQueue(action: () -> Unit) = if (isActive) action() else queue(action)
}

enum class ExecutionOrder { Sequential, OutOfOrder }

open class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  open fun fire(value: T) {
    for (handler in handlers) handler(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.onTerminationIfAlive { handlers.remove(handler) }) handlers.add(handler)
  }

  fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) =
    advise(lifetime) { value -> scheduler.queue { if (lifetime.isAlive) handler(value) } }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T

  fun set(newValue: T) {
    value = newValue
  }
}

open class Property<T>(initial: T) : IProperty<T> {
  private val change = Signal<T>()

  @Volatile
  private var current: T = initial

  override var value: T
    get() = current
    set(newValue) {
      val changed = synchronized(this) { (current != newValue).also { current = newValue } }
      if (changed) change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(current)
  }
}

class OptProperty<T : Any> : ISource<T> {
  private val property = Property<T?>(null)

  val valueOrNull: T? get() = property.value

  fun set(newValue: T) = property.set(newValue)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.advise(lifetime) { it?.let(handler) }
}

val <T : Any> OptProperty<T>.valueOrThrow: T get() = valueOrNull ?: error("Property has no value")

fun <T : Any> OptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, next: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { next ->
    handler(prev, next)
    prev = Maybe.Just(next)
  }
}

open class ViewableMap<K : Any, V : Any> {
  private val map = ConcurrentHashMap<K, V>()
  private val added = Signal<Pair<K, V>>()
  private val removed = Signal<Pair<K, V>>()

  operator fun get(key: K): V? = map[key]

  open operator fun set(key: K, value: V) {
    // Setting a key again fires a removal and then an addition, even for an equal value, while
    // rd's map fires one update and fires nothing for an equal value.
    map.put(key, value)?.let { removed.fire(key to it) }
    added.fire(key to value)
  }

  fun remove(key: K): V? = map.remove(key)?.also { removed.fire(key to it) }

  // The handler sees every entry, now and later, with a lifetime that ends when the entry leaves the map.
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val entryLifetimes = ConcurrentHashMap<Pair<K, V>, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    removed.advise(lifetime) { entry -> entryLifetimes.remove(entry)?.terminate() }
    val onAdded = { entry: Pair<K, V> ->
      val entryLifetime = lifetime.createNested()
      entryLifetimes[entry] = entryLifetime
      handler(entryLifetime, entry.first, entry.second)
    }
    added.advise(lifetime, onAdded)
    map.entries.forEach { onAdded(it.key to it.value) }
  }
}

/**
 * This is a plain concurrent set with no change events, while rd's ViewableSet can also be advised
 * and viewed.
 */
class ViewableSet<T : Any> : MutableSet<T> by ConcurrentHashMap.newKeySet()
