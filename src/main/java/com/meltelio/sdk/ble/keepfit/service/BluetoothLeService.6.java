package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;

import util.CrcUtil;
import util.PrefUtil;
import util.ByteFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BluetoothLeService extends Service {
    private BluetoothAdapter bluetoothAdapter = null;
    protected IServiceCallback serviceCallback;

    private int timeOffset;
    private int heartDataTotal, heartDataStart, heartDataCount;
    private String deviceAddress;
    private String appId;
    private long lastActionTime = 0;
    public boolean forceDisconnect = false;
    private int expectedSequence;
    private int maxAttempts;
    private boolean connecting;
    private Ota ota;
    private boolean inOtaMode;
    private boolean historySyncRequested;

    // Parses a space-separated hex response from the device and dispatches it to the callback.
    private void handleCommand(final String cmdChar) {
        // Frames are space-separated hex byte tokens, with the command byte first. A null frame is
        // dropped before anything is logged or the pending command list is cleared.
        if (cmdChar == null) {
            return;
        }
        try {
            // Consecutive spaces produce empty tokens, and the first parseInt on one of them
            // throws into the catch below. Trailing spaces are discarded by split.
            String[] cmdArray = cmdChar.split(" ");
            String cmd = "";
            // A frame with a single token leaves cmd empty, but the length check below returns
            // before any branch is tested.
            if (cmdArray.length > 1) {
                cmd = cmdArray[0];
            }
            logInfoSafely("BluetoothLeService", "get cmd : " + cmdChar);
            // Every branch below reads indices up to 19, so frames with fewer than 20 tokens are
            // dropped. This happens after logging and without clearing the command list.
            if (cmdArray.length < 20) {
                return;
            }
            if (cmd.equalsIgnoreCase("01")) {
                sendLanguage();
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceTime(1);
                }
            } else if (cmd.equalsIgnoreCase("81")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceTime(0);
                }
            } else if (cmd.equalsIgnoreCase("02")) {
                logInfoSafely("BluetoothLeService", "onSetUserInfo: success");
                if (serviceCallback != null) {
                    serviceCallback.onSetUserInfo(1);
                }
            } else if (cmd.equalsIgnoreCase("82")) {
                logInfoSafely("BluetoothLeService", "onSetUserInfo: failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetUserInfo(0);
                }
            } else if (cmd.equalsIgnoreCase("03")) {
                logInfoSafely("BluetoothLeService", "ongetcursportdata: success");
                // Multi-byte fields are little-endian, so tokens are joined highest byte first:
                // "01 10 27 00 00" gives "00002710", which is 10000. An 8-digit value with a top
                // byte of 0x80 or more overflows Integer.parseInt and throws. timeOffset is in
                // milliseconds, so integer division turns it into seconds before it is subtracted.
                long currentTimestamp = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                int currentSteps = Integer.parseInt(cmdArray[8] + cmdArray[7] + cmdArray[6] + cmdArray[5], 16);
                int currentCalorie = Integer.parseInt(cmdArray[12] + cmdArray[11] + cmdArray[10] + cmdArray[9], 16);
                int currentDistance = Integer.parseInt(cmdArray[16] + cmdArray[15] + cmdArray[14] + cmdArray[13], 16);
                // Sport time is only three bytes wide (17..19), because byte 16 belongs to
                // distance.
                int currentSportTime = Integer.parseInt(cmdArray[19] + cmdArray[18] + cmdArray[17], 16);
                if (serviceCallback != null) {
                    // The first argument tells the receiver which layout follows: 0 for steps,
                    // calories, distance and time here, and 1 for heart rate and blood pressure in
                    // the 13 branch.
                    serviceCallback.onGetCurSportData(0, currentTimestamp, currentSteps, currentCalorie, currentDistance, currentSportTime, 0, 0);
                }
            } else if (cmd.equalsIgnoreCase("13")) {
                logInfoSafely("BluetoothLeService", "ongetcursportdata: success");
                long currentTimestamp = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                int currentHeartRate = Integer.parseInt(cmdArray[8] + cmdArray[7] + cmdArray[6] + cmdArray[5], 16);
                int currentSBP = Integer.parseInt(cmdArray[12] + cmdArray[11] + cmdArray[10] + cmdArray[9], 16);
                int currentDBP = Integer.parseInt(cmdArray[16] + cmdArray[15] + cmdArray[14] + cmdArray[13], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetCurSportData(1, currentTimestamp, currentHeartRate, 0, 0, 0, currentSBP, currentDBP);
                }
            } else if (cmd.equalsIgnoreCase("83")) {
                logInfoSafely("BluetoothLeService", "ongetcursportdata: failed");
            } else if (cmd.equalsIgnoreCase("04")) {
                logInfoSafely("BluetoothLeService", "sendVibrationSignal: success");
                if (serviceCallback != null) {
                    serviceCallback.onSendVibrationSignal(1);
                }
            } else if (cmd.equalsIgnoreCase("84")) {
                logInfoSafely("BluetoothLeService", "sendVibrationSignal: failed");
                if (serviceCallback != null) {
                    serviceCallback.onSendVibrationSignal(0);
                }
            } else if (cmd.equalsIgnoreCase("06")) {
                logInfoSafely("BluetoothLeService", "onGetDeviceAction ");
                int action = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceAction(action);
                }
            } else if (cmd.equalsIgnoreCase("07")) {
                logInfoSafely("BluetoothLeService", "setphotomode success");
                if (serviceCallback != null) {
                    serviceCallback.onSetPhontMode(1);
                }
            } else if (cmd.equalsIgnoreCase("87")) {
                logInfoSafely("BluetoothLeService", "setphotomode failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetPhontMode(0);
                }
            } else if (cmd.equalsIgnoreCase("08")) {
                logInfoSafely("BluetoothLeService", "setidletime success");
                if (serviceCallback != null) {
                    serviceCallback.onSetIdleTime(1);
                }
            } else if (cmd.equalsIgnoreCase("88")) {
                logInfoSafely("BluetoothLeService", "setidletime failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetIdleTime(0);
                }
            } else if (cmd.equalsIgnoreCase("09")) {
                logInfoSafely("BluetoothLeService", "setsleeptime success");
                if (serviceCallback != null) {
                    serviceCallback.onSetSleepTime(1);
                }
            } else if (cmd.equalsIgnoreCase("89")) {
                logInfoSafely("BluetoothLeService", "setsleeptime failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetSleepTime(0);
                }
            } else if (cmd.equalsIgnoreCase("0B")) {
                logInfoSafely("BluetoothLeService", "read battery success");
                int batteryState = Integer.parseInt(cmdArray[1], 16);
                int battery = Integer.parseInt(cmdArray[2], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceBatery(batteryState, battery);
                }
            } else if (cmd.equalsIgnoreCase("8B")) {
                logInfoSafely("BluetoothLeService", "read battery failed");
            } else if (cmd.equalsIgnoreCase("0C")) {
                logInfoSafely("BluetoothLeService", "read deviceinfo success");
                // Battery is two little-endian bytes. The MAC is bytes 3..8 concatenated in
                // received order, with no separators.
                int tempBattery = Integer.parseInt(cmdArray[2] + cmdArray[1], 16);
                String mac = cmdArray[3] + cmdArray[4] + cmdArray[5] + cmdArray[6] + cmdArray[7] + cmdArray[8];
                logInfoSafely("BluetoothLeService", "mac " + mac);
                String productCode1 = cmdArray[10] + cmdArray[9];
                String productCode2 = cmdArray[12] + cmdArray[11];
                String calCheckCode = cmdArray[19] + cmdArray[18] + cmdArray[17] + cmdArray[16];
                // The CRC runs over raw bytes 1..15 with the first argument as its seed. It is
                // checked against the little-endian 32-bit value in bytes 16..19.
                long crcCode = CrcUtil.calculate(1247391573L, new long[]{Long.parseLong(cmdArray[1], 16), Long.parseLong(cmdArray[2], 16), Long.parseLong(cmdArray[3], 16), Long.parseLong(cmdArray[4], 16),
                        Long.parseLong(cmdArray[5], 16), Long.parseLong(cmdArray[6], 16), Long.parseLong(cmdArray[7], 16), Long.parseLong(cmdArray[8], 16), Long.parseLong(cmdArray[9], 16),
                        Long.parseLong(cmdArray[10], 16), Long.parseLong(cmdArray[11], 16), Long.parseLong(cmdArray[12], 16), Long.parseLong(cmdArray[13], 16),
                        Long.parseLong(cmdArray[14], 16), Long.parseLong(cmdArray[15], 16)});
                boolean checkRes;
                // Long.valueOf is used so that check values of 0x80000000 and above parse without
                // overflow. A mismatch is still reported to the callback, as a 0 flag.
                if (crcCode == Long.valueOf(calCheckCode, 16)) {
                    checkRes = true;
                } else {
                    checkRes = false;
                }
                logInfoSafely("BluetoothLeService", "cal crc " + crcCode + " return crc " + Long.valueOf(calCheckCode, 16) + " result " + checkRes);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceInfo(tempBattery, mac, productCode1, productCode2, checkRes ? 1 : 0);
                    // The OTA handoff runs only when a callback is registered, and only for the
                    // first 0C frame after inOtaMode is set, because it is cleared below.
                    if (inOtaMode) {
                        PrefUtil.put("PRODUCT_CODE", productCode1 + productCode2);
                        logInfoSafely("BluetoothLeService", "fetch ota device : " + deviceAddress);
                        // getRemoteDevice throws IllegalArgumentException for a malformed address,
                        // which lands in the catch below.
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                        ota.setDevice(device);
                        ota.checkOtaInfo(mac, productCode1 + productCode2, tempBattery);
                        inOtaMode = false;
                        // This is assigned after checkOtaInfo has already run, so the new value
                        // only affects later uses of ota.
                        ota.skipMacFilter = (tempBattery == 100);
                    }
                }
            } else if (cmd.equalsIgnoreCase("8C")) {
                logInfoSafely("BluetoothLeService", "read battery failed");
            } else if (cmd.equalsIgnoreCase("0D")) {
                logInfoSafely("BluetoothLeService", "set alarm id success");
                if (serviceCallback != null) {
                    serviceCallback.onSetAlarm(1);
                }
            } else if (cmd.equalsIgnoreCase("8D")) {
                logInfoSafely("BluetoothLeService", "set alarm id failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetAlarm(0);
                }
            } else if (cmd.equalsIgnoreCase("1C")) {
                logInfoSafely("BluetoothLeService", "set alarm name success");
            } else if (cmd.equalsIgnoreCase("9C")) {
                logInfoSafely("BluetoothLeService", "set alarm name failed");
            } else if (cmd.equalsIgnoreCase("0E")) {
                logInfoSafely("BluetoothLeService", "setdevicemode success");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceMode(1);
                }
            } else if (cmd.equalsIgnoreCase("8E")) {
                logInfoSafely("BluetoothLeService", "setdevicemode failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceMode(0);
                }
            } else if (cmd.equalsIgnoreCase("10")) {
                logInfoSafely("BluetoothLeService", "getdayabyday success " + timeOffset);
                long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                // The formatted string is discarded. The timestamp is formatted again per sample
                // for the log.
                Date date = new Date(ts * 1000);
                SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdr.format(date);
                // Bytes 5..19 hold 15 one-byte per-minute values. With a start T, samples are
                // stamped T, T+60, …, T+840.
                for (int i = 0; i < 15; i++) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetDataByDay(1, ts, Integer.parseInt(cmdArray[i + 5], 16), 0);
                        logInfoSafely("BluetoothLeService", "getdayabyday sport " + ts + " " + sdr.format(new Date(ts * 1000)) + " step " + Integer.parseInt(cmdArray[i + 5], 16));
                    }
                    ts += 60;
                }
                // This is called even when no callback is registered, so end-of-day scheduling
                // still advances.
                scheduleDayDataEnd(cmdArray, true);
            } else if (cmd.equalsIgnoreCase("11")) {
                logInfoSafely("BluetoothLeService", "getdayabyday success");
                long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                Date date = new Date(ts * 1000);
                SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // This is the same 15-minute layout as the 10 branch, reported as type 2.
                for (int i = 0; i < 15; i++) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetDataByDay(2, ts, Integer.parseInt(cmdArray[i + 5], 16), 0);
                        logInfoSafely("BluetoothLeService", "getdayabyday sleep " + sdr.format(new Date(ts * 1000)) + " step " + Integer.parseInt(cmdArray[i + 5], 16));
                    }
                    ts += 60;
                }
                scheduleDayDataEnd(cmdArray, true);
            } else if (cmd.equalsIgnoreCase("90")) {
                logInfoSafely("BluetoothLeService", "getdayabyday failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetDataByDayEnd(1, 0);
                }
            } else if (cmd.equalsIgnoreCase("14")) {
                long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;

                int heartRate = Integer.parseInt(cmdArray[5], 16);
                int blood = Integer.parseInt(cmdArray[6], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(1, ts, heartRate, blood);
                }
            } else if (cmd.equalsIgnoreCase("94")) {
                logInfoSafely("BluetoothLeService", "open hearttest failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(0, 0, 0, 0);
                }
            } else if (cmd.equalsIgnoreCase("15")) {
                logInfoSafely("BluetoothLeService", "close hearttest success");
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(1, 0, 0, 0);
                }
            } else if (cmd.equalsIgnoreCase("95")) {
                logInfoSafely("BluetoothLeService", "close hearttest failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(0, 0, 0, 0);
                }
            } else if (cmd.equalsIgnoreCase("16")) {
                logInfoSafely("BluetoothLeService", "getheartdata detail success");
                // Byte 1 selects the sub-record. FF ends with no data, F0 carries the total, AA
                // opens a block, and A0 carries samples. Any other value is ignored, but the
                // command list is still cleared.
                if (cmdArray[1].equalsIgnoreCase("FF")) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetDataByDayEnd(3, 0);
                    }
                } else {
                    if (cmdArray[1].equalsIgnoreCase("F0")) {
                        // The total lives in fields that persist across frames. If an F0 or AA
                        // frame is missed, the end test below compares against values left from an
                        // earlier sync.
                        heartDataTotal = Integer.parseInt(cmdArray[7] + cmdArray[6], 16);
                    } else if (cmdArray[1].equalsIgnoreCase("AA")) {
                        heartDataStart = Integer.parseInt(cmdArray[2], 16);
                        heartDataCount = Integer.parseInt(cmdArray[8] + cmdArray[7], 16);
                    } else if (cmdArray[1].equalsIgnoreCase("A0")) {
                        // The timestamp starts at byte 2 here because byte 1 is the sub-type.
                        long currentHeartDataTime = Integer.parseInt(cmdArray[5] + cmdArray[4] + cmdArray[3] + cmdArray[2], 16) - timeOffset / 1000;
                        // Each A0 frame holds two minutes of six raw samples each, averaged with
                        // rounding. For example, 60..65 sums to 375, and 375/6 = 62.5 rounds to
                        // 63.
                        int heart = Math.round((Integer.parseInt(cmdArray[8], 16) + Integer.parseInt(cmdArray[9], 16) + Integer.parseInt(cmdArray[10], 16)
                                + Integer.parseInt(cmdArray[11], 16) + Integer.parseInt(cmdArray[12], 16) + Integer.parseInt(cmdArray[13], 16)) / 6.f);
                        if (serviceCallback != null) {
                            serviceCallback.onGetDataByDay(3, currentHeartDataTime, 0, heart);
                        }
                        currentHeartDataTime += 60;
                        heart = Math.round((Integer.parseInt(cmdArray[14], 16) + Integer.parseInt(cmdArray[15], 16) + Integer.parseInt(cmdArray[16], 16)
                                + Integer.parseInt(cmdArray[17], 16) + Integer.parseInt(cmdArray[18], 16) + Integer.parseInt(cmdArray[19], 16)) / 6.f);
                        if (serviceCallback != null) {
                            serviceCallback.onGetDataByDay(3, currentHeartDataTime, 0, heart);
                        }
                        // The sequence in bytes 6..7 is zero-based, hence the +1 before comparing
                        // it with the block count.
                        int seq = Integer.parseInt(cmdArray[7] + cmdArray[6], 16) + 1;
                        // The end fires only on the last packet of the last block, stamped with
                        // the second minute's time.
                        if (heartDataStart == heartDataTotal && heartDataCount == seq) {
                            if (serviceCallback != null) {
                                serviceCallback.onGetDataByDayEnd(3, currentHeartDataTime);
                            }
                        }
                    }
                }
            } else if (cmd.equalsIgnoreCase("96")) {
                logInfoSafely("BluetoothLeService", "getheartdata detail failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetDataByDayEnd(3, 0);
                }
            } else if (cmd.equalsIgnoreCase("19")) {
                logInfoSafely("BluetoothLeService", "autohearttest success");
                if (serviceCallback != null) {
                    serviceCallback.setAutoHeartMode(1);
                }
            } else if (cmd.equalsIgnoreCase("99")) {
                logInfoSafely("BluetoothLeService", "autohearttest failed");
                if (serviceCallback != null) {
                    serviceCallback.setAutoHeartMode(0);
                }
            } else if (cmd.equalsIgnoreCase("1B")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceInfo(1);
                }
            } else if (cmd.equalsIgnoreCase("9B")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceInfo(0);
                }
            } else if (cmd.equalsIgnoreCase("1D")) {
                logInfoSafely("BluetoothLeService", "onSetHourFormat success");
                if (serviceCallback != null) {
                    serviceCallback.onSetHourFormat(1);
                }
            } else if (cmd.equalsIgnoreCase("21")) {
                logInfoSafely("BluetoothLeService", "setLanguage success");
                if (serviceCallback != null) {
                    serviceCallback.onSetLanguage(1);
                }
            } else if (cmd.equalsIgnoreCase("A1")) {
                logInfoSafely("BluetoothLeService", "setLanguage failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetLanguage(0);
                }
            } else if (cmd.equalsIgnoreCase("9D")) {
                logInfoSafely("BluetoothLeService", "onSetHourFormat failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetHourFormat(0);
                }
            } else if (cmd.equalsIgnoreCase("1F")) {
                logInfoSafely("BluetoothLeService", "onGetDeviceCode success");
                if (serviceCallback != null) {
                    byte[] codes = new byte[18];
                    // The last token is never copied, and copying stops at index 18. A 20-token
                    // frame fills codes[0..17]. Bytes above 0x7F wrap to negative in the byte
                    // cast.
                    for (int i = 1; i < cmdArray.length - 1; i++) {
                        if (i >= 19) {
                            break;
                        }
                        codes[i - 1] = (byte) Integer.parseInt(cmdArray[i], 16);
                    }
                    serviceCallback.onGetDeviceCode(codes);
                }
            } else if (cmd.equalsIgnoreCase("9F")) {
                logInfoSafely("BluetoothLeService", "onGetDeviceCode failure");
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceCode(new byte[18]);
                }
            } else if (cmd.equalsIgnoreCase("1E")) {
                logInfoSafely("BluetoothLeService", "onSetDeviceCode success");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceCode(1);
                }
            } else if (cmd.equalsIgnoreCase("9E")) {
                logInfoSafely("BluetoothLeService", "onSetDeviceCode failure");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceCode(0);
                }
            } else if (cmd.equalsIgnoreCase("12")) {
                int notifySeq = Integer.parseInt(cmdArray[2], 16);
                // A reply whose sequence byte differs from expectedSequence produces no callback
                // at all, neither success nor failure.
                if (expectedSequence == notifySeq && serviceCallback != null) {
                    serviceCallback.onSetNotify(1);
                }
            } else if (cmd.equalsIgnoreCase("92")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetNotify(0);
                }
            } else if (cmd.equalsIgnoreCase("20")) {
                int function0 = Integer.parseInt(cmdArray[1], 16);
                int function1 = Integer.parseInt(cmdArray[2], 16);
                int function2 = Integer.parseInt(cmdArray[3], 16);
                int function3 = Integer.parseInt(cmdArray[4], 16);
                int function4 = Integer.parseInt(cmdArray[5], 16);
                int function5 = Integer.parseInt(cmdArray[6], 16);
                int function6 = Integer.parseInt(cmdArray[7], 16);
                int function7 = Integer.parseInt(cmdArray[8], 16);
                int function8 = Integer.parseInt(cmdArray[9], 16);
                int function9 = Integer.parseInt(cmdArray[10], 16);
                int function10 = Integer.parseInt(cmdArray[11], 16);
                int function11 = Integer.parseInt(cmdArray[12], 16);
                if (serviceCallback != null) {
                    // Twelve capability bytes are expanded to bits and concatenated in byte order
                    // 1..12.
                    boolean[] d0 = ByteFormat.concat(ByteFormat.toBits(function0), ByteFormat.toBits(function1), ByteFormat.toBits(function2),
                            ByteFormat.toBits(function3), ByteFormat.toBits(function4), ByteFormat.toBits(function5), ByteFormat.toBits(function6),
                            ByteFormat.toBits(function7), ByteFormat.toBits(function8), ByteFormat.toBits(function9), ByteFormat.toBits(function10),
                            ByteFormat.toBits(function11));
                    serviceCallback.onGetBandFunction(1, d0);
                }
            } else if (cmd.equalsIgnoreCase("A0")) {
                if (serviceCallback != null) {
                    serviceCallback.onGetBandFunction(0, new boolean[0]);
                }
            } else if (cmd.equalsIgnoreCase("22")) {
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceAction(5);
                }
            } else if (cmd.equalsIgnoreCase("05")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetAntiLost(1);
                }
            } else if (cmd.equalsIgnoreCase("85")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetAntiLost(0);
                }
            } else if (cmd.equalsIgnoreCase("23")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetBloodPressureMode(1);
                }
            } else if (cmd.equalsIgnoreCase("A3")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetBloodPressureMode(0);
                }
            } else if (cmd.equalsIgnoreCase("24")) {
                int temperature = Integer.parseInt(cmdArray[1], 16);
                int oxygen = Integer.parseInt(cmdArray[2], 16);
                int blood = Integer.parseInt(cmdArray[3], 16);
                int heartRate = Integer.parseInt(cmdArray[4], 16);
                int bloodPressure = Integer.parseInt(cmdArray[5], 16);
                if (serviceCallback != null) {
                    serviceCallback.onReceiveSensorData(temperature, oxygen, blood, heartRate, bloodPressure);
                }
            } else if (cmd.equalsIgnoreCase("3E")) {
                int state = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onSetBloodOxygenMode(state);
                }
            } else if (cmd.equalsIgnoreCase("3F")) {
                int oxygenData = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onReceiveSensorOxygenData(oxygenData);
                }
            } else if (cmd.equalsIgnoreCase("25")) {
                if (serviceCallback != null) {
                    // This frame also reports blood-pressure mode success before its samples.
                    serviceCallback.onSetBloodPressureMode(1);
                    int cmd_18 = Integer.parseInt(cmdArray[17], 16);
                    int cmd_19 = Integer.parseInt(cmdArray[18], 16);
                    int cmd_20 = Integer.parseInt(cmdArray[19], 16);
                    long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                    SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Six samples use two bytes each at 5+2i and 6+2i, and are stamped one minute
                    // apart.
                    for (int i = 0; i < 6; i++) {
                        String t = sdr.format(new Date(ts * 1000 + 1000 * 60 * i));//6个数据,每组数据隔60s
                        int cmd_i;
                        int cmd_iPlus;
                        int type;
                        int value = 0;
                        cmd_i = Integer.parseInt(cmdArray[5 + i * 2], 16);
                        cmd_iPlus = Integer.parseInt(cmdArray[5 + i * 2 + 1], 16);
                        // The type's low nibble comes from the sample's first byte. Its high
                        // nibble comes from bytes 17..19: the high nibble for even samples and the
                        // low nibble for odd ones.
                        type = cmd_i & 0xF;
                        switch (i) {
                            case 0:
                                type = (cmd_18 & 0xF0) | type;
                                break;
                            case 1:
                                type = (cmd_18 & 0x0F) << 4 | type;
                                break;
                            case 2:
                                type = (cmd_19 & 0xF0) | type;
                                break;
                            case 3:
                                type = (cmd_19 & 0x0F) << 4 | type;
                                break;
                            case 4:
                                type = (cmd_20 & 0xF0) | type;
                                break;
                            case 5:
                                type = (cmd_20 & 0x0F) << 4 | type;
                                break;
                            default:
                                break;
                        }
                        // The value is 12 bits: the second byte supplies the top 8, and the first
                        // byte's high nibble supplies the bottom 4. For example, 0x3A 0x12 with
                        // byte 17 = 0x50 gives type 0x5A and value 0x123, which is 291.
                        value = ((cmd_iPlus) << 4) + (cmd_i >> 4);
                        if (serviceCallback != null) {
                            serviceCallback.onGetMultipleSportData(1, t, type, value);
                        }
                    }
                    // Unlike the day-data branches, this scheduling is skipped when no callback is
                    // registered.
                    scheduleSportDataCallback(cmdArray, true);
                }
            } else if (cmd.equalsIgnoreCase("A5")) {
                // Only an FF marker ends the multi-sport transfer. Other A5 payloads are ignored.
                if (cmdArray[1].equalsIgnoreCase("FF")) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetMultipleSportData(0, "", 0, 0);
                    }
                }
            } else if (cmd.equalsIgnoreCase("1A")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetGoalStep(1);
                }
            } else if (cmd.equalsIgnoreCase("9A")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetGoalStep(0);
                }
            } else if (cmd.equalsIgnoreCase("26")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceHeartRateArea(1);
                }
            } else if (cmd.equalsIgnoreCase("A6")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceHeartRateArea(0);
                }
            } else if (cmd.equalsIgnoreCase("27")) {
                if (serviceCallback != null) {
                    serviceCallback.onSensorStateChange(1, 0);
                }
            } else if (cmd.equalsIgnoreCase("28")) {
                if (serviceCallback != null) {
                    serviceCallback.onSensorStateChange(2, 0);
                }
            } else if (cmd.equalsIgnoreCase("29")) {
                if (serviceCallback != null) {
                    int type = Integer.parseInt(cmdArray[1], 16);
                    // The type occupies byte 1, so the timestamp is read from bytes 2..5.
                    long ts = Integer.parseInt(cmdArray[5] + cmdArray[4] + cmdArray[3] + cmdArray[2], 16) - timeOffset / 1000;
                    SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String currentTime = sdr.format(new Date(ts * 1000));
                    int stepCnt = Integer.parseInt(cmdArray[9] + cmdArray[8] + cmdArray[7] + cmdArray[6], 16);
                    int total = Integer.parseInt(cmdArray[13] + cmdArray[12] + cmdArray[11] + cmdArray[10], 16);
                    serviceCallback.onReadCurrentSportData(type, currentTime, stepCnt, total);
                }
            } else if (cmd.equalsIgnoreCase("2a")) {
                if (serviceCallback != null) {
                    int success = Integer.parseInt(cmdArray[1], 16);
                    serviceCallback.onSetEcgMode(1, success);
                }
            } else if (cmd.equalsIgnoreCase("9a")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetEcgMode(0, 0);
                }
            } else if (cmd.equalsIgnoreCase("2b")) {//心电数据（波形）
                if (serviceCallback != null) {
                    int success = Integer.parseInt(cmdArray[1], 16);
                    int[] values = new int[12];
                    // Each group of three bytes packs two 12-bit samples. From l=0x34, m=0x12,
                    // n=0xAB the first sample is 0x234 (564) and the second is 0xAB1 (2737). Six
                    // groups read bytes 2..19 and yield 12 values.
                    for (int i = 0; i < 6; i++) {
                        int l = Integer.parseInt(cmdArray[2 + i * 3], 16);
                        int m = Integer.parseInt(cmdArray[3 + i * 3], 16);
                        int n = Integer.parseInt(cmdArray[4 + i * 3], 16);
                        values[i * 2] = l + ((m & 0xF) << 8);
                        values[i * 2 + 1] = ((m & 0xF0) >> 4) + (n << 4);
                    }
                    serviceCallback.onGetEcgValue(success, values);
                }
            } else if (cmd.equalsIgnoreCase("2c")) {//返回历史心电数据信息（基础数据）
                if (serviceCallback != null) {
                    // Long.parseLong accepts timestamps with the top byte at 0x80 or above. The
                    // adjustment uses the zone's raw offset, which excludes daylight saving,
                    // rather than timeOffset.
                    long ts = Long.parseLong(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - TimeZone.getDefault().getRawOffset() / 1000;
                    int index = Integer.parseInt(cmdArray[5], 16);
                    serviceCallback.onGetEcgHistory(ts, index);
                }
            } else if (cmd.equalsIgnoreCase("2d")) {//返回历史心电数据信息（开始 结束标志 height时间戳）
                if (serviceCallback != null) {
                    int startEnd = Integer.parseInt(cmdArray[1], 16);
                    int height = Integer.parseInt(cmdArray[2], 16);
                    // The timestamp here starts at byte 3, after the flag and height bytes.
                    long ts = Long.parseLong(cmdArray[6] + cmdArray[5] + cmdArray[4] + cmdArray[3], 16) - TimeZone.getDefault().getRawOffset() / 1000;
                    serviceCallback.onGetEcgStartEnd(startEnd, height, ts);
                }
            } else if (cmd.equalsIgnoreCase("2e")) {//返回历史心电数据
                if (serviceCallback != null) {
                    int indx = Integer.parseInt(cmdArray[1], 16);
                    int[] values = new int[12];
                    for (int i = 0; i < 6; i++) {
                        int l = Integer.parseInt(cmdArray[2 + i * 3], 16);
                        int m = Integer.parseInt(cmdArray[3 + i * 3], 16);
                        int n = Integer.parseInt(cmdArray[4 + i * 3], 16);
                        values[i * 2] = l + ((m & 0xF) << 8);
                        values[i * 2 + 1] = ((m & 0xF0) >> 4) + (n << 4);
                    }
                    serviceCallback.onGetEcgHistoryData(indx, values);
                }
            } else if (cmd.equalsIgnoreCase("30")) {//设置设备名称
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceName(1);
                }
            } else if (cmd.equalsIgnoreCase("31")) {//设置闹钟
                if (serviceCallback != null) {
                    serviceCallback.onSetReminder(1);
                }
            } else if (cmd.equalsIgnoreCase("32")) {//设置闹钟文字
                if (serviceCallback != null) {
                    serviceCallback.onSetReminderText(1);
                }
            } else if (cmd.equalsIgnoreCase("33")) {//血压校准
                if (serviceCallback != null) {
                    serviceCallback.onSetBPAdjust(1);
                }
            } else if (cmd.equalsIgnoreCase("3a")) {//进入产测模式
                // The reset is sent before the stored app id is reapplied. The empty-string
                // default is used when nothing was stored.
                sendResetCommand();
                setAppId2((String) PrefUtil.get("DEVICE_APP_ID", ""));
                if (serviceCallback != null) {
                    serviceCallback.onDeviceTestCmd();
                }
            } else if (cmd.equalsIgnoreCase("37")) {//体温测量开启状态
                int state = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onSetTemperatureMode(state);
                }
            } else if (cmd.equalsIgnoreCase("38")) {//用户测量体温数据
                // Temperatures are raw two-byte little-endian values, passed on unscaled.
                int target_temp = Integer.parseInt(cmdArray[2] + cmdArray[1], 16);
                int environment_temp = Integer.parseInt(cmdArray[4] + cmdArray[3], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetTemperatureData(target_temp, environment_temp);
                }
            } else if (cmd.equalsIgnoreCase("39")) {//体温详细数据
                logInfoSafely("BluetoothLeService", "getdayabyday success " + timeOffset);
                long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                Date date = new Date(ts * 1000);
                SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdr.format(date);
                // Three groups of four bytes at 5..16 each hold target then environment, both
                // little-endian, stamped ts, ts+300 and ts+600.
                for (int i = 0; i < 3; i++) {
                    if (serviceCallback != null) {
                        int target_temp = Integer.parseInt(cmdArray[6 + i * 4] + cmdArray[5 + i * 4], 16);
                        int environment_temp = Integer.parseInt(cmdArray[8 + i * 4] + cmdArray[7 + i * 4], 16);
                        serviceCallback.onGetDataByDay(12, ts, target_temp, environment_temp);
                        logInfoSafely("BluetoothLeService", "onGetTemperatureData temp "+target_temp + ", " + environment_temp);
                    }
                    ts += 300;//每组数据隔5min
                }
                scheduleDayDataEnd2(cmdArray, true);
            } else if (cmd.equalsIgnoreCase("b9")) {
                logInfoSafely("BluetoothLeService", "getdayabyday failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetDataByDayEnd(12, 0);
                }
            } else if (cmd.equalsIgnoreCase("3b")) {//体温测量状态改变
                int state = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onTemperatureModeChange(state);
                }
            } else if (cmd.equalsIgnoreCase("34")) {//查询表盘信息
                // These stay hex text with their two bytes swapped into big-endian order, not
                // parsed numbers.
                String font_m = cmdArray[2] + cmdArray[1];
                String font_s = cmdArray[4] + cmdArray[3];
                int bg_count = Integer.parseInt(cmdArray[6] + cmdArray[5], 16);
                int font_count = Integer.parseInt(cmdArray[8] + cmdArray[7], 16);
                int color_count = Integer.parseInt(cmdArray[10] + cmdArray[9], 16);
                int weather = Integer.parseInt(cmdArray[11], 16);
                int health = Integer.parseInt(cmdArray[12], 16);
                int address = Integer.parseInt(cmdArray[14] + cmdArray[13], 16);
                int crc = Integer.parseInt(cmdArray[16] + cmdArray[15], 16);
                int version = Integer.parseInt(cmdArray[18] + cmdArray[17], 16);
                int mode = Integer.parseInt(cmdArray[19], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceDial(font_m, font_s, bg_count, font_count, color_count, weather, health, address, crc, version, mode);
                }
            } else if (cmd.equalsIgnoreCase("35")) {//设置表盘状态
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceDialState();
                }
            } else if (cmd.equalsIgnoreCase("36")) {//设置壁纸状态
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceWallpaperState();
                }
            } else if (cmd.equalsIgnoreCase("41")) {//编辑自定义表盘
                if (serviceCallback != null) {
                    serviceCallback.onEditDeviceDialCustom();
                }
            } else if (cmd.equalsIgnoreCase("42")) {//查询自定义表盘属性
                int font_color = Integer.parseInt(cmdArray[1], 16);
                int bg_color = Integer.parseInt(cmdArray[2], 16);
                int font_style = Integer.parseInt(cmdArray[3], 16);
                int readmode_infoshow = Integer.parseInt(cmdArray[4], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceDialCustom(font_color, bg_color, font_style, readmode_infoshow);
                }
            } else if (cmd.equalsIgnoreCase("44")) {//设置女性健康提醒
                if (serviceCallback != null) {
                    serviceCallback.onSetFemaleReminder();
                }
            } else if (cmd.equalsIgnoreCase("45")) {//经典蓝牙相关信息通知
                if (serviceCallback != null) {
                    int type = Integer.parseInt(cmdArray[1], 16);
                    if (type == 0) {
                        int mode = Integer.parseInt(cmdArray[2], 16);
                        int max = Integer.parseInt(cmdArray[3], 16);
                        StringBuilder sbAddr = new StringBuilder();
                        // The address is tokens 4..9 and the key is tokens 10..15, each as
                        // concatenated hex text in received order.
                        for (int i = 4; i < cmdArray.length - 1; i++) {
                            if (i <= 9) {
                                sbAddr.append(cmdArray[i]);
                            } else {
                                break;
                            }
                        }
                        StringBuilder sbKey = new StringBuilder();
                        for (int i = 10; i < cmdArray.length - 1; i++) {
                            if (i <= 15) {
                                sbKey.append(cmdArray[i]);
                            } else {
                                break;
                            }
                        }
                        serviceCallback.onNotifyClassicBtInfo(mode, max, sbAddr.toString(), sbKey.toString());
                    } else if (type == 1) {//经典蓝牙 名字通知
                        StringBuilder sbName = new StringBuilder();
                        // Each byte becomes one char in 0..255, with no multi-byte decoding and no
                        // trimming of zero bytes. With 20 tokens the last token is excluded,
                        // giving at most 17 chars.
                        for (int i = 2; i < cmdArray.length - 1; i++) {
                            if (i <= 19) {
                                sbName.append(Character.toString((char) (Integer.parseInt(cmdArray[i], 16))));
                            } else {
                                break;
                            }
                        }
                        serviceCallback.onNotifyClassicBtName(sbName.toString());
                    } else if (type == 2) {//AppId 通知
                        StringBuilder sbAppId = new StringBuilder();
                        for (int i = 2; i < cmdArray.length - 1; i++) {
                            if (i <= 19) {
                                sbAppId.append(Character.toString((char) (Integer.parseInt(cmdArray[i], 16))));
                            } else {
                                break;
                            }
                        }
                        serviceCallback.onNotifyAppId(sbAppId.toString());
                    } else {
                        logInfoSafely("BluetoothLeService", "unknown bt cmd : " + cmd);
                    }
                }
            } else if (cmd.equalsIgnoreCase("46")) {//联系人通知
                if (serviceCallback != null) {
                    StringBuilder sbName = new StringBuilder();
                    // Four tokens, 1..4, become four chars.
                    for (int i = 1; i < cmdArray.length - 1; i++) {
                        if (i <= 4) {
                            sbName.append(Character.toString((char) (Integer.parseInt(cmdArray[i], 16))));
                        } else {
                            break;
                        }
                    }
                    serviceCallback.onNotifyContactCrc(sbName.toString());
                }
            } else if (cmd.equalsIgnoreCase("49")) {//获取手机音量
                if (serviceCallback != null) {
                    serviceCallback.onGetPhoneVolume();
                }
            } else if (cmd.equalsIgnoreCase("4B")) {//绑定信息状态通知 byte1-用户状态 byte2-绑定状态
                logInfoSafely("BluetoothLeService", "onNotifyBindedInfo success");
                if (serviceCallback != null) {
                    int user_state = Integer.parseInt(cmdArray[1], 16);
                    int bind_state = Integer.parseInt(cmdArray[2], 16);
                    serviceCallback.onNotifyBindedInfo(user_state, bind_state);
                }
            } else if (cmd.equalsIgnoreCase("3D")) {//返回设备状态
                // Byte 1 is a bit set: bit 0 is front UI, bit 1 is camera, and bit 2 is mini app.
                boolean onFrontUi = (Integer.parseInt(cmdArray[1], 16) & 0X1) == 0X1 ? true : false;
                boolean cameraState = (Integer.parseInt(cmdArray[1], 16) & 0X2) == 0X2 ? true : false;
                boolean onMiniApp = (Integer.parseInt(cmdArray[1], 16) & 0X4) == 0X4 ? true : false;
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceState(onFrontUi, cameraState, onMiniApp);
                }
            } else if (cmd.equalsIgnoreCase("4C")) {//ECARD信息状态通知 byte1-数据类型
                logInfoSafely("BluetoothLeService", "onNotifyECardNeedUpdate success");
                if (serviceCallback != null) {
                    int dataType = Integer.parseInt(cmdArray[1], 16);//数据类型
                    logInfoSafely("BluetoothLeService", "onNotifyECardNeedUpdate: " + dataType);
                    // Only data type 3 is forwarded. Other types are logged and dropped.
                    if (dataType == 3) {
                        byte[] codes = new byte[18];
                        // Copying starts at byte 2, so at most 17 bytes land, and codes[17] stays
                        // zero.
                        for (int i = 2; i < cmdArray.length - 1; i++) {
                            if (i >= 19) {
                                break;
                            }
                            codes[i - 2] = (byte) Integer.parseInt(cmdArray[i], 16);
                        }
                        serviceCallback.onNotifyECardNeedUpdate(codes);
                    }
                }
            } else if (cmd.equalsIgnoreCase("4D")) {//SMS信息状态通知 byte1-数据类型
                logInfoSafely("BluetoothLeService", "onNotifySmsRspNeedUpdate success");
                if (serviceCallback != null) {
                    int dataType = Integer.parseInt(cmdArray[1], 16);//数据类型
                    logInfoSafely("BluetoothLeService", "onNotifySmsRspNeedUpdate: " + dataType);
                    if (dataType == 3) {//rsp trascation id
                        byte[] codes = new byte[18];
                        for (int i = 2; i < cmdArray.length - 1; i++) {
                            if (i >= 19) {
                                break;
                            }
                            codes[i - 2] = (byte) Integer.parseInt(cmdArray[i], 16);
                        }
                        serviceCallback.onNotifySmsRspNeedUpdate(codes);
                    } else if (dataType == 6) {//rsp send status
                        int x = Integer.parseInt(cmdArray[2], 16);
                        int rspLen = Integer.parseInt(cmdArray[3], 16);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 4; i < cmdArray.length - 1; i++) {
                            if (i <= rspLen + 4) {
                                sb.append(Character.toString((char) (Integer.parseInt(cmdArray[i], 16))));
                            } else {
                                break;
                            }
                        }
                        serviceCallback.onNotifySmsRspSend(x, sb.toString());
                    }
                }
            } else if (cmd.equalsIgnoreCase("4E")) {//Chatgpt 开关
                logInfoSafely("BluetoothLeService", "onGetChatgptAction ");
                int action = Integer.parseInt(cmdArray[1], 16);
                serviceCallback.onGetChatgptAction(action);
            } else if (cmd.equalsIgnoreCase("50")) {//产测
                logInfoSafely("BluetoothLeService", "onGetFactoryTestData ");
                // Unlike the other copies, this starts at index 0, so bytes[0] is the command byte
                // itself. The last token is excluded, leaving bytes[19] zero on a 20-token frame.
                byte[] bytes = new byte[20];
                for (int i = 0; i < cmdArray.length - 1; i++) {
                    if (i >= 20) {
                        break;
                    }
                    bytes[i] = (byte) Integer.parseInt(cmdArray[i], 16);
                }
                serviceCallback.onGetFactoryTestData(bytes);
            } else if (cmd.equalsIgnoreCase("51")) {//更新计步(步数)
                int steps = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetSportSteps(steps);
                }
            } else if (cmd.equalsIgnoreCase("53")) {//查询音频状态信息
                if (serviceCallback != null) {
                    int setting = Integer.parseInt(cmdArray[1], 16);
                    logInfoSafely("BluetoothLeService", "recv eq type: " + setting);
                    int eq1 = Integer.parseInt(cmdArray[2], 16);
                    int eq2 = Integer.parseInt(cmdArray[3], 16);
                    // The length is one hex byte, so 0..255, and it sizes the array. Only indices
                    // 5..18 are ever read, so entries beyond the available bytes stay zero.
                    int length = Integer.parseInt(cmdArray[4], 16);
                    int[] arrays = new int[length];
                    for (int i = 5; i < cmdArray.length - 1; i++) {
                        if (i >= 19) {
                            break;
                        }
                        if (i >= 5 + length) {
                            break;
                        }
                        // Casting to byte before widening makes values above 0x7F negative in the
                        // int array.
                        arrays[i - 5] = (byte) Integer.parseInt(cmdArray[i], 16);
                    }
                    // A zero in byte 1 marks this as the reply to a set, and anything else as the
                    // reply to a query.
                    if (setting == 0) {
                        serviceCallback.onSetEqInfo2(eq1, eq2, length, arrays);
                    } else {
                        serviceCallback.onGetEqInfo2(eq1, eq2, length, arrays);
                    }
                }
            } else {
                // Unrecognised commands return without clearing the command list, unlike every
                // handled branch.
                Log.i("BluetoothLeService", "unknown command");
                return;
            }
            // Reached only after a recognised command has been handled, whether or not a callback
            // was registered.
            clearCmdList(false);
        } catch (Exception e) {
            clearCmdList(false);
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            logErrorSafely("BluetoothLeService", "read exception: " + errors.toString());
            pw.close();
            // History sync is restarted by switching it off and then on again, in that order.
            if (historySyncRequested) {
                setHistorySync(false);
                setHistorySync(true);
            }
        }
    }

}
