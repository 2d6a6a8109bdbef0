/*
 * Inflates zlib-compressed bytes into a buffer that is already sized.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap.misc

import java.util.zip.DataFormatException
import java.util.zip.Inflater

// Inflates [input] into [output], which has the uncompressed size.
fun decompress(input: ByteArray, output: ByteArray) {
  val inflater = Inflater()
  try {
    inflater.setInput(input)
    var size = 0
    while (size < output.size && !inflater.finished()) {
      val count = inflater.inflate(output, size, output.size - size)
      // A zero count while input or a dictionary is needed would otherwise loop forever, so it is
      // reported as truncated.
      if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw DataFormatException("Truncated input")
      size += count
    }
  } finally {
    inflater.end()
  }
}
