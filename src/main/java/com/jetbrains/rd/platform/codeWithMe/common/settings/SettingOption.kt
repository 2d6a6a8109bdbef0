package com.jetbrains.rd.platform.codeWithMe.common.settings

/**
 * One connection setting: its current value, and the default it can be reset to.
 */
class SettingOption<T>(val name: String, val default: T) {
  /**
   * Volatile, so a change made on one thread is seen by readers on others. get and currentValue
   * read the same value.
   */
  @Volatile
  var value: T = default

  fun get(): T = value

  fun currentValue(): T = value

  fun reset() {
    value = default
  }
}
