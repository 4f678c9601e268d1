package ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.service.Ota;

import common.IntentKeys;
import upgrade.UpgradeActions;

/**
 * Sends a firmware image to the band in packets and reports the transfer by broadcast:
 * IntentKeys.ACTION_OTA_START when it may begin, UpgradeActions.ACTION_PROGRESS with "progress"
 * per packet and "error" at the end (Ota.PROGRESS_DONE on success), then ACTION_OTA_SUCCESS.
 * Subclasses write one packet over their link.
 */
public abstract class OtaProcessor {

    private static final String TAG = "OtaProcessor";

    protected final Context context;
    private byte[] firmware;
    private int windowSize = 1;
    private int packetSize = 20;
    private int retryCount;
    private int timeout;
    private int interval;
    private int offset;
    private volatile boolean running;

    protected OtaProcessor(Context context) {
        this.context = context;
    }

    /** Writes one packet; false when the link refused it. */
    protected abstract boolean writePacket(byte[] packet);

    /** True once the link to write to is ready. */
    protected abstract boolean isLinkReady();

    /** Tells the band that the whole image arrived. */
    public abstract void notifySuccess();

    public void setFirmware(byte[] firmware) {
        this.firmware = firmware;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = Math.max(1, windowSize);
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /** Seconds to wait for the link before the transfer fails. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Milliseconds to pause after each window of packets. */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** The packets go over the service's own link, so the device is not kept. */
    public void setDevice(BluetoothDevice device) {
    }

    public void init() {
        running = false;
    }

    public void reset() {
        running = false;
        firmware = null;
        offset = 0;
    }

    public void start() {
        running = true;
        context.sendBroadcast(new Intent(IntentKeys.ACTION_OTA_START));
    }

    public void stop() {
        running = false;
    }

    /** OtaIntent.ACTION_STEP with step 1 sends the image on a thread of its own. */
    public void sendIntent(Intent intent) {
        if (OtaIntent.ACTION_STEP.equals(intent.getAction()) && intent.getIntExtra("step", 0) == 1) {
            new Thread(this::transfer, "ota-transfer").start();
        }
    }

    private void transfer() {
        try {
            long deadline = System.currentTimeMillis() + timeout * 1000L;
            while (running && !isLinkReady()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("no link for the transfer");
                }
                Thread.sleep(50);
            }
            int count = 0;
            for (int position = offset; running && position < firmware.length; position += packetSize) {
                byte[] packet = new byte[Math.min(packetSize, firmware.length - position)];
                System.arraycopy(firmware, position, packet, 0, packet.length);
                int attempt = 0;
                while (!writePacket(packet)) {
                    if (++attempt > retryCount) {
                        throw new IllegalStateException("packet at " + position + " refused");
                    }
                    Thread.sleep(interval);
                }
                progress("progress", (position + packet.length) * 100 / firmware.length);
                if (++count % windowSize == 0) {
                    Thread.sleep(interval);
                }
            }
            if (!running) {
                throw new IllegalStateException("stopped");
            }
            progress("error", Ota.PROGRESS_DONE);
            context.sendBroadcast(new Intent(IntentKeys.ACTION_OTA_SUCCESS));
        } catch (Exception e) {
            Log.w(TAG, "transfer failed: " + e.getMessage());
            progress("error", Ota.PROGRESS_ERROR);
        }
    }

    private void progress(String extra, int value) {
        context.sendBroadcast(new Intent(UpgradeActions.ACTION_PROGRESS).putExtra(extra, value));
    }
}
