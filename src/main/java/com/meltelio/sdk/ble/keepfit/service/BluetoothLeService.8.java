package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.RemoteException;

import common.IntentKeys;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfoItem;

import util.CrcUtil;
import util.AdvParser;
import util.PrefUtil;
import util.ByteFormat;
import util.ByteUtil2;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Talks to the band over BLE. Every command is a fixed 20-byte frame whose leading byte tells the
 * commands apart, and unused bytes stay zero. Long text is split over several frames that carry an
 * index and end markers.
 */
public class BluetoothLeService extends Service {

    // Runnable that is given its arguments before it is posted
    public interface ArgRunnable extends Runnable { ArgRunnable withArgs(String... args); }

    private String deviceAddress;
    private String deviceName;
    private String appId;

    private Handler handler;

    private Handler mainHandler;

    private BluetoothAdapter bluetoothAdapter = null;

    private long lastActionTime = 0L;

    private boolean inOtaMode;

    private Ota ota;
    /**
     * While true, seeing the stored address in a scan triggers a reconnect.
     */
    private boolean discoveryPending;
    private int reconnectCount;

    /**
     * Delay in milliseconds before a scheduled callback is posted.
     */
    private int callbackDelay;

    // 运动总和延迟回调执行的任务
    private Runnable notifyTask;
    private Runnable pendingTask;
    private Runnable dayDataRunnable;
    private Runnable dayDataEndTask;

    private final int maxPacketSize;

    /**
     * In milliseconds, since it is divided by 1000 before being taken from a seconds value.
     */
    private int timeOffset;

    protected IServiceCallback serviceCallback;

    /**
     * Returned by every send method whether or not a frame went out.
     */
    private int defaultResult;

    /**
     * Gives the milliseconds east of UTC at the current instant, including any daylight saving in
     * force; UTC+8 gives 28800000.
     */
    private int getTimeZoneOffset(long duration) {
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(System.currentTimeMillis());
    }

