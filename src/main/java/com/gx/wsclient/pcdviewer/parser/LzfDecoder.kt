/*
 * Decompresses LZF data into a caller-sized buffer and returns how many bytes were written. Each
 * control byte starts either a literal run or a back-reference into bytes already written. Lengths
 * are clipped to the remaining space, and bad input ends decoding early.
 */
package com.gx.wsclient.pcdviewer.parser

/**
 * LZF decompression.
 */
object LzfDecoder {

    /**
     * @param input LZF compressed data
     * @param output decompressed output buffer
     * @return number of bytes written to output
     */
    fun decode(input: ByteArray, output: ByteArray): Int {
        var ip = 0
        var op = 0
        val inEnd = input.size
        val outEnd = output.size

        while (ip < inEnd) {
            val ctrl = input[ip++].toInt() and 0xFF

            // A control byte below 32 copies ctrl + 1 literal bytes.
            if (ctrl < (1 shl 5)) {
                var len = ctrl + 1
                if (op + len > outEnd) len = outEnd - op
                if (ip + len > inEnd) len = inEnd - ip
                for (i in 0 until len) {
                    output[op++] = input[ip++]
                }
            } else {
                var len = ctrl shr 5
                // For example, ctrl 0x41 followed by 0x10 gives length 2 + 2 = 4 and a reference
                // 273 bytes back.
                var ref = op - ((ctrl and 0x1F) shl 8) - 1

                if (len == 7) {
                    if (ip < inEnd) {
                        len += input[ip++].toInt() and 0xFF
                    } else break
                }
                if (ip >= inEnd) break
                ref -= input[ip++].toInt() and 0xFF
                len += 2
                if (ref < 0) break

                if (op + len > outEnd) len = outEnd - op
                for (i in 0 until len) {
                    // Copying one byte at a time lets an overlapping reference repeat output it
                    // has just written.
                    output[op + i] = output[ref + i]
                }
                op += len
            }
        }

        return op
    }
}
