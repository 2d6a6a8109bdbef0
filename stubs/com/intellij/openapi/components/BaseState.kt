// Stand-in for the IDE platform's persistent state base: properties declared with `property(default)`
// remember their name and default, so a state can tell which of them differ from their defaults.
package com.intellij.openapi.components

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class BaseState {
  private val properties = mutableListOf<StoredProperty<*>>()

  fun __getProperties(): List<StoredProperty<*>> = properties

  protected fun <T> property(defaultValue: T): PropertyDelegateProvider<BaseState, StoredProperty<T>> =
    PropertyDelegateProvider { _, property -> StoredProperty(property.name, defaultValue).also { properties.add(it) } }
}

class StoredProperty<T>(val name: String, private val defaultValue: T) : ReadWriteProperty<BaseState, T> {
  private var value: T = defaultValue

  fun isEqualToDefault(): Boolean = value == defaultValue

  override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

  override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
    this.value = value
  }
}
