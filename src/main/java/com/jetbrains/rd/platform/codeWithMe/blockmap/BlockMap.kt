package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.nio.file.Paths
import java.util.concurrent.RecursiveAction
import java.util.concurrent.RecursiveTask

/** A piece of a file: where it lies in the file, and the hash of its bytes. */
@Serializable
data class Chunk(val hash: String, val offset: Long, val length: Int)

/**
 * size is the full file length; each chunk's offset and length lie within it.
 */
@Serializable
data class FileInfo(val name: String, val size: Long, val chunks: List<Chunk>)

/** The files of a directory, each cut into chunks. */
@Serializable
data class DirBlockMap(val fileInfos: List<FileInfo>)

/**
 * The release to merge to: its files are served below [location], which the `codeWithMe.release.url`
 * system property points at by default.
 */
data class DesiredVersion(val location: URI = URI(System.getProperty("codeWithMe.release.url", "http://127.0.0.1:8080/release/")))

class ReleaseGetter(private val desiredVersion: DesiredVersion) {
  fun get(name: String): ByteArray = desiredVersion.location.resolve(name).toURL().readBytes()

  // The bytes of one remote chunk, from the chunk store of the release.
  fun getChunk(chunk: Chunk): ByteArray = get("chunks/${chunk.hash}")
}

class DownloadFile(private val name: String, private val releaseGetter: ReleaseGetter) : RecursiveTask<ByteArray>() {
  /**
   * Blocks a fork-join worker for the whole download.
   */
  override fun compute(): ByteArray = releaseGetter.get(name)
}

// For each local directory, the chunks of each of its files, by file name.
fun createLocalBlockMaps(localDirs: Map<String, DirBlockMap>): Map<String, Map<String, List<Chunk>>> =
  localDirs.mapValues { (_, dir) -> dir.fileInfos.associate { it.name to it.chunks } }

// A local chunk with the given hash: its directory, its file and the chunk.
private fun Map<String, Map<String, List<Chunk>>>.findLocal(hash: String): Triple<String, String, Chunk>? =
  entries.firstNotNullOfOrNull { (dir, files) ->
    files.entries.firstNotNullOfOrNull { (file, chunks) -> chunks.firstOrNull { it.hash == hash }?.let { Triple(dir, file, it) } }
  }

// The chunks of the file that no local directory has.
@Suppress("UNUSED_PARAMETER")
fun findRemoteChunks(blockMap: DirBlockMap, fileInfo: FileInfo, localChunkMaps: Map<String, Map<String, List<Chunk>>>): List<Chunk> =
  fileInfo.chunks.filter { localChunkMaps.findLocal(it.hash) == null }

/**
 * The file's name is taken relative to outputPath.
 */
private fun outputFile(outputPath: String, fileInfo: FileInfo): File = Paths.get(outputPath, fileInfo.name).toFile()

/**
 * Seeks, then writes; a write past the end extends the file.
 */
private fun RandomAccessFile.writeAt(offset: Long, bytes: ByteArray) {
  seek(offset)
  write(bytes)
}

class CreateFileTask(private val fileInfo: FileInfo, private val outputPath: String) : RecursiveAction() {
  /**
   * Sizes the output to its full length up front, so chunk tasks can then write at any offset in
   * any order. Run this before them.
   */
  override fun compute() = RandomAccessFile(outputFile(outputPath, fileInfo), "rw").use { it.setLength(fileInfo.size) }
}

class NetFileTask(
  private val fileInfo: FileInfo,
  private val chunks: List<Chunk>,
  private val chunksToDownload: Map<String, Chunk>,
  private val releaseGetter: ReleaseGetter,
  private val outputPath: String,
) : RecursiveAction() {
  override fun compute() = RandomAccessFile(outputFile(outputPath, fileInfo), "rw").use { out ->
    for (chunk in chunks) {
      // getValue throws NoSuchElementException when a chunk's hash is missing from
      // chunksToDownload.
      out.writeAt(chunk.offset, releaseGetter.getChunk(chunksToDownload.getValue(chunk.hash)))
    }
  }
}

@Suppress("unused")
class CopyChunksFromFileTask(
  private val localDirs: Map<String, DirBlockMap>,
  private val blockMap: DirBlockMap,
  private val localChunkMaps: Map<String, Map<String, List<Chunk>>>,
  private val fileInfo: FileInfo,
  private val outputPath: String,
) : RecursiveAction() {
  override fun compute() = RandomAccessFile(outputFile(outputPath, fileInfo), "rw").use { out ->
    for (chunk in fileInfo.chunks) {
      // A chunk with no local copy is skipped and left unwritten by this task.
      val (dir, file, local) = localChunkMaps.findLocal(chunk.hash) ?: continue
      // The local copy is opened again for each chunk it supplies.
      RandomAccessFile(Paths.get(dir, file).toFile(), "r").use { input ->
        val bytes = ByteArray(local.length)
        input.seek(local.offset)
        // Throws EOFException when the local file ends before offset plus length.
        input.readFully(bytes)
        out.writeAt(chunk.offset, bytes)
      }
    }
  }
}
