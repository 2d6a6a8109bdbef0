package com.jetbrains.codeWithMe.model

import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Method and field references that the obfuscator hid behind numbers. The table that resolves them is not
 * part of this build: a hidden reference is not resolved, and asking for one fails with its number.
 */
object ModelReflection {
  /**
   * Never returns: every lookup throws IllegalStateException naming the id and key.
   */
  @JvmStatic
  fun method(id: Long, key: Long): Method = unresolved("method", id, key)

  @JvmStatic
  fun field(id: Long, key: Long): Field = unresolved("field", id, key)

  /**
   * Spreading the varargs builds a new array, so the caller may change the result.
   */
  @JvmStatic
  fun arguments(vararg values: Any?): Array<Any?> = arrayOf(*values)

  /**
   * A new empty array on each call.
   */
  @JvmStatic
  fun noArguments(): Array<Any?> = emptyArray()

  private fun unresolved(kind: String, id: Long, key: Long): Nothing =
    throw IllegalStateException("Hidden $kind reference $id (key $key) is not resolved in this build")
}
