package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import a.IntentKeys;
import b.BleFlags;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import d.ByteFormat;
import d.ByteUtil2;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

public class BluetoothLeService extends Service {
    private String deviceName;
    private String deviceAddress;

    private BluetoothGatt bluetoothGatt = null;
    private boolean connected = false;
    private int defaultResult;
    private HashMap<String, BluetoothGattService> serviceMap;

    /**
     * 操作步骤：
     * 1.检查服务是否可用
     * 2.写入命令
     * @param req_mode 设备模式 1~4
     */
    protected int setDeviceMode2(int req_mode) {
        String tag = "setDeviceMode2";

        if(!isRemoteServiceReady(tag)){
            return defaultResult;
        }
        byte [] result = new byte[20];
        result[0] = 14;
        // Any mode other than 1 to 4 still sends command 14, with bytes 1 to 8 left at zero.
        if(req_mode==1){
            result[1] = 0x12;
            result[2] = 0x34;
            result[3] = 0x56;
            result[4] = 0x78;
            result[5] = (byte)(0xfe);
            result[6] = (byte)(0xdc);
            result[7] = (byte)(0xBA);
            result[8] = (byte)(0x98);
        }else if(req_mode==2){
            result[1] = (byte)(0xfe);
            result[2] = (byte)(0xdc);
            result[3] = (byte)(0xBA);
            result[4] = (byte)(0x98);
            result[5] = 0x76;
            result[6] = 0x54;
            result[7] = 0x32;
            result[8] = 0x10;
        }else if(req_mode==3){
            result[1] = 0x12;
            result[2] = 0x34;
            result[3] = 0x56;
            result[4] = 0x78;
            result[5] = (byte)(0x9a);
            result[6] = (byte)(0xbc);
            result[7] = (byte)(0xde);
            result[8] = (byte)(0xf0);
        }else if(req_mode==4){
            result[1] = 0x12;
            result[2] = 0x34;
            result[3] = 0x12;
            result[4] = 0x34;
            result[5] = 0x12;
            result[6] = 0x34;
            result[7] = 0x12;
            result[8] = 0x34;
        }

        sendPacket(result);
        // The result of the write is not reported. The caller always gets defaultResult.
        return defaultResult;
    }
    private boolean sendPacket(byte[] data){
        return this.writeBleCmd(data, false);
    }
    // 写入 GAP 设备名特征值
    private boolean writeData(byte [] data){
        boolean result;
        // Command readiness is cleared for the duration of the write. It is set back on every path
        // that completes normally, including a caught exception.
        setCommandReady(false);
        try {
            boolean written = false;
            if (this.bluetoothGatt == null) {
                this.logWarnSafely("BluetoothLeService", "mBluetoothGatt null");
                result = false;
            } else {
                // The service map is keyed by the same string that is used as the characteristic
                // UUID.
                BluetoothGattService gapService = (BluetoothGattService)this.serviceMap.get(BleFlags.GAP_DEVICE_NAME);
                if (gapService == null) {
                    this.logWarnSafely("BluetoothLeService", "gap_service null");
                    result = false;
                } else {
                    BluetoothGattCharacteristic dev_name = gapService.getCharacteristic(UUID.fromString(BleFlags.GAP_DEVICE_NAME));
                    if (dev_name == null) {
                        this.logWarnSafely("BluetoothLeService", "dev_name null");
                        result = false;
                    } else {
                        dev_name.setValue(data);
                        written = this.bluetoothGatt.writeCharacteristic(dev_name);
                        result = written;
                    }
                }
            }
        } catch (Exception e) {
            this.logWarnSafely("BluetoothLeService", "writeCharacteristic exception: " + e.getMessage());
            result = false;
        }
        setCommandReady(true);
        return result;
    }

