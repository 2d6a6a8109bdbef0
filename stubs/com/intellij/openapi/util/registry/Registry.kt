// Stand-in for the IDE registry: a value is set for its key as a system property; a key with no value gives 0.
package com.intellij.openapi.util.registry

object Registry {
  /**
   * A key with no value gives 0 in this stub, unlike the IDE registry, which throws for a key it
   * does not define.
   */
  @JvmStatic
  fun intValue(key: String): Int = Integer.getInteger(key, 0)
}
