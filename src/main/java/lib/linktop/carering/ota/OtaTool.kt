package lib.linktop.carering.ota

import android.content.Intent
import lib.linktop.carering.api.UPGRADE_ERROR_COMMUNICATION
import lib.linktop.carering.api.UPGRADE_ERROR_SERVICE_NOT_FOUND
import lib.linktop.carering.api.UPGRADE_STATE_ERROR
import lib.linktop.carering.api.UPGRADE_STATE_PROGRESSING
import lib.linktop.carering.api.UPGRADE_STATE_STARTED
import lib.linktop.carering.api.UPGRADE_STATE_SUCCESS
import lib.linktop.carering.api.UpgradeResult
import lib.linktop.carering.loge
import lib.linktop.carering.post
import lib.linktop.carering.split
import lib.linktop.carering.work.BleManager
import java.util.UUID

/**
 * SUOTA client (the DA14531's over-the-air update): the image goes to the ring block by block.
 * Steps: 1 status notifications on, 2 memory device (SPI, image bank 0), 3 SPI GPIO map, 4 block
 * length, 5 next block (or, all sent, the end signal; its confirmation is the success).
 * SuOtaCallback turns the ring's answers into the next step.
 */
class OtaTool(private val bleManager: BleManager, var upgradeResult: ((UpgradeResult) -> Unit)?) {
    var otaFile: OtaFile? = null
    var mStep = 0
        private set
    var chunkCounter = -1
        private set
    var rebootSignalSent = false
        private set
    /** A refresh of the GATT cache is due once the ring restarts with the new image. */
    val refreshPending get() = rebootSignalSent
    private var blockCounter = 0
    private var endSignalSent = false
    private var lastBlockLengthSent = false

    fun setFileBlockSize() {
        otaFile?.setType(1)
        otaFile?.setFileBlockSize(BLOCK_SIZE, CHUNK_SIZE)
    }

    fun processStep(intent: Intent) {
        val error = intent.getIntExtra("error", -1)
        if (error >= 0) {
            fail(error)
            return
        }
        val step = intent.getIntExtra("step", -1)
        loge(TAG, "processStep $step (at $mStep)")
        when (step) {
            1 -> {
                mStep = 1
                report(UPGRADE_STATE_STARTED, 0)
                if (!bleManager.notify(TAG, OTA_UUID_SERVICE, OTA_UUID_SERV_STATUS, true)) {
                    fail(UPGRADE_ERROR_SERVICE_NOT_FOUND)
                }
            }
            2 -> {
                mStep = 2
                write(OTA_UUID_MEM_DEV, MEM_DEV_SPI_BANK_0.split(4))
            }
            3 -> if (mStep < 3) {
                mStep = 3
                write(OTA_UUID_GPIO_MAP, SPI_GPIO_MAP.split(4))
            }
            4 -> {
                mStep = 4
                write(OTA_UUID_PATCH_LEN, otaFile!!.fileBlockSize.split(2))
            }
            5 -> nextBlock()
        }
    }

    private fun nextBlock() {
        mStep = 5
        val file = otaFile ?: return
        when {
            endSignalSent -> {
                report(UPGRADE_STATE_SUCCESS, 100)
                upgradeResult = null
            }
            blockCounter < file.numberOfBlocks -> {
                val block = file.getBlock(blockCounter)!!
                val length = block.sumOf { it?.size ?: 0 }
                // the last block may be shorter: its length goes to the ring first
                if (length != file.fileBlockSize && !lastBlockLengthSent) {
                    lastBlockLengthSent = true
                    write(OTA_UUID_PATCH_LEN, length.split(2))
                    return
                }
                chunkCounter = 0
                sendBlock()
            }
            else -> {
                endSignalSent = true
                write(OTA_UUID_MEM_DEV, MEM_DEV_END_OF_IMAGE.split(4))
            }
        }
    }

    /** Sends the next chunk of the current block; after its last the block waits for the ring. */
    fun sendBlock() {
        val file = otaFile ?: return
        val block = file.getBlock(blockCounter) ?: return
        write(OTA_UUID_PATCH_DATA, block[chunkCounter]!!)
        if (++chunkCounter == block.size) {
            chunkCounter = -1
            blockCounter++
            report(UPGRADE_STATE_PROGRESSING, blockCounter * 100 / file.numberOfBlocks)
        }
    }

    fun sendRebootSignal() {
        rebootSignalSent = true
        write(OTA_UUID_MEM_DEV, MEM_DEV_REBOOT.split(4))
    }

    private fun write(chr: UUID, bytes: ByteArray) {
        if (!bleManager.write(TAG, OTA_UUID_SERVICE, chr, bytes) && !rebootSignalSent) {
            fail(UPGRADE_ERROR_COMMUNICATION)
        }
    }

    private fun fail(error: Int) {
        report(UPGRADE_STATE_ERROR, error)
        upgradeResult = null
    }

    private fun report(state: Int, value: Int) {
        val cb = upgradeResult ?: return
        post { cb.invoke(UpgradeResult(state, value)) }
    }

    companion object {
        private const val TAG = "OtaTool"
        private const val BLOCK_SIZE = 240
        private const val CHUNK_SIZE = 20
        private const val MEM_DEV_SPI_BANK_0 = 0x13000000
        private const val MEM_DEV_END_OF_IMAGE = 0xFE000000.toInt()
        private const val MEM_DEV_REBOOT = 0xFD000000.toInt()
        /** MISO P0_5, MOSI P0_6, CS P0_1, SCK P0_4 */
        private const val SPI_GPIO_MAP = 0x05060104

        val OTA_UUID_SERVICE: UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb")
        val OTA_UUID_MEM_DEV: UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34")
        val OTA_UUID_GPIO_MAP: UUID = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651")
        val OTA_UUID_MEM_INFO: UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4")
        val OTA_UUID_PATCH_LEN: UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31")
        val OTA_UUID_PATCH_DATA: UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2")
        val OTA_UUID_SERV_STATUS: UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88")
        val OTA_UUID_VERSION: UUID = UUID.fromString("64b4e8b5-0de5-401b-a21d-acc8db3b913a")
        val OTA_UUID_PATCH_DATA_CHAR_SIZE: UUID = UUID.fromString("42c3dfdd-77be-4d9c-8454-8f875267fb3b")
        val OTA_UUID_MTU: UUID = UUID.fromString("b7de1eea-823d-43bb-a3af-c4903dfce23c")
        val OTA_UUID_L2CAP_PSM: UUID = UUID.fromString("61c8849c-f639-4765-946e-5c3419bebb2a")
    }
}