    /**
     * 设置心率检测模式
     * @param continuous true:连续检测;false代表定时检测
     * @param duration continuous为true，代表连续检测总共持续的分钟数
     * @param interval 写入第6个字节的检测参数
     * @return 默认结果
     */
    private int setHeartRateMode2(boolean continuous, int duration, int interval) {
        if(!isRemoteServiceReady("setHeartRateMode2")){
            return defaultResult;
        }
        byte[] data = new byte[20];
        if(continuous) {
            data[0] = 20;
            byte[] durationBytes = ByteUtil2.toBytes(duration);
            data[1] = durationBytes[0];
            data[2] = durationBytes[1];
            data[3] = durationBytes[2];
            data[4] = durationBytes[3];
        } else {
            data[0] = 21;
        }

        // Only the low 8 bits of interval are kept.
        data[5] = (byte)interval;
        this.writeBleCmd(data, true);
        return defaultResult;
    }

    private byte[] addChecksum(byte[] data, int length) {
        byte sum = 0;

        // Adds bytes 0 to length-2 modulo 256 and stores the sum in the last byte. For example,
        // {0x10, 0x20, ?} with length 3 gives 0x30. Requires length >= 1 and data.length >=
        // length.
        for(int i = 0; i < length - 1; ++i) {
            sum = (byte)(sum + data[i]);
        }

        data[length - 1] = sum;
        return data;
    }

    /**
     * 设置闹钟时间信息
     * 第1个包为指令0x0d（闹钟时间及重复设置）；
     * 之后发送闹钟名字，每包18个字节，指令0x1c，名字最多54个字节（3个包）
     *
     * @param alarm 闹钟对象
     * @return 默认结果
     */

    private int setNormalAlarm(AlarmInfoItem alarm) {
        String tag = "setNormalAlarm0";
        if(!isRemoteServiceReady(tag)){
            return defaultResult;
        }
        alarm.getAlarm_id();
        byte[] result = new byte[20];
        result[0] = 13;
        result[1] = (byte) alarm.getAlarm_id();
        result[2] = (byte)alarm.getEnableType();
        result[3] = (byte)alarm.getHour();
        result[4] = (byte)alarm.getMinute();
        result[5] = (byte)alarm.getEnableSunday();
        result[6] = (byte)alarm.getEnableMonday();
        result[7] = (byte)alarm.getEnableTuesday();
        result[8] = (byte)alarm.getEnableWednesday();
        result[9] = (byte)alarm.getEnableThursday();
        result[10] = (byte)alarm.getEnableFriday();
        result[11] = (byte)alarm.getEnableSaturday();
        if(alarm.isSingle()){
            result[12] = 0x01;
        }else {
            result[12] = 0x00;
        }
        Log.i("BluetoothLeService", tag + "： " + ByteFormat.toHex(result));

        sendPacket(result);

        try {
            String content = alarm.getContent();
            byte[] byteArray_content = content.getBytes(StandardCharsets.UTF_8);
            // Only the first 54 bytes of the UTF-8 name are sent, so nPiece is at most 3. A
            // 40-byte name gives 3 pieces carrying 18, 18 and 4 bytes. An empty name gives nPiece
            // 0, so only the 0x0d packet goes out.
            int max_length = 54;
            if(byteArray_content.length <= max_length){
                max_length = byteArray_content.length;
            }
            int leftPiece = 0;
            if ((max_length % 18) != 0) {
                leftPiece = 1;//包的最后一个分包数量为1
            }
            Log.i("BluetoothLeService", tag + " leftPiece： " + leftPiece);

            int nPiece = max_length/18 + leftPiece;//总包数
            Log.i("BluetoothLeService",tag+" maxLength： "+max_length);
            int length = 18;
            Log.i("BluetoothLeService", tag + " length： " + length);
            Log.i("BluetoothLeService", tag + " nPiece： " + nPiece);
            for (int i = 0; i < nPiece; i++) {//nPiece标识多少个分包
                int length2;
                int content_end_flag = (i >= (nPiece - 1)) ? 1 : 0;
                if (content_end_flag == 1) {
                    // For the last piece this is whatever is left after the full pieces. If the
                    // name is longer than 54 bytes, Math.min below caps it at 18, which drops the
                    // rest.
                    length2 = byteArray_content.length - (length * (nPiece - 1));
                } else {
                    length2 = byteArray_content.length - (length * i);
                }
                length2 = Math.min(length2, length);
                int content_id = i;
                byte[] result1 = new byte[20];
                result1[0] = 28;
                // The header byte packs the last-piece flag into bit 7, the piece index into bits
                // 4 to 6 and the alarm id into the low bits. For example, the last of 3 pieces for
                // alarm 2 gives 0x80 | 0x20 | 0x02 = 0xA2.
                result1[1] = (byte) (int) ((content_end_flag << 7) | (content_id << 4) | alarm.getAlarm_id());
                Log.i("BluetoothLeService", tag + " content_end_flag： " + content_end_flag);
                Log.i("BluetoothLeService", tag + " content_id： " + content_id);
                Log.i("BluetoothLeService", tag + " alarm id： " + alarm.getAlarm_id());
                // The name bytes start at offset 2, after the command byte and the header byte.
                // Bytes 2 + length2 to 19 stay zero.
                System.arraycopy((Object) byteArray_content, (int) (length * i), (Object) result1, (int) 2, (int) length2);

                Log.i("BluetoothLeService", tag + "： " + ByteFormat.toHex(result1));
                this.sendPacket(result1);//发送分包
            }
        } catch (Exception e) {
            logWarnSafely("BluetoothLeService", "exception: " + e.getMessage());
        }
        return defaultResult;
    }
    private int setIdleTime3(boolean enabled) {
        int result = defaultResult;
        String tag = "setIdleTime";
        if(!isRemoteServiceReady(tag)){
            return result;
        }

        byte[] data = new byte[20];
        data[0] = 62;
        data[1] = (byte)(enabled?1:0);
        this.writeBleCmd(data, true);
        return result;
    }

