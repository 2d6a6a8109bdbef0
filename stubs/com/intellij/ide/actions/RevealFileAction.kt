// Stand-in for the IDE action that shows a file in the system file manager: there is no desktop here,
// so it prints the path and records it.
package com.intellij.ide.actions

import java.io.File

object RevealFileAction {
  @Volatile
  var lastOpened: File? = null
    private set

  @JvmStatic
  fun openFile(file: File) {
    lastOpened = file
    println("Reveal: " + file.absolutePath)
  }
}
