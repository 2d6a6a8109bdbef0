package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.RemoteFileAddress
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

// The flavor of a list of files on either side of a split IDE.
val remoteFileListDataFlavor = DataFlavor(List::class.java, "Remote file list")

class RemoteFileListTransferable(private val files: List<RemoteFileAddress>) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(remoteFileListDataFlavor)

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == remoteFileListDataFlavor

  override fun getTransferData(flavor: DataFlavor): Any =
    if (isDataFlavorSupported(flavor)) files else throw UnsupportedFlavorException(flavor)
}

// Offers the flavors of all its parts; each flavor's data comes from the first part that has it.
class CompoundTransferable(private vararg val parts: Transferable) : Transferable {
  /**
   * distinct lists a flavor offered by several parts only once.
   */
  override fun getTransferDataFlavors(): Array<DataFlavor> = parts.flatMap { it.transferDataFlavors.asList() }.distinct().toTypedArray()

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = parts.any { it.isDataFlavorSupported(flavor) }

  override fun getTransferData(flavor: DataFlavor): Any =
    (parts.firstOrNull { it.isDataFlavorSupported(flavor) } ?: throw UnsupportedFlavorException(flavor)).getTransferData(flavor)
}

// Keeps a segment of a file name from the other side from naming another directory or a special file.
fun sanitiseRemoteFileNameSegment(segment: String): String = segment.replace(Regex("[^A-Za-z0-9_-]"), "_")
