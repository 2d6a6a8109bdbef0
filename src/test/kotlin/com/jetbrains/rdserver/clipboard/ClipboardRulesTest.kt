/*
 * Checks how clipboard contents cross between a split IDE's client and host. A local Transferable
 * offering text and files becomes ClipboardContent in which each file is a client-side
 * RemoteFileAddress. Converting back for the host keeps only the host's addresses, and content
 * without files comes back as a plain StringSelection. When a Transferable already carries remote
 * addresses, those are used instead of its local files.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs

class ClipboardRulesTest {
  /**
   * Offers both flavors, answering the string flavor with text and any other flavor with the file
   * list.
   */
  private class Files(private val text: String, private val files: List<File>) : Transferable {
    override fun getTransferDataFlavors() = arrayOf(DataFlavor.stringFlavor, DataFlavor.javaFileListFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
    override fun getTransferData(flavor: DataFlavor): Any = if (flavor == DataFlavor.stringFlavor) text else files
  }

  @Test
  fun `local files become remote file addresses and come back only for the acceptable origin`() {
    val files = listOf(File("a.txt"), File("dir/b.txt"))
    val content = wrapClipboardTransferableIntoModel(Files("text", files), internal = true)
    // Paths are made absolute, so the relative files here resolve against the working directory.
    assertEquals(ClipboardContent("text", files.map { RemoteFileAddress(it.absolutePath, SplitIde.Client) }, true), content)

    val mixed = content.copy(remoteFiles = content.remoteFiles + RemoteFileAddress("/host/c.txt", SplitIde.Host))
    val back = mixed.extractClipboardTransferableFromModel(SplitIde.Host)
    assertEquals("text", back.getTransferData(DataFlavor.stringFlavor))
    // Of the three addresses, only the host's comes back for SplitIde.Host; the two client files
    // are left out.
    assertEquals(listOf(RemoteFileAddress("/host/c.txt", SplitIde.Host)), back.getTransferData(remoteFileListDataFlavor))

    val plain = ClipboardContent("only text", emptyList(), false).extractClipboardTransferableFromModel(SplitIde.Host)
    assertIs<StringSelection>(plain)
    assertFalse(plain.isDataFlavorSupported(remoteFileListDataFlavor))
    assertEquals(listOf(RemoteFileAddress("/host/c.txt", SplitIde.Host)), wrapClipboardTransferableIntoModel(back, false).remoteFiles,
                 "remote addresses win over local files")
  }
}
