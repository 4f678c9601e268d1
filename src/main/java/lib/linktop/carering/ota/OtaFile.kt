/*
 * Loads an OTA image from a stream and cuts it into blocks of chunks for transfer. A companion
 * factory wraps a file or content stream, and setType then reads the whole stream into memory,
 * appending an XOR checksum byte when type is 1. setFileBlockSize must run after setType, because
 * it does nothing while the bytes are unread; it fixes the block and chunk sizes and fills the
 * block table that getBlock serves.
 */
package lib.linktop.carering.ota

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import lib.linktop.carering.loge

class OtaFile private constructor(inputStream: InputStream) {
    var numberOfBlocks = 0
        private set
    var totalChunkCount = 0
        private set
    var chunksPerBlockCount = 0
        private set
    var fileBlockSize = 0
        private set
    var crc:Byte = 0
        private set
    private var bytes: ByteArray? = null
    /**
     * The payload size is first estimated from available() at construction; setType replaces it
     * with the number of bytes actually read.
     */
    private var bytesAvailable: Int = inputStream.available()
    /**
     * Indexed as blocks[block][chunk]; each chunk is a copy of its range of bytes, so the table
     * stays the same if bytes is replaced.
     */
    private var blocks: Array<Array<ByteArray?>?>? = null
    private var mInput: InputStream = inputStream
    private var fileChunkSize = 0
    private var type: Int = 0

    fun setType(type: Int) {
        this.type = type
        if (type == 1) {
            // One extra byte at the end holds the XOR checksum of the file
            val data = mInput.readBytes()
            bytesAvailable = data.size
            bytes = data.copyOf(bytesAvailable+1)
            crc = calculateCrc(bytes!!,bytesAvailable)
            bytes!![bytes!!.size-1] = crc
        } else {
            bytes = mInput.readBytes()
            bytesAvailable = bytes!!.size
        }

    }

    val numberOfBytes: Int
        get() = bytes!!.size

    fun setFileBlockSize(blockSize: Int, chunkSize: Int) {
        // A block is never smaller than one chunk.
        fileBlockSize = blockSize.coerceAtLeast(chunkSize)
        fileBlockSize = blockSize.coerceAtLeast(chunkSize)
        fileChunkSize = chunkSize
        loge("OtaWorker","**setFileBlockSize, byte = $bytes")
        bytes?.let {
            val size = it.size
            loge("OtaWorker","**setFileBlockSize, fileBlockSize:$blockSize, size = $size")
            // If the payload is smaller than a block, the whole payload becomes a single block,
            // and the chunk is capped to that size as well.
            if (fileBlockSize > size) {
                fileBlockSize = size
                if (fileChunkSize > size) {
                    fileChunkSize = size
                }
            }
            chunksPerBlockCount =
                fileBlockSize / fileChunkSize + if (fileBlockSize % fileChunkSize != 0) 1 else 0
            // For example, 10 bytes with block 4 and chunk 3 give 2 chunks per block and 3 blocks.
            numberOfBlocks = size / fileBlockSize + if (size % fileBlockSize == 0) 0 else 1
            initBlocksSuOta()

        }
    }

    private fun initBlocksSuOta() {
        loge("OtaWorker","**initBlocksSuOta")
        totalChunkCount = 0
        blocks = arrayOfNulls(numberOfBlocks)
        var bytesOffset = 0
        var chunksPerBlock = chunksPerBlockCount
        for (b in blocks!!.indices) {
            var blockSize = fileBlockSize
            if (bytesOffset + blockSize > bytes!!.size) {
                // Only the final block is short. With the 10-byte example it is 10 % 4 = 2 bytes
                // at offset 8, which needs 1 chunk; blocks 0 and 1 hold chunks of 3 and 1 bytes,
                // so there are 5 chunks in total.
                blockSize = bytes!!.size % fileBlockSize
                chunksPerBlock = blockSize / fileChunkSize + if (blockSize % fileChunkSize != 0) 1 else 0
            }
            blocks!![b] = arrayOfNulls(chunksPerBlock)
            var chunkIndexInBlock = 0
            var i = 0
            while (i < blockSize) {
                val bytesCount = if (i + fileChunkSize > blockSize) {
                    // The last chunk of a block takes the remainder, such as 4 % 3 = 1.
                    blockSize % fileChunkSize
                } else {
                    fileChunkSize
                }
                blocks!![b]!![chunkIndexInBlock] = bytes?.copyOfRange(bytesOffset, bytesOffset + bytesCount)
                bytesOffset += bytesCount
                chunkIndexInBlock++
                totalChunkCount++
                i += fileChunkSize
            }
        }
    }

    fun getBlock(blockIndex: Int): Array<ByteArray?>? {
        // Returns null until setFileBlockSize has built the table.
        if (blocks == null) return null
        return blocks!![blockIndex]
    }

    fun close() {
        try {
            // Failures on close are ignored.
            mInput.close()
        } catch (e: IOException) {
        }
    }

    private fun calculateCrc(bytes: ByteArray, size: Int): Byte {
        var temp = 0
        for (i in 0 until size) {
            // Sign extension from toInt affects only the high bits, which toByte drops, so the
            // result is the byte-wise XOR.
            temp = temp xor bytes[i].toInt()

        }

        return temp.toByte()
    }

    companion object {

        fun getByFilePath(file: File): OtaFile {
            val inputStream: InputStream = FileInputStream(file)
            return OtaFile(inputStream)
        }

        /**
         * The Uri takes precedence over the path; null is returned when both are null.
         */
        fun getByFilePath(context:Context,fileStreamUri: Uri?, filePath: String?): OtaFile? {
            var inputStream: InputStream? = null
            if (fileStreamUri != null) {
                inputStream = context.contentResolver.openInputStream(fileStreamUri)
            }else if(filePath != null){
                inputStream = FileInputStream(filePath)
            }
            if (inputStream != null) {

                return OtaFile(inputStream)
            }
            return null
        }


    }
}
