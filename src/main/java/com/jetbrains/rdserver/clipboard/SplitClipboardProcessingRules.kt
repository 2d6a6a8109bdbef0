/*
 * Converts between AWT clipboard Transferables and the ClipboardContent model. Outgoing, text and
 * file candidates are read through extractTransferDataOfType, and remote addresses take priority
 * over local files. Incoming, the model becomes a plain string selection, compounded with a remote
 * file list only when some files match the accepted origin.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException

internal fun wrapClipboardTransferableIntoModel(
  content: Transferable?,
  internal: Boolean,
): ClipboardContent {
  // Absent or non-string text becomes an empty string.
  val text = content.extractTransferDataOfType<String>(DataFlavor.stringFlavor)
               .orEmpty()
  val remoteFilesCandidates = chooseUploadingCandidates(content)
  return ClipboardContent(text, remoteFilesCandidates, internal)
}

// Remote file addresses win; otherwise local files are offered by their absolute paths.
private fun chooseUploadingCandidates(content: Transferable?): List<RemoteFileAddress> {
  val remoteFiles = content.extractTransferDataOfType<List<RemoteFileAddress>>(remoteFileListDataFlavor)
  if (!remoteFiles.isNullOrEmpty()) {
    return remoteFiles
  }
  val files = content.extractTransferDataOfType<List<File>>(DataFlavor.javaFileListFlavor).orEmpty()
  // Local paths are tagged with this process's own side through toRemoteFileAddress.
  return files.map { f -> f.absolutePath.toRemoteFileAddress() }
}

fun String.toRemoteFileAddress(): RemoteFileAddress {
  // Origin is Host when running as a remote dev host, Client otherwise.
  val origin = if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client
  return RemoteFileAddress(this, origin)
}

internal fun ClipboardContent.extractClipboardTransferableFromModel(acceptableOrigin: SplitIde): Transferable {
  val stringTransferable = StringSelection(text)
  // Files from other origins are dropped; with none left, only the text is offered.
  val acceptableRemoteFiles = remoteFiles.filter { it.origin == acceptableOrigin }
  return if (acceptableRemoteFiles.isEmpty()) stringTransferable
  else CompoundTransferable(
    stringTransferable,
    RemoteFileListTransferable(acceptableRemoteFiles),
  )
}

@RequiresEdt
inline fun <reified T : Any> Transferable?.extractTransferDataOfType(flavor: DataFlavor): T? {
  if (this == null || !isDataFlavorSupported(flavor)) return null

  return try {
    // The safe cast returns null on mismatch, but erasure means a List's element type goes
    // unchecked.
    getTransferData(flavor) as? T
  }
  catch (exception: UnsupportedFlavorException) {
    null
  }
  catch (exception: IOException) {
    null
  }
}
