package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import keys.IntentKeys;
import ble.BleConstants;
import ble.BleFlags;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfoItem;

import util.ByteFormat;
import util.ByteUtil2;
import util.CrcUtil;
import util.HttpUtil2;
import util.PrefUtil;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothLeService extends Service{
    /**
     * log 标签
     */
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    private String appId;

    /**
     * sdk config info option.
     */
    private BleClientOption clientOption;

    /**
     * 静默模式
     */
    private boolean silenceMode;

    /**
     * ms 转 s设定值
     */
    private static final int MILLS_PER_SEC = 1000;

    /**
     * cmd length
     */
    private static final int CMD_LENGTH = 20;

    private static final String LOG_FORMAT = "setCharacteristicNotification [%s] enable [%s] result [%s]";

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    private String deviceName;

    private String deviceAddress;

    protected String vendorId;

    protected IServiceCallback serviceCallback;

    private Thread workerThread = null;

    private long lastActionTime = 0;

    private int defaultResult;

    private int authResult;

    /**
     * 手机端手动断开蓝牙连接标志
     */
    private boolean userDisconnected = false;

    private int bytesReceived;

    /**
     * 特征UUID与所属服务的映射
     */
    private HashMap<String,BluetoothGattService> serviceMap;

    private String[] characteristicUuids;

    private String[] backgroundUuids;

    private int callbackDelay;

    private int timeOffset;

    /**
     * 当前的应用模式
     */
    private static int appMode;

    /**
     * 日数据同步结束回调
     */
    private Runnable dayDataRunnable;
    private Runnable pendingRunnable;
    private Handler mainHandler;
    private boolean bondRequested;
    private int authFlag;
    private boolean historySyncRequested;

    /**
     * Data format:
     * Command: 0x33
     * XD:2bytes
     * YD:2bytes
     *
     * @param xd
     * @param yd
     * @return
     */
    private int setBpAdjust(int xd,int yd) {
        if (!isRemoteServiceReady("setBPAdjust0"))
            return defaultResult;
        byte[] cmds = new byte[CMD_LENGTH];
        cmds[0] = (byte)0x33;
        byte[] temp_xd = ByteUtil2.intToBytes(xd);
        cmds[1] = temp_xd[0];
        cmds[2] = temp_xd[1];
        byte[] temp_yd = ByteUtil2.intToBytes(yd);
        cmds[3] = temp_yd[0];
        cmds[4] = temp_yd[1];

        sendPacket(cmds);

        return defaultResult;
    }

    /**
     * 设置app模式
     *
     * @param appMode the app mode
     * @param runnableMode the runnable mode
     */
    private void notifyConnectState(int appMode, boolean runnableMode) {
        this.appMode = appMode;
        try {
            if (serviceCallback == null) {
                return;
            }
            serviceCallback.onConnectStateChanged(appMode);
        } catch (Exception e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        }
    }

    /**
     * 发送同步结束消息.
     * @param values the command script
     * @param bool   whether to post the callback
     */
    private void scheduleDayDataEnd(final String[] values,boolean bool) {
        if (dayDataRunnable != null) {
            mainHandler.removeCallbacks(dayDataRunnable);
        }
        dayDataRunnable = new Runnable() {
            @Override
            public void run() {
                if (serviceCallback != null) {
                    try {
                        int pkg = Integer.parseInt(values[0], 16) - 15;
                        int END = (Integer.parseInt(values[4] + values[3]
                                + values[2] + values[1], 16) - timeOffset
                                / MILLS_PER_SEC);
                        serviceCallback.onGetDataByDayEnd(pkg,END);
                    } catch (RemoteException e) {
                        logWarnSafely(TAG, "exception: " + e.getMessage());
                    }
                }
            }
        };
        if (bool) {
            mainHandler.postDelayed(dayDataRunnable, callbackDelay);
        }
    }

    /**
     * 收集已发现服务的特征, 并检查读写特征是否存在.
     * @param result the discovered services
     * @return true when both the read and the write characteristic were found
     */
    private boolean handleGattServices(List<BluetoothGattService> result) {
        if (result == null)
            return false;
        try {
            characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
            String uuidString = null;
            logInfoSafely(TAG,"gattServices size: " + result.size());
            for (BluetoothGattService gattService : result) {
                List gattCharacteristics = gattService.getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();
                logInfoSafely(TAG,"gattCharacteristics " + gattCharacteristics.size());
                for (final Object obj : gattCharacteristics) {
                    final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;
                    characteristics.add(characteristic);
                    uuidString = characteristic.getUuid().toString();
                    if(uuidString.equalsIgnoreCase(BleFlags.WRITE_UUID)){
                        serviceMap.put(uuidString,gattService);
                    }

                    for (String hmBg:backgroundUuids
                         ) {
                        if(uuidString.equalsIgnoreCase(hmBg)){
                            serviceMap.put(uuidString,gattService);
                            logInfoSafely(TAG,"hmBgs " + uuidString);
                        }
                    }

                }
                characteristicLists.add(characteristics);
            }
            Boolean bGetRead = false;
            Boolean bGetWrite = false;
            Boolean bGetFirmware = false;
            //连接条件只判断读写
            for (ArrayList<BluetoothGattCharacteristic> array : characteristicLists) {
                for (BluetoothGattCharacteristic bs : array) {
                    uuidString = bs.getUuid().toString();
                    logInfoSafely(TAG,String.format("find characteristic [%1$s]", uuidString));
                    if (BleFlags.READ_UUID.equalsIgnoreCase(uuidString)) {
                        bGetRead = true;
                    }
                    if (BleFlags.WRITE_UUID.equalsIgnoreCase(uuidString)) {
                        bGetWrite = true;
                    }
                }
            }
            logWarnSafely(TAG, String.format("displayGattServices: find battery[%1$b], read[%2$b], write[%3$b]",
                    bGetFirmware, bGetRead, bGetWrite));
            if (bGetRead && bGetWrite) {
                resetReconnectState();
                logInfoSafely(TAG, String.format("changed discovery connectState[%d] ",appMode ));
                userDisconnected = false;
                logInfoSafely(TAG,"enter silence mode " + silenceMode + " mUserDisconnected " + userDisconnected);
                return true;
            } else {
                logInfoSafely(TAG, "can not found characteristic, will be reconnect 5 seconds later.");
                reconnectFromDisconnect();
            }
        } catch (Exception e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * set phone call state
     * @param stateUnder byte 1 of the command
     * @param powerWay   byte 2 of the command
     * @param ehh        byte 3 of the command
     * @param delay      byte 4 of the command
     */
    private int sendPhoneCallState2(int stateUnder , int powerWay , int ehh , int delay) {
        if (!isRemoteServiceReady("sendPhoneCallState0"))
            return defaultResult;

        byte[] cmds = new byte[CMD_LENGTH];
        cmds[0] = (byte)0x43;
        cmds[1] = (byte)stateUnder;
        cmds[2] = (byte)powerWay;
        cmds[3] = (byte)ehh;
        cmds[4] = (byte)delay;
        sendPacket(cmds);
        return defaultResult;
    }

    /**
     * sendECards
     * @param info  the <code>ECardInfo<code/> object info
     * @return send success state
     */
    private int setECardInfoCrc2(ECardInfo info) {
        if (!isRemoteServiceReady("setECardInfoCrc0"))
            return defaultResult;
        ArrayList<Integer> eCardItemList = new ArrayList<Integer>();
        List<ECardInfoItem> eCardInfoList = info.getItemsECard();

        int ecardTotalCrc = 0;

        for(int i = 0;i < eCardInfoList.size() && i < 10;i++){
            int lastCrc = -1;
            lastCrc = CrcUtil.calculate(lastCrc,eCardInfoList.get(i).getName());
            ecardTotalCrc += CrcUtil.calculate(lastCrc,eCardInfoList.get(i).getContent());
        }

        sendECardsTotalCrc(eCardInfoList.size() ,ecardTotalCrc);
        setECardItems(eCardInfoList);
        return defaultResult;
    }

    /**
     * sendECards ，caution : n<=10
     * @param items e-card items read from sdk
     */
    private void setECardItems(List<ECardInfoItem> items) {
        logInfoSafely(TAG, "setECardItemCrc size: " + items.size());
        byte[] cmds = null;
        for(int i = 0;i < items.size() && i < 10;i++){
            int lastCrc = -1;
            //获取一条名片的crc计算结果
            lastCrc = CrcUtil.calculate(lastCrc,items.get(i).getName());
            int itemCrcResult = CrcUtil.calculate(lastCrc,items.get(i).getContent());
            logInfoSafely(TAG,"item " + i + " crc: " +
                    Integer.toHexString(itemCrcResult));
            //每条crc占4个字节，加上CMD、类型、序号，故此安排四条一组
            if(i%4 == 0){
                cmds = new byte[20];
                cmds[0] = (byte)0x4c;
                cmds[1] = (byte)0x02;
                cmds[2] = (byte) (i + 1);
                cmds[3] = (byte)0x00;
                for(int j = 4;j < 20;j++){
                    cmds[j] = 0x00;
                }
                logInfoSafely(TAG,"item " + i + " init value");
            }
            byte[] temp = ByteUtil2.hexToBytes(Integer.toHexString(itemCrcResult));
            byte[] sendByte = ByteUtil2.arrangeBytes(temp,temp.length);

            for(int j = 0;j < sendByte.length && j< 4;j++){
                cmds[(i%4)*4 + j + 4] = sendByte[j];
            }
            logInfoSafely(TAG,"item " + i + " hex: " + ByteFormat.toHex(cmds));
            //3的时候发送，或者最后一个的时候发送
            if(i%4 == 3){
                logInfoSafely(TAG,"item " + i + " send hex: " + ByteFormat.toHex(cmds));
                sendPacket(cmds);
            } else if(i == items.size()-1){
                logInfoSafely(TAG, "item " + i + " send hex: " + ByteFormat.toHex(cmds));
                sendPacket(cmds);
            }
        }
    }

    /**
     * 开启特征通知并写入通知描述符
     *
     * @param gatt the characteristic
     * @param enabled the enabled
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic gatt, boolean enabled)
    {
        try {
            if ((bluetoothAdapter == null) || (bluetoothGatt == null)) {
                logErrorSafely(TAG, "BluetoothAdapter not initialized");
                return;
            }
            boolean setResult = bluetoothGatt.setCharacteristicNotification(gatt, enabled);
            logInfoSafely(TAG, String.format(LOG_FORMAT,
                    gatt.getUuid().toString(), String.valueOf(enabled), String.valueOf(setResult)));
            BluetoothGattDescriptor descriptor = gatt.getDescriptor(UUID.fromString(BleFlags.CLIENT_CONFIG_DESCRIPTOR_UUID));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean writeResult = bluetoothGatt.writeDescriptor(descriptor);
                logInfoSafely(TAG, "descriptor result: " + writeResult);
            }
            logInfoSafely(TAG, "descriptor " + descriptor);
        } catch (Exception e) {
            logErrorSafely(TAG, "setCharacteristicNotification exception: " + e.getMessage());
        }
    }

    private int setECardItemContent(ECardInfoItem items,boolean startRsp) {
        if (!isRemoteServiceReady("setECardItemContent0"))
            return defaultResult;
        int row = items.getEcardId() % 16;
        String content = items.getName();
        if (content == null || "".equals(content)) {
            return defaultResult;
        }
        try {
            byte[] bs = content.getBytes(StandardCharsets.UTF_8);
            int seq = (int) (bs.length / 15) + 1;
            int smsCmdSeq = 0;
            while (smsCmdSeq < seq && smsCmdSeq < 4) {
                byte[] smsCmds = new byte[20] ;
                smsCmds[0] = (byte)0x4c;
                smsCmds[1] = (byte)0x04;
                smsCmds[2] = (byte)row;
                smsCmds[3] = (byte)seq;
                smsCmds[4] = (byte)(smsCmdSeq + 1);
                int smsCmdLen = bs.length - smsCmdSeq * 15;
                if (smsCmdLen > 15) {
                    smsCmdLen = 15;
                }
                System.arraycopy(bs, smsCmdSeq * 15,smsCmds, 5, smsCmdLen);
                smsCmdSeq++;
                sendPacket(smsCmds);
            }
        } catch (Exception e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        }
        return defaultResult;
    }

    /**
     * 计算短信回复的crc总和并发送到设备, 最多计算5条
     *
     * @param info  the <code>SmsRspInfo<code/> object info
     * @return send success or not
     */
    private int setSmsRspInfoCrc2(SmsRspInfo info) {
        if (!isRemoteServiceReady("setSmsRspInfoCrc0"))
            return defaultResult;
        ArrayList<Integer> smsItemList = new ArrayList<Integer>();
        List<SmsRspInfoItem> smsRspInfoList = info.getItems();
        int smsTotalCrcEDU = 0;

        for(int i = 0;i < smsRspInfoList.size() && i < 5;i++){
            smsTotalCrcEDU += CrcUtil.calculate(-1,smsRspInfoList.get(i).getContent());
        }

        setSmsRspTotalCrc(smsRspInfoList.size() ,smsTotalCrcEDU);
        sendSmsRspItemCrc(smsRspInfoList);
        return defaultResult;
    }

    /**
     * Sets uuids.
     *
     * @param hmCs the hm cs
     * @param hmBg the hm bg
     * @param hmBb the hm bb
     * @return the int
     */
    private int setUuids(String[] hmCs,String[] hmBg,boolean hmBb) {
        logInfoSafely(TAG, "setUuid0 " + hmBb);
        characteristicUuids = hmCs;
        backgroundUuids = hmBg;
        bondRequested = hmBb;
        return authResult;
    }

    /**
     * Adds the cmd list.
     *
     * @param cmds the cmds
     */
    private boolean writeBleCmd(byte[] cmds, boolean hmAdd) {
        String hmCur = Integer.toHexString(cmds[0] & 0xff);
        if (!shouldKillProcess()) {
            logErrorSafely(TAG, "writeBleCmd : connect state is false, drop cmd "
                    + ByteFormat.toHex(cmds));
            return false;
        }
        String[] hmArr = new String[]{"c6"};
        if (silenceMode && hmCur.equalsIgnoreCase(hmArr[0])) {
            logInfoSafely(TAG, "writeBleCmd : silence mode, not allow cmd "
                    + ByteFormat.toHex(cmds));
            return false;
        }
        hmArr = new String[]{"a1","f1","f2","f3",
                "f4","f5","f6","f7","f8","f9","fb",
                "fc","fd","fe","ff"};
        if (historySyncRequested) {
            for (String hmB :hmArr
                    ) {
                if (hmCur.equalsIgnoreCase(hmB)) {
                    logInfoSafely(TAG, "writeBleCmd : sync history mode, not allow cmd "
                            + ByteFormat.toHex(cmds));
                    return false;
                }
            }
        }
        if (hmCur.equalsIgnoreCase("49")) {
            Iterator<byte[]> it = cmdList.iterator();
            while (it.hasNext()) {
                byte[] temp = it.next();
                String slaveData = Integer.toHexString(temp[0] & 0xff);
                if (slaveData.equalsIgnoreCase("49")) {
                    it.remove();
                    logInfoSafely(TAG, "writeBleCmd remove pre cmd : "
                            + ByteFormat.toHex(temp));
                }
            }
        }
        logInfoSafely(TAG, "writeBleCmd add " + ByteFormat.toHex(cmds));
        if (hmAdd) {
            cmdList.add(0, cmds);
        } else {
            cmdList.add(cmds);
        }
        return true;
    }

    /**
     * Broadcast action.
     *
     * @param action the action
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Broadcast update.
     *
     * @param action         the action
     * @param characteristic the characteristic
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        try {
            final Intent intent = new Intent(action);
            // This is special handling for the Heart Rate Measurement profile.
            if (UUID.fromString(BleFlags.HEART_RATE_UUID).equals(characteristic.getUuid())) {
                int flag = characteristic.getProperties();
                int format = -1;
                if ((flag & 0x01) != 0) {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                    logDebugSafely(TAG, "Heart rate format UINT16.");
                } else {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                    logDebugSafely(TAG, "Heart rate format UINT8.");
                }
                final Integer value = characteristic.getIntValue(format, 1);
                logDebugSafely(TAG, String.format("Received heart rate: %d", value));
                intent.putExtra(IntentKeys.EXTRA_DATA, String.valueOf(value.intValue()));
            } else {
                // For all other profiles, writes the data formatted in HEX.
                final byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
                        stringBuilder.append(String.format("%02X ", byteChar));
                    }
                    intent.putExtra(IntentKeys.EXTRA_DATA, new String(stringBuilder.toString()));
                }
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            logWarnSafely(TAG, "broadcastUpdate exception: " + e.getMessage());
        }
    }

    /**
     * 认证设备.
     * @param name       device name
     * @param address    device address
     */
    private void authDevice(final String name, final String address) {
        int authFlag = (int) PrefUtil.get("DEVICE_AUTH_FLAG" + address, 0);

        long l = (long) PrefUtil.get("DEVICE_AUTH_EXPIRE" + address, 0L);
        l = l + 24 * 60 * 60 * 1000;
        logWarnSafely(TAG, address + " auth_flag " + authFlag + ", compare "
                + System.currentTimeMillis() + ", expire time : " + l);
        if (authFlag == 0 && System.currentTimeMillis() < l) {
            logWarnSafely(TAG, address + " cancel auth device request while before expire time : " + l);
            try {
                if (serviceCallback != null) {
                    serviceCallback.onAuthDeviceResult(authResult);
                }
            } catch (Exception e) {
                logWarnSafely(TAG, "authDevice exception: " + e.getMessage());
            }
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("action_cmd", "gear_auth");
            json.put("seq_id", String.valueOf(System.currentTimeMillis()));
            json.put("version", ByteFormat.getVersion());

            JSONObject body = new JSONObject();
            body.put("tid", "");
            body.put("mac_id", address);
            body.put("device_name", Uri.encode(name));
            body.put("vid", vendorId);
            body.put("phone_id", ByteFormat.getPhoneId(this));
            body.put("phone_name", ByteFormat.getPhoneName());
            body.put("phone_os", ByteFormat.getPhoneOs(this));
            json.put("body", body);
        } catch (Exception e) {
            logWarnSafely(TAG, "authDevice exception: " + e.getMessage());
        }
        final String hmUrl = "http://api.vendor.example:8081/gear-center";
        logWarnSafely(TAG, "gear_auth url " + hmUrl);
        logWarnSafely(TAG, "gear_auth req " + json.toString());

        HttpUtil2.post(hmUrl, json, new HttpUtil2.HttpCallback() {
            @Override
            public void onResponse(int code, String response) {
                logWarnSafely(TAG, "gear_auth " + code + " " + response);
                try {
                    if (code != 200) {
                        if (serviceCallback != null) {
                            serviceCallback.onAuthDeviceResult(code);
                        }
                        return;
                    }
                    JSONObject json = new JSONObject(response);
                    parseAuthResponse(json, address);

                    if (serviceCallback != null) {
                        serviceCallback.onAuthDeviceResult(authResult);
                    }
                } catch (Exception e) {
                    logWarnSafely(TAG, "authDevice exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 解析设备认证结果并保存认证标志或过期时间
     * @param json    服务器返回的结果
     * @param address 设备地址
     */
    private void parseAuthResponse(JSONObject json, String address) {
        try {
            JSONObject body = json.getJSONObject("body");
            if (body.has("auth_flag")) {
                authFlag = (int) json.getJSONObject("body").get("auth_flag");
                logWarnSafely(TAG, address + " auth_flag : " + authFlag);
                PrefUtil.put("DEVICE_AUTH_FLAG" + address, authFlag);
                if (authFlag != 0) {
                    closeGatt();
                } else {
                    long l = System.currentTimeMillis();
                    PrefUtil.put("DEVICE_AUTH_EXPIRE" + address, l);
                    logWarnSafely(TAG, address + " set expire time : " + l);
                }
            } else {
                long l = System.currentTimeMillis();
                PrefUtil.put("DEVICE_AUTH_EXPIRE" + address, l);
                logWarnSafely(TAG, address + " set expire time without auth_flag : " + l);
            }
        } catch (NumberFormatException e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        } catch (JSONException e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        }
    }

    private String lastCommand;
    private int expectedSequence;
    private ArrayList<BleConstants> commandQueue;


    private final List<byte[]> cmdList;

    /**
     * 把消息分包发送到设备
     *
     * @param seq        消息标识，与上一条相同时不再发送
     * @param type       消息类型
     * @param msgTitle   Title
     * @param content    Content
     */
    private boolean handleNotification(String seq, int type, String msgTitle, String content) {
        if (seq != null && !seq.isEmpty() && lastCommand.equals(seq)) {
            //相同消息标识已存在
            logErrorSafely(TAG, "same nl_id , id:" + lastCommand +
                    " , nl_id ：" + seq + ",type:" + type + ",title:" + msgTitle + " , content :" + content);
            return false;
        } else {
            logErrorSafely(TAG, "not same nl_id , id:" + lastCommand +
                    " , nl_id ：" + seq + ",type:" + type + ",title:" + msgTitle + " , content :" + content);
            lastCommand = seq;
        }
        int nlen = content.getBytes().length;
        //计算packet的个数
        expectedSequence = 2;
        if (nlen % 17 == 0) {
            //如果len = 0,通知为提醒包
            if (nlen == 0) {
                expectedSequence = 3;
            } else if (nlen / 17 <= 4) {
                expectedSequence += nlen / 17;
            } else {
                expectedSequence += nlen / 17;
            }

        } else {
            if (nlen / 17 + 1 <= 4) {
                expectedSequence += (nlen / 17 + 1);
            } else {
                expectedSequence += (nlen / 17 + 1);
            }
        }
        String eachWidth = nextSequenceNumber();
        BleConstants bleConstants;
        bleConstants = new BleConstants(eachWidth, type, 0,
                msgTitle, msgTitle, content);
        commandQueue.add(bleConstants);
        byte[] bytes = content.getBytes();
        for (int i = 1; i <= expectedSequence; i++) {
            Log.i(TAG, "i： " + i);
            byte[] cmds = new byte[20];
            cmds[0] = (byte) 0x12;
            cmds[1] = (byte) expectedSequence;
            cmds[2] = (byte) i;

            if (i == 1) {
                cmds[3] = 0x00;
                cmds[4] = (byte) type;
                byte[] s = eachWidth.getBytes();
                System.arraycopy(s, 0, cmds, 5, s.length);

            } else if (i == 2) {
                byte[] tilte = msgTitle.getBytes();
                System.arraycopy(tilte, 0, cmds, 3, Math.min(tilte.length, 17));
            } else {
                if (nlen > 0) {
                    int e = (i - 3) * 17 + 17;
                    int dec = (nlen - (i - 3) * 17);
                    int len = (((dec > 17)) ? e : (i - 3) * 17 + dec);
                    byte[] contents = Arrays.copyOfRange(bytes, (i - 3) * 17, len);
                    System.arraycopy(contents, 0, cmds, 3, contents.length);
                }
            }
            Log.i(TAG, "发送内容： " + ByteFormat.toHex(cmds));
            sendPacket(cmds);
        }
        return true;
    }

    public static byte[] extractPayload(String vendorId, byte[] data) {
        byte[] payload = new byte[9];
        int i = 0;
        while (i < data.length && data[i] != 0) {
            int fieldLength = data[i] & 0xFF;
            if (i + 1 >= data.length) {
                break;
            }
            if ((data[i + 1] & 0xFF) == 0xFF) {
                // manufacturer specific data
                if (i + 3 < data.length && data[i + 2] == 'J' && data[i + 3] == 'Y'
                        && i + 10 + payload.length <= data.length) {
                    // copy only payload material
                    System.arraycopy(data, i + 10, payload, 0, 9);
                }
                break;
            } else {
                i = i + (fieldLength - 1) + 2;
            }
        }
        return payload;
    }

}