    public void logInfo(String tag, String logStr) {
        Log.i(tag, logStr);
        // Entries are appended to the log file only while connected. Logcat output is
        // unconditional.
        if (this.connected) {
            ByteFormat.appendLog(this, "[info]" + tag + ":" + logStr, IntentKeys.LOG_FILE_NAME, IntentKeys.APP_FOLDER);
        }

    }


    private int getEcgData(int timestamp) {
        String tag = "getEcgData0";
        if(!isRemoteServiceReady(tag)){
            return defaultResult;
        }

        TimeZone tz = TimeZone.getDefault();
        // 转换为本地时区时间
        timestamp += tz.getRawOffset()/1000;

        byte[] data = new byte[20];
        data[0] = 44;
        // The timestamp is stored little-endian in bytes 1 to 4. For example, 0x01020304 gives
        // data[1]=0x04, data[2]=0x03, data[3]=0x02 and data[4]=0x01.
        data[4] = (byte)((timestamp & 0xFF000000) >> 24);
        data[3] = (byte)((timestamp & 0xFF0000) >> 16);
        data[2] = (byte)((timestamp & '\uff00') >> 8);
        data[1] = (byte)(timestamp & 255);

        sendPacket(data);
        return defaultResult;
    }

    //提醒文字
    private int setReminderText2(int content_id, String text) {
        String tag = "setReminderText0";
        if(!isRemoteServiceReady(tag)){
            return defaultResult;
        }

        byte[] result = new byte[20];
        result[0] = 50;
        result[1] = (byte) content_id;
        // getBytes() uses the platform default charset. At most 18 bytes are copied, so the packet
        // stays 20 bytes with the command byte and content_id in front.
        byte[] byteArray = text.getBytes();
        int k = 0;
        while (k < byteArray.length && k < 18) {
            result[k + 2] = byteArray[k];
            k++;
        }
        sendPacket(result);
        return defaultResult;
    }


}
