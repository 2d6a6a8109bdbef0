/*
 * Rebuilds a directory at outputPath to match a remote block map, reusing chunks already present
 * in local directories and downloading only the rest. merge queues three downloads at once: a size
 * file, a compressed block map and a compressed chunk list. While they run it hashes the local
 * directories, then checks the sizes and checksum and decodes both payloads with ProtoBuf. It then
 * runs four steps in order, each one joined before the next starts: make sure every file exists,
 * run the creation tasks, download the missing chunks per file, and copy local chunks into place.
 * The companion decodes, on first use, the strings used for exceptions, the digest lookup, the
 * downloads and the timing output, and caches them.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.protobuf.ProtoBuf
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask

/**
 * NET_PARALLELISM sizes the one pool shared by the three metadata downloads and every per-file
 * chunk download; WRITE_PARALLELISM sizes the copy pool and, doubled, the file-creation pool (10
 * threads by default).
 */
class DirMerger(
    private val localDirs : Map<String, DirBlockMap>,
    private val desiredVersion : DesiredVersion,
    private val outputPath: String,
    private val NET_PARALLELISM: Int = 3,
    private val WRITE_PARALLELISM: Int = 5
) {

    // The size file holds both file sizes followed by a checksum of them
    private fun getSizes(bytesFileTask : DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        // Only the low 32 bits of this Long reach decodeString, through toInt().
        val stringKey = 98133425932790L
        val parts = bytesFileTask.get().toString(StandardCharsets.UTF_8).split(';')
        // Exactly four numbers plus the checksum are expected, so a missing or extra separator is
        // rejected before any parsing.
        if (parts.size != 5) {
            throw RuntimeException(decodeString(2013104130 + 52554, 2013104130 + 60748, stringKey.toInt()))
        }
        // The checksum covers the four fields joined with no separator, so "10;4;20;8;X" is
        // checked against the Base64-encoded digest of "104208", which must equal the fifth field.
        val joined = parts[0] + parts[1] + parts[2] + parts[3]
        val encoder = Base64.getEncoder()
        val digest = MessageDigest.getInstance(decodeString(2013104130 + 52555, 2013104130 + 36657, stringKey.toInt()))
        val checksum = encoder.encodeToString(digest.digest(joined.toByteArray(Charsets.UTF_8)))
        if (checksum != parts[4]) {
            throw RuntimeException(decodeString(2013104130 + 52561, -2013104130 - 31744, stringKey.toInt()))
        }
        // As merge uses them, the first pair holds the (decompressed, compressed) byte counts for
        // the block map and the second the same for the chunk list; toInt throws
        // NumberFormatException on a non-numeric field.
        return Pair(Pair(parts[0].toInt(), parts[1].toInt()), Pair(parts[2].toInt(), parts[3].toInt()))
    }

    fun merge() {
        val stringKey = 29204834967727L
        val start = System.currentTimeMillis()
        val poolMeta = ForkJoinPool(NET_PARALLELISM)
        val releaseGetter = ReleaseGetter(desiredVersion)
        // All three downloads are queued before the local maps are built, so network waits overlap
        // local hashing.
        val sizeFileTask = DownloadFile(decodeString(-942655440 - -17384, 942655440 + 4637, stringKey.toInt()), releaseGetter)
        poolMeta.submit(sizeFileTask)
        // Get DirBlockMap file
        val blockMapFileTask = DownloadFile(decodeString(-942655440 - -17391, -942655440 - -6580, stringKey.toInt()), releaseGetter)
        poolMeta.submit(blockMapFileTask)
        // Get Chunks file
        val chunksFileTask = DownloadFile(decodeString(-942655440 - -17390, -942655440 - 10592, stringKey.toInt()), releaseGetter)
        poolMeta.submit(chunksFileTask)
        // Generate local chunk maps
        val localChunkMaps : Map<String, Map<String, List<Chunk>>> = createLocalBlockMaps(localDirs)
        // The size file is read and its checksum verified before either larger download is
        // consumed, so a bad size file fails early.
        val sizes = getSizes(sizeFileTask)
        val blockMap = blockMapFileTask.get().let {
            // The downloaded length must equal the compressed size exactly; the decompressed
            // buffer is then allocated at the advertised decompressed size.
            if (it.size != sizes.first.second) {
                throw RuntimeException(decodeString(-942655440 - -17389, 942655440 + 2150, stringKey.toInt()))
            }
            val decompressed = ByteArray(sizes.first.first)
            decompress(it, decompressed)
            ProtoBuf.decodeFromByteArray(
                DirBlockMap.serializer(),
                decompressed
            )
        }
        // For each file: make sure it exists and find the remote chunks to download
        val blockMapChunks = mutableMapOf<FileInfo, List<Chunk>>()
        val outputDir = Paths.get(outputPath).toAbsolutePath().normalize()
        for (fileInfo in blockMap.fileInfos) {
            val filePath = Paths.get(outputPath, fileInfo.name).toAbsolutePath().normalize()
            // Both paths are normalized so ".." segments are resolved before comparing, and
            // Path.startsWith compares whole name elements. With output /out, a name "a/../../etc"
            // resolves to /etc and is rejected, and /outside does not count as inside /out. A name
            // resolving to the directory itself, such as ".", is rejected too.
            if (!filePath.startsWith(outputDir) || filePath == outputDir) {
                throw RuntimeException("File path is outside of the output directory: ${fileInfo.name}")
            }
            val pathname = filePath.toFile()
            // Parent directories are made first because createNewFile cannot create a file in a
            // missing directory; an existing file is left as it is.
            if (!pathname.exists()) {
                pathname.parentFile?.mkdirs()
                pathname.createNewFile()
            }
            // The remote chunk list is kept per file so step 3 can skip files whose list is empty.
            blockMapChunks[fileInfo] = findRemoteChunks(blockMap, fileInfo, localChunkMaps)
        }

        val chunksToDownload = chunksFileTask.get().let {
            if (it.size != sizes.second.second) {
                throw RuntimeException(decodeString(-942655440 - -17388, -942655440 - 7191, stringKey.toInt()))
            }
            val decompressed = ByteArray(sizes.second.first)
            decompress(it, decompressed)
            ProtoBuf.decodeFromByteArray(
                ListSerializer(Chunk.serializer()),
                decompressed
            ).associateBy { it.hash }
        }
        // Elapsed time is printed in seconds, e.g. 2500 ms prints 2.5.
        println("${decodeString(-942655440 - -17379, -942655440 - -13893, stringKey.toInt())}${(System.currentTimeMillis() - start) / 1_000.0f}")

        // 2. Create the initial file structure
        var checkpoint = System.currentTimeMillis()
        val createFilePool = ForkJoinPool(WRITE_PARALLELISM * 2)
        val createTasks = mutableListOf<ForkJoinTask<*>>()
        // Start all the CreateFileTasks
        for (fileInfo in blockMap.fileInfos) {
            createTasks.add(createFilePool.submit(CreateFileTask(fileInfo, outputPath)))
        }
        // Downloads begin only after every creation task has finished.
        for (task in createTasks) {
            task.join()
        }
        println("${decodeString(-942655440 - -17378, -942655440 - 8874, stringKey.toInt())}${(System.currentTimeMillis() - checkpoint) / 1_000.0f}")
        checkpoint = System.currentTimeMillis()

        // 3. Download all required chunks
        val netTasks = mutableListOf<ForkJoinTask<*>>()
        // Start all the NetFile tasks
        for ((fileInfo, chunkList) in blockMapChunks.filter { it.value.isNotEmpty() }) {
            // Downloads run on poolMeta, so they share its NET_PARALLELISM threads.
            val task = NetFileTask(
                fileInfo, chunkList, chunksToDownload, releaseGetter, outputPath,
            )
            netTasks.add(
                poolMeta.submit(task)
            )
        }
        for (task in netTasks) {
            task.join()
        }
        println("${decodeString(-942655440 - -17377, 942655440 + 12801, stringKey.toInt())}${(System.currentTimeMillis() - checkpoint) / 1_000.0f}")
        checkpoint = System.currentTimeMillis()

        // 4. Put local chunks in appropriate position
        val copyChunksPool = ForkJoinPool(WRITE_PARALLELISM)
        val copyTasks = mutableListOf<ForkJoinTask<*>>()
        // Copying runs for every file, including those with nothing downloaded, and only after all
        // downloads have been joined.
        for (fileInfo in blockMap.fileInfos) {
            val task = CopyChunksFromFileTask(localDirs, blockMap, localChunkMaps, fileInfo, outputPath)
            copyTasks.add(
                copyChunksPool.submit(task)
            )
        }
        for (task in copyTasks) {
            task.join()
        }
        println("${decodeString(-942655440 - -17376, 942655440 - 17611, stringKey.toInt())}${(System.currentTimeMillis() - checkpoint) / 1_000.0f}")
    }

    companion object {
        private val KEY_TABLE = intArrayOf(
            140, 163, 218, 195, 109, 245, 77, 4, 61, 12, 95, 97, 201, 159, 9, 244,
            205, 254, 24, 202, 45, 169, 35, 20, 233, 100, 96, 125, 108, 92, 25, 67,
            22, 186, 210, 199, 188, 231, 240, 146, 49, 208, 58, 80, 148, 75, 130, 230,
            229, 105, 27, 6, 56, 0, 242, 151, 158, 155, 223, 249, 250, 91, 193, 23,
            197, 94, 50, 161, 16, 212, 166, 82, 116, 107, 36, 15, 143, 121, 3, 123,
            40, 128, 28, 59, 147, 133, 30, 228, 126, 32, 141, 189, 206, 46, 31, 246,
            145, 157, 224, 54, 173, 137, 102, 44, 178, 139, 183, 117, 182, 252, 204, 226,
            69, 207, 248, 234, 51, 176, 26, 142, 175, 84, 165, 127, 190, 221, 1, 247,
            19, 179, 33, 198, 194, 53, 103, 21, 251, 181, 13, 213, 215, 239, 149, 164,
            211, 255, 184, 243, 152, 17, 14, 225, 156, 60, 153, 74, 83, 209, 57, 43,
            124, 136, 203, 238, 112, 5, 132, 37, 131, 122, 73, 191, 180, 115, 52, 171,
            68, 138, 134, 101, 237, 253, 135, 160, 192, 88, 129, 170, 98, 79, 66, 55,
            62, 99, 39, 216, 65, 78, 168, 7, 119, 48, 113, 93, 104, 177, 29, 232,
            85, 64, 8, 162, 86, 118, 174, 235, 10, 34, 236, 220, 110, 2, 72, 18,
            222, 172, 11, 120, 214, 42, 187, 167, 71, 90, 38, 185, 87, 219, 63, 144,
            106, 89, 111, 196, 76, 241, 200, 47, 217, 114, 154, 81, 70, 227, 41, 150
        )

        /**
         * Both arrays have 18 slots; encodedStrings is filled once in init, and decodedStrings
         * caches a result per slot on first use.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            val table = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var dataLength = data.length
            // Each later chunk of a segment is preceded by one char giving its length; the first
            // chunk's length comes from this initial value instead.
            var chunkLength = '\t'.code
            var offset = -1
            var key = 94
            var lastSegment = false
            while (true) {
                offset++
                if (data.isEmpty()) break
                val chars = data.substring(offset, offset + chunkLength).toCharArray()
                var pos = 0
                do {
                    // The mask repeats every 7 positions and is combined with the segment key,
                    // e.g. position 9 uses mask 39, so its char is XORed with key xor 39.
                    val mask = when (pos % 7) {
                        0 -> 116
                        1 -> 74
                        2 -> 39
                        3 -> 48
                        4 -> 81
                        5 -> 79
                        else -> 4
                    }
                    chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
                    pos++
                } while (pos < chars.size)
                table[count++] = String(chars).intern()
                offset += chunkLength
                // While data remains, the char after the chunk gives the next chunk length. Once a
                // segment ends, a second one is read with key 70 and a first length of 13, and the
                // loop stops after that segment.
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                // Switch to the second encoded segment
                data = ""
                dataLength = data.length
                chunkLength = '\r'.code
                offset = -1
                key = 70
                lastSegment = true
            }
            encodedStrings = table
            decodedStrings = arrayOfNulls(18)
        }

        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot must fall in 0..17 or the array access throws; a null encoded entry returns
            // an empty result without caching.
            val slot = (index xor key xor 0x1cb4) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = (encodedStrings[slot] ?: return "").toCharArray()
                // The shift is looked up from the low byte of the still-encoded first char.
                val shift = KEY_TABLE[chars[0].code and 0xff]
                val mixed = seed xor key
                // The subtraction is wrapped into 0..255, e.g. a low byte of 10 with shift 30
                // gives -20, corrected to 236; the odd key uses the second byte instead.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (pos in chars.indices) {
                    if (pos % 2 == 0) {
                        chars[pos] = (chars[pos].code xor evenKey).toChar()
                        // The running key is rotated right by 3 within 8 bits, then XORed with the
                        // decoded char, so each position depends on all earlier ones of the same
                        // parity; a key of 1 rotates to 32.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
                    } else {
                        chars[pos] = (chars[pos].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
                    }
                }
                // Caching means each slot is decoded once, and later calls return the same
                // interned string.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