    /**
     * Exceptions are logged here so that a malformed advert or a dead callback does not escape the
     * scan callback.
     */
    private void onLeScan2(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            if (AdvParser.isSupportedDevice(scanRecord, null, false)) {
                // 蓝牙设备名称 通过广播获取
                String bleName = AdvParser.parseDeviceName(scanRecord);
                byte[] scanRecord2 = extractPayload(device.getAddress(), scanRecord);
                // 名称为空时使用设备名称
                if (bleName == null || bleName.isEmpty()) {
                    bleName = device.getName();
                }

                // Checking isBinderAlive avoids calling into a client process that has died.
                if (serviceCallback != null && serviceCallback.asBinder().isBinderAlive()) {
                    // scanRecord2 must hold at least 9 bytes; a shorter payload ends in the catch.
                    // Each pair is shown high byte first, so bytes 0x34, 0x12 read as "1234".
                    String s = ByteUtil2.byteToHex(scanRecord2[1]) + ByteUtil2.byteToHex(scanRecord2[0]);
                    String s2 = ByteUtil2.byteToHex(scanRecord2[3]) + ByteUtil2.byteToHex(scanRecord2[2]);
                    String s3 = ByteUtil2.byteToHex(scanRecord2[5]) + ByteUtil2.byteToHex(scanRecord2[4]);
                    String s4 = ByteUtil2.byteToHex(scanRecord2[7]) + ByteUtil2.byteToHex(scanRecord2[6]);
                    String s5 = ByteUtil2.byteToHex(scanRecord2[8]);
                    // These two bytes come from the raw advert and keep their order.
                    String s6 = ByteUtil2.byteToHex(scanRecord[5]) + ByteUtil2.byteToHex(scanRecord[6]);
                    serviceCallback.onScanCallback(bleName, device.getAddress(), rssi, s, s2, s3, s4, s5, s6);
                }
                /* Start OTA */
                if (ota.notifyEnabled && bleName.equalsIgnoreCase(deviceAddress.replace(":", ""))) {
                    // In OTA mode the device is matched by an advertised name equal to the stored
                    // address with its colons removed. A null name throws and is logged by the
                    // catch.
                    logInfoSafely("BluetoothLeService", "connect ota device " + device.getAddress());
                    // Scanning stops before OTA starts, so later results cannot start it a second
                    // time.
                    scanLeDevice(false);
                    String productCode = (String) PrefUtil.get("PRODUCT_CODE", "");
                    // The image is the external files dir plus "/", the stored product code and
                    // the suffix. getExternalFilesDir returns null when storage is unavailable,
                    // which ends in the catch.
                    String targetFilePath = (getApplicationContext().getExternalFilesDir(IntentKeys.OTA_DIR_TYPE)).getPath() + "/" + productCode + IntentKeys.OTA_FILE_SUFFIX;
                    ota.startOta(Ota.MODE_SINGLE, targetFilePath, device);
                } else if (ota.skipMacFilter && bleName.equalsIgnoreCase(deviceName)) {
                    // This branch matches on the stored device name instead of the address.
                    logInfoSafely("BluetoothLeService", "connect ota device " + device.getAddress());
                    scanLeDevice(false);
                    String productCode = (String) PrefUtil.get("PRODUCT_CODE", "");
                    String targetFilePath = (getApplicationContext().getExternalFilesDir(IntentKeys.OTA_DIR_TYPE)).getPath() + "/" + productCode + IntentKeys.OTA_FILE_SUFFIX;
                    ota.startOta(Ota.MODE_SINGLE, targetFilePath, device);
                }

                /* Connect */
                if (discoveryPending) {
                    // Reconnects only for the stored address, and only while discovery is pending.
                    if (device.getAddress().equals(deviceAddress)) {
                        reconnectDevice(false);
                        logInfoSafely("BluetoothLeService", "b133 reconnectDevice " + reconnectCount + " times");
                    }
                }
            }
        } catch (Exception e) {
            logErrorSafely("BluetoothLeService", "onLeScan " + e.toString());
        }
    }

    private int sendIdleTime(int startTime, int year, int month, int day, int hour) {

        if (!isRemoteServiceReady("setIdleTime")) return defaultResult;
        byte[] bArr = new byte[20];
        byte[] bytes = ByteUtil2.intToBytes(startTime);

        bArr[0] = 8;
        bArr[1] = bytes[0];
        bArr[2] = bytes[1];
        bArr[3] = bytes[2];
        bArr[4] = bytes[3];
        // Casting to byte keeps only the low 8 bits, so 300 is sent as 44.
        bArr[5] = (byte) year;
        bArr[6] = (byte) month;
        bArr[7] = (byte) day;
        bArr[8] = (byte) hour;
        sendPacket(bArr);
        return defaultResult;
    }

    private int sendSleepTime(int yersonTimeHour, int yersonTimeMin, int personTimeSec, int wakeTimeHour, int wakeTimeMin, int wakeTimeSec, int outSleep, int isOpen) {
        if (!isRemoteServiceReady("setSleepTime")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 9;
        bArr[1] = (byte) yersonTimeHour;
        bArr[2] = (byte) yersonTimeMin;
        bArr[3] = (byte) personTimeSec;
        bArr[4] = (byte) wakeTimeHour;
        bArr[5] = (byte) wakeTimeMin;
        bArr[6] = (byte) wakeTimeSec;
        bArr[7] = (byte) outSleep;
        bArr[8] = (byte) isOpen;
        sendPacket(bArr);
        return defaultResult;
    }

    private int sendDayDataRequest(int sportType, int day) {
        if (!isRemoteServiceReady("getDataByDay2")) {
            return defaultResult;
        }
        byte[] info2 = new byte[20];
        if (sportType == 1) {
            info2[0] = 16;
        } else if (sportType == 2) {
            info2[0] = 22;
        } else if (sportType == 12) {
            info2[0] = 57;
        }
        info2[1] = (byte) day;
        sendPacket(info2);
        return defaultResult;
    }

    private int sendAutoHeartMode(boolean on, int open_hour, int open_min, int close_hour, int close_min, int interval, int open_reserve_byte) {

        if (!isRemoteServiceReady("setAutoHeartMode2")) return defaultResult;

        byte[] bArr = new byte[20];
        bArr[0] = 25;
        bArr[1] = (byte) open_hour;
        bArr[2] = (byte) open_min;
        bArr[3] = (byte) close_hour;
        bArr[4] = (byte) close_min;
        if (on) {
            bArr[5] = 1;
        } else {
            bArr[5] = 0;
        }
        // Keeps the value in 0..254; 300 becomes 45.
        bArr[6] = (byte) (interval % 255);
        bArr[7] = (byte) 1;
        sendPacket(bArr);
        return defaultResult;
    }

    private int sendHeartRateArea(boolean on, int minHeartAlerm, int maxHeartAlerm) {
        if (!isRemoteServiceReady("setHeartRateArea")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 38;
        bArr[1] = (byte) (on ? 1 : 0);
        // 180 is -76 as a Java byte but goes out as 0xB4.
        bArr[2] = (byte) minHeartAlerm;
        bArr[3] = (byte) maxHeartAlerm;
        sendPacket(bArr);
        return defaultResult;
    }

    private int requestOtaInfo(boolean notify) {
        if (!isRemoteServiceReady("getOtaInfo")) return defaultResult;
        // Both flags are set before the device info request, so the reply and later scan results
        // already see OTA mode.
        inOtaMode = true;
        ota.notifyEnabled = notify;
        getDeviceInfo2();
        return defaultResult;
    }

    private int sendDeviceCode(byte[] deviceCode) {
        if (!isRemoteServiceReady("setDeviceCode0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 30;
        // Codes longer than 19 bytes are cut to fit after the leading byte.
        for (int i = 0; i < deviceCode.length; i++) {
            if (i < 19) {
                int i2 = i + 1;
                bArr[i2] = deviceCode[i];
            }
        }
        sendPacket(bArr);
        return defaultResult;
    }

    private int sendEcgMode(boolean on, int command) {
        if (!isRemoteServiceReady("setEcgMode0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 42;
        if (on) {
            bArr[1] = 1;
        }
        bArr[2] = (byte) command;
        sendPacket(bArr);
        return defaultResult;
    }

    private int sendReminder(int startTime, int reminderType, int second, int durationHour, int durationMin, int interval, int duration) {
        if (!isRemoteServiceReady("setReminder0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 49;
        byte[] bytes = ByteUtil2.intToBytes(startTime);
        bArr[1] = bytes[0];
        bArr[2] = bytes[1];
        bArr[3] = bytes[2];
        bArr[4] = bytes[3];
        bArr[5] = (byte) reminderType;
        bArr[6] = (byte) second;
        bArr[7] = (byte) durationHour;
        bArr[8] = (byte) durationMin;
        bArr[9] = (byte) interval;
        bArr[10] = (byte) duration;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Each call cancels the sport task posted before it. A burst of records inside callbackDelay
     * therefore gives one callback, for the last record. With flag false the old task is still
     * cancelled and the new one is only stored.
     */
    private void scheduleSportDataCallback(String[] args, boolean flag) {
        if (notifyTask != null) {
            mainHandler.removeCallbacks(notifyTask);
        }
        notifyTask = new ArgRunnable() {
            private String[] args;

            @Override
            public void run() {
                if (serviceCallback != null) {
                    try {
                        // args are hex byte strings, and args[4]..args[1] form a seconds count
                        // with args[1] as the lowest byte. timeOffset is in milliseconds and is
                        // read when the task runs; 28800000 subtracts 28800 s.
                        long dateStamp = Integer.parseInt(args[4] + args[3] + args[2] + args[1], 16) - timeOffset / 1000;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String recordTime = sdf.format(new Date(dateStamp * 1000L + 0));
                        // For args[5] = "A3" and args[6] = "12" the values are 3 and (0x12 << 4) +
                        // 0xA = 298.
                        serviceCallback.onGetMultipleSportData(2, recordTime, Integer.parseInt(args[5], 16) & 0xf, ((Integer.parseInt(args[6], 16) << 4) + (Integer.parseInt(args[5], 16) >> 4)));
                    } catch (RemoteException e3) {
                        logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
                    }
                }
            }

            @Override
            public ArgRunnable withArgs(String... args) {
                this.args = args;
                return this;
            }
        }.withArgs(args);

        if (flag) {
            mainHandler.postDelayed(notifyTask, callbackDelay);
        }
    }

    private int sendDialCustom(int dialStyle, int dialStyleColor, int textColor, int textPosition) {
        if (!isRemoteServiceReady("editDeviceDialCustom0")) {
            return defaultResult;
        }
        byte[] commands = new byte[20];
        commands[0] = 65;
        commands[1] = (byte) dialStyle;
        commands[2] = (byte) dialStyleColor;
        commands[3] = (byte) textColor;
        commands[4] = (byte) textPosition;
        sendPacket(commands);
        return defaultResult;
    }

    private int sendFemaleReminder(boolean open, int startHour, int startMin, int startSec, int timeDaly, int type) {
        if (!isRemoteServiceReady("setFemaleReminder0")) return defaultResult;
        byte[] bytes = new byte[20];
        bytes[0] = 68;
        // Only the first two bytes returned by intToBytes are sent.
        byte[] daysByte = ByteUtil2.intToBytes(startHour);
        bytes[1] = daysByte[0];
        bytes[2] = daysByte[1];

        bytes[3] = (byte) startMin;
        bytes[4] = (byte) startSec;
        bytes[5] = (byte) timeDaly;
        bytes[6] = (byte) type;
        if (open) bytes[7] = (byte) 1;
        else bytes[7] = (byte) 0;
        sendPacket(bytes);
        return defaultResult;
    }

    private int sendContactInfo(ContactInfo contactInfo) {
        if (!isRemoteServiceReady("setContactInfo0")) {
            return defaultResult;
        }
        // An empty list sends nothing, and only the final item is flagged as last.
        List<ContactInfoItem> items = new ArrayList<>();
        items = contactInfo.getItemsContact();
        for (int i = 0; i < items.size(); i++) {
            ContactInfoItem item = items.get(i);
            sendContactItem(item, i == items.size() - 1);
        }
        return defaultResult;
    }

    /**
     * Sends a header frame with the contact slot and phone number, then at most three frames with
     * the UTF-8 name in 18-byte pieces. The high nibble of byte 1 is contactId % 16, so only ids
     * 0..15 stay distinct, and name bytes past 54 are dropped.
     */
    private int sendContactItem(ContactInfoItem item, boolean isLastItem) {
        if (!isRemoteServiceReady("setContactItem0")) {
            return defaultResult;
        }
        int contactId = item.getContactId();
        String phoneNum = item.getPhoneNum();
        String contactName = item.getContactName();

        byte[] bArr = new byte[20];
        bArr[0] = 71;
        int contactInfo = ((int) ((byte) (contactId % 16))) << 4;
        bArr[1] = (byte) contactInfo;
        byte[] phoneNumBytes = phoneNum.getBytes();
        // The phone number uses the platform default charset, and only 18 bytes fit after the two
        // header bytes.
        for (int i2 = 0; i2 < phoneNumBytes.length; i2++) {
            if (i2 < 18) {
                bArr[i2 + 2] = phoneNumBytes[i2];
            }
        }
        sendPacket(bArr);
        try {
            byte[] contactNameBytes = contactName.getBytes(StandardCharsets.UTF_8);
            int maxSplitLength = 3;
            int maxSingleNameLength = 18;
            int maxPacketSize = 20;
            int packetMask = maxPacketSize;
            int totalPackets = (contactNameBytes.length / maxSingleNameLength) + 1;
            int mod = 1;
            for (int i = 0; i < totalPackets && i < maxSplitLength; i++) {
                byte[] contactNameBytesNew = new byte[packetMask];
                contactNameBytesNew[0] = 71;
                // 名称的最后一包带结束标记，最后一个联系人再加上 0x8
                if ((i == (contactNameBytes.length / maxSingleNameLength)) || (i == 2)) {
                    if (isLastItem) contactNameBytesNew[1] = (byte) ((byte) mod | contactInfo | 12);
                    else contactNameBytesNew[1] = (byte) ((byte) mod | contactInfo | 4);
                } else {
                    contactNameBytesNew[1] = (byte) ((byte) mod | contactInfo);
                }
                int newLength = contactNameBytes.length - (i * maxSingleNameLength);
                if (newLength > maxSingleNameLength) {
                    newLength = maxSingleNameLength;
                }
                System.arraycopy(contactNameBytes, i * maxSingleNameLength, contactNameBytesNew, 2, newLength);
                sendPacket(contactNameBytesNew);
                mod++;

            }

        } catch (Exception e3) {
            logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
        }
        return defaultResult;
    }

    private int sendECardInfo(ECardInfo eCardInfo) {
        if (!isRemoteServiceReady("setECardInfoContent0")) {
            return defaultResult;
        }
        List<ECardInfoItem> itemsECard = new ArrayList<>();
        itemsECard = eCardInfo.getItemsECard();
        for (int i = 0; i < itemsECard.size(); i++) {
            // For each card the item is set before its content frames are sent.
            setECardItemContent(itemsECard.get(i), i == itemsECard.size() - 1);
            sendECardItemContent(itemsECard.get(i), i == itemsECard.size() - 1);
        }
        return defaultResult;
    }

    /**
     * Each frame holds 5 in byte 1, the card id mod 16 in byte 2, the frame count in byte 3, the
     * 1-based index in byte 4, and up to 15 content bytes from byte 5. Empty or null content sends
     * nothing.
     */
    private int sendECardItemContent(ECardInfoItem eCardInfoItem, boolean isLastItem) {
        if (!isRemoteServiceReady("setECardItemContent0")) {
            return defaultResult;
        }
        int eCardId = eCardInfoItem.getEcardId() % 16;
        String content = eCardInfoItem.getContent();
        if (content == null || content.isEmpty()) return defaultResult;
        try {
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);

            int packetMaxLength = 15;
            int maxContentLength = 330;
            int maxPacketSize = 20;
            int currentMaxLength = contentBytes.length > maxContentLength ? maxContentLength : contentBytes.length;
            // The count is based on at most 330 bytes. For 40 bytes, 40/15 + 1 = 3 frames of 15,
            // 15 and 10 bytes. Exactly 30 bytes adds an empty third frame. Anything from 330 bytes
            // up gives 23 frames, so at most 345 bytes go out.
            int totalPackets = currentMaxLength / packetMaxLength; // 计算总共需要发送的数据包数
            for (int i = 0; i < totalPackets + 1; i++) {
                byte[] contentBytesNew = new byte[maxPacketSize];
                contentBytesNew[0] = 76;
                contentBytesNew[1] = (byte) (5);
                contentBytesNew[2] = (byte) (eCardId);
                contentBytesNew[3] = (byte) (totalPackets + 1);
                contentBytesNew[4] = (byte) (i + 1);
                int newLength = contentBytes.length - (i * packetMaxLength);
                if (newLength > packetMaxLength) {
                    newLength = packetMaxLength;
                }
                System.arraycopy(contentBytes, i * packetMaxLength, contentBytesNew, 5, newLength);
                sendPacket(contentBytesNew);
            }
        } catch (Exception e3) {
            logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
        }
        return defaultResult;
    }

    private int sendSmsRspInfo(SmsRspInfo smsRspInfo) {
        if (!isRemoteServiceReady("setSmsRspInfoContent0")) {
            return defaultResult;
        }
        List<SmsRspInfoItem> items = new ArrayList<>();
        items = smsRspInfo.getItems();
        for (int i = 0; i < items.size(); i++) {
            SmsRspInfoItem eSmsRspInfoItem = items.get(i);
            sendSmsRspItem(eSmsRspInfoItem, i == items.size() - 1);
        }
        return defaultResult;
    }

    /**
     * Same framing as the e-card content, with 4 in byte 1. The count is based on at most 120
     * bytes, so there are at most 9 frames; 20 bytes gives 2 frames of 15 and 5.
     */
    private int sendSmsRspItem(SmsRspInfoItem eSmsRspInfoItem, boolean isLastItem) {
        if (!isRemoteServiceReady("setSmsRspItem0")) {
            return defaultResult;
        }
        int smsId = eSmsRspInfoItem.getSmsRspId() % 16;
        String content = eSmsRspInfoItem.getContent();
        if (content == null || content.isEmpty()) return defaultResult;
        try {
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);

            int packetMaxLength = 15;
            int maxContentLength = 120;
            int maxPacketSize = 20;
            int currentMaxLength = contentBytes.length > maxContentLength ? maxContentLength : contentBytes.length;
            int totalPackets = currentMaxLength / packetMaxLength; // 计算总共需要发送的数据包数
            for (int i = 0; i < totalPackets + 1; i++) {
                byte[] contentBytesNew = new byte[maxPacketSize];
                contentBytesNew[0] = 77;
                contentBytesNew[1] = (byte) (4);
                contentBytesNew[2] = (byte) (smsId);
                contentBytesNew[3] = (byte) (totalPackets + 1);
                contentBytesNew[4] = (byte) (i + 1);
                int newLength = contentBytes.length - (i * packetMaxLength);
                if (newLength > packetMaxLength) {
                    newLength = packetMaxLength;
                }
                System.arraycopy(contentBytes, i * packetMaxLength, contentBytesNew, 5, newLength);
                sendPacket(contentBytesNew);
            }
        } catch (Exception e3) {
            logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
        }
        return defaultResult;
    }

    private String requestChatgptReply(String question, String url, String EncodingAESKey, int lang, int latitude, int longitude, int gpsTime, int airQuality, int temperature, int text_color, int shadow_color, int weatherType_Total, int weatherType_seperate, int dataType, int spaceHigh, int spaceLength) {
        return ota.translateBmpToBin(question, url, EncodingAESKey, lang, latitude, longitude, gpsTime, temperature, text_color, airQuality, shadow_color, weatherType_Total, weatherType_seperate, dataType, spaceHigh, spaceLength);
    }

    /**
     * Sends 17 content bytes per frame from byte 3, with the 1-based index in byte 2. After the
     * last data frame an extra frame with byte 2 = 0xFF follows. The count is based on at most 384
     * bytes, or 1600 for contentType 1.
     */
    private int sendChatgptContent(int contentType, String content) {
        if (!isRemoteServiceReady("setChatgptContent")) {
            return defaultResult;
        }
        if (content == null || content.isEmpty()) {
            return defaultResult;
        }
        int maxContentLength = 384;
        try {
            int maxPacketSegmentLength = 17;
            int maxPacketSize = 20;
            if (contentType == 1) {
                maxContentLength = 1600;
            }
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            int currentMaxLength = contentBytes.length > maxContentLength ? maxContentLength : contentBytes.length;
            // 384 bytes give 23 data frames and 1600 give 95, so the index never reaches the 0xFF
            // end marker. 34 bytes give 3 frames, the last one empty, then the end frame.
            int totalPackets = currentMaxLength / maxPacketSegmentLength + 1; // 计算总共需要发送的数据包数

            for (int i = 0; i < totalPackets; i++) {
                byte[] contentBytesNew = new byte[maxPacketSize];
                contentBytesNew[0] = 79;
                contentBytesNew[1] = (byte) (contentType);
                contentBytesNew[2] = (byte) (i + 1);
                int newLength = contentBytes.length - (i * maxPacketSegmentLength);
                if (newLength > maxPacketSegmentLength) {
                    newLength = maxPacketSegmentLength;
                }
                System.arraycopy(contentBytes, i * maxPacketSegmentLength, contentBytesNew, 3, newLength);
                sendPacket(contentBytesNew);
                // 最后一包之后发送结束包
                if (i + 1 == totalPackets) {
                    byte[] contentBytesNewLast = new byte[maxPacketSize];
                    contentBytesNewLast[0] = 79;
                    contentBytesNewLast[1] = (byte) (contentType);
                    contentBytesNewLast[2] = (byte) (255);
                    sendPacket(contentBytesNewLast);
                    break;
                }
            }
        } catch (Exception e3) {
            logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
        }
        return defaultResult;
    }

    private int sendIdleFlag(boolean isEnable) {
        if (!isRemoteServiceReady("setIdleTime")) return defaultResult;
        byte[] bArr = new byte[20];
        bArr[0] = 35;
        bArr[1] = (byte) (isEnable ? 1 : 0);
        // Goes through writeBleCmd rather than sendPacket.
        writeBleCmd(bArr, true);
        return defaultResult;
    }

    private int requestMultipleSportDataByDay(int day) {
        if (!isRemoteServiceReady("getMultipleSportDataByDay")) {
            return defaultResult;
        }
        byte[] info2 = new byte[20];
        info2[0] = 37;
        info2[1] = (byte) day;
        sendPacket(info2);
        return defaultResult;
    }

    private void scheduleDayDataEnd2(String[] args, boolean isNormal) {
        if (dayDataRunnable != null) {
            mainHandler.removeCallbacks(dayDataEndTask);
        }
        dayDataEndTask = new ArgRunnable() {

            private String[] args;

            @Override
            public void run() {
                if (serviceCallback != null) {
                    try {
                        // Uses the same timestamp rule as the sport callback and reports it under
                        // type 12.
                        long dateStamp = Integer.parseInt(args[4] + args[3] + args[2] + args[1], 16) - timeOffset / 1000;
                        serviceCallback.onGetDataByDayEnd(12, dateStamp);
                    } catch (RemoteException e3) {
                        logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
                    }
                }
            }

            @Override
            public ArgRunnable withArgs(String... args) {
                this.args = args;
                return this;
            }
        }.withArgs(args);
        // With isNormal false the task is only stored, not posted.
        if (isNormal) {
            mainHandler.postDelayed(dayDataEndTask, callbackDelay);
        }
    }

    private int sendPhoneVolume2(int isMuteOn, int isVibrateOn, int volume, int keepTime) {
        if (!isRemoteServiceReady("sendPhoneVolume0")) {
            return defaultResult;
        }
        byte[] commands = new byte[20];
        commands[0] = 73;
        commands[1] = (byte) isMuteOn;
        commands[2] = (byte) isVibrateOn;
        commands[3] = (byte) volume;
        commands[4] = (byte) keepTime;
        sendPacket(commands);
        return defaultResult;
    }

    private void sendECardsTotalCrc(int size, int ieCardTotalCrcCode) {
        logInfoSafely("BluetoothLeService", "setECardsTotalCrc start: " + Integer.toHexString(ieCardTotalCrcCode));
        byte[] bArr = new byte[20];
        bArr[0] = 76;
        bArr[1] = (byte) (0X01);
        // At most 10 is reported, however many cards there are.
        bArr[2] = (byte) (size > 10 ? 10 : size);
        // Integer.toHexString drops leading zeros. The bytes from the hex form are reversed, and
        // at most four are copied into bytes 3..6; a shorter result leaves the rest zero.
        byte[] b5 = ByteUtil2.hexToBytes(Integer.toHexString(ieCardTotalCrcCode));
        byte[] bytes = ByteUtil2.reverseBytes(b5, b5.length);
        for (int i4 = 0; i4 < bytes.length; i4++) {
            if (i4 < 4) {
                bArr[i4 + 3] = bytes[i4];
            }
        }
        logInfoSafely("BluetoothLeService", "setECardsTotalCrc end: " + ByteFormat.toHexString(bArr));
        sendPacket(bArr);
    }

    /**
     * Computes a CRC-32 with initial value 0xFFFFFFFF over each of the first five items only. Up
     * to four CRCs share a frame at bytes 4, 8, 12 and 16. Byte 2 is the 1-based index of the
     * frame's first item. An empty list sends nothing.
     */
    private void sendSmsRspItemCrc(List<SmsRspInfoItem> smsRspInfoItems) {
        logInfoSafely("BluetoothLeService", "setSmsRspItemCrc size: " + smsRspInfoItems.size());
        byte[] bArr = null;
        for (int i = 0; i < smsRspInfoItems.size(); i++) {
            if (i < 5) {
                int val = CrcUtil.crc32(0xFFFFFFFF, smsRspInfoItems.get(i).getContent());
                logInfoSafely("BluetoothLeService", "item " + i + " crc: " + Integer.toHexString(val));
                // 每包最多放 4 个 CRC
                if (i % 4 == 0) {
                    bArr = new byte[20];
                    bArr[0] = 77;
                    bArr[1] = (byte) (0X02);
                    bArr[2] = (byte) (i + 1);
                    bArr[3] = 0;
                    for (int j = 4; j < bArr.length; j++) {
                        bArr[j] = 0;
                    }
                    logInfoSafely("BluetoothLeService", "item " + i + " init value");
                }
                byte[] b5 = ByteUtil2.hexToBytes(Integer.toHexString(val));
                byte[] bytes = ByteUtil2.reverseBytes(b5, b5.length);
                // Items past index 3 start again at slot 0 of the next frame.
                int idxHead = i > 3 ? 0 : i;
                for (int j = 0; j < bytes.length; j++) {
                    if (j < 4) {
                        bArr[idxHead * 4 + 4 + j] = bytes[j];
                    }
                }
                // With five items, items 0..3 go out after item 3 with byte 2 = 1. Item 4 then
                // sits alone in slot 0 of a second frame with byte 2 = 5. With three items there
                // is one frame, slots 0..2, sent after item 2.
                if (i % 4 == 3) {
                    logInfoSafely("BluetoothLeService", "item " + i + " send hex: " + ByteFormat.toHexString(bArr));
                    sendPacket(bArr);
                } else if (i == smsRspInfoItems.size() - 1) {
                    logInfoSafely("BluetoothLeService", "item " + i + " send hex: " + ByteFormat.toHexString(bArr));
                    sendPacket(bArr);
                }
            }
        }
    }

    /**
     * A new Ota replaces the previous instance, so the scan checks read its fields from here on.
     * This method returns 0, not defaultResult, and does no readiness check.
     */
    private int startFileOta2(int buildNumber, String filePath) {
        logDebug("BluetoothLeService", "startFileOta0");
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        ota = new Ota(this);
        ota.startOta(buildNumber, filePath, device);
        return 0;
    }

}
