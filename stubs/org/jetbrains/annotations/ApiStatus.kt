// Stand-in for the API status annotations of JetBrains' annotations library.
package org.jetbrains.annotations

object ApiStatus {
  /**
   * Kotlin keeps this annotation at runtime, unlike the real one, kept only in class files.
   */
  annotation class Internal
}
