// Stand-in for the IDE platform's extension points: the extensions registered for one point.
package com.intellij.openapi.extensions

import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  private val extensions = CopyOnWriteArrayList<T>()

  fun registerExtension(extension: T) {
    extensions.add(extension)
  }

  val extensionList: List<T> get() = extensions
}
