/*
 * Runs over-the-air firmware updates for a BLE device on behalf of a BluetoothLeService, and
 * reports each step to that service's serviceCallback as onGetOtaInfo or onGetOtaUpdate(stage,
 * progress) calls. checkOtaInfo loads the update description from a cached preference or from a
 * configured URL. checkUpdateInfo then filters it by MAC list and firmware version, and
 * downloadFirmware fetches the image and checks its MD5. startOta builds a BleOtaProcessor and,
 * after a delay, starts it together with a progress task. startUpdate later feeds it the firmware
 * bytes. The shared fields firmwarePath, device, updateMode and otaTask carry state between these
 * steps. The class also turns a bitmap into a watch binary file through a native routine.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import common.IntentKeys;

import ota.GattHelper;
import ota.OtaProcessor;
import ota.OtaProgressTask;
import ota.FileUtil;
import ota.OtaIntent;
import ota.BleOtaProcessor;

import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;

import util.ByteFormat;
import util.ConfigReader;
import util.HttpUtil2;
import util.PrefUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTA 升级处理
 */
public class Ota {

    /**
     * Stage codes passed as the first argument of serviceCallback.onGetOtaUpdate, each paired with
     * one of the progress values below.
     */
    public static int STAGE_DOWNLOAD = 1;
    public static int STAGE_UPDATE = 3;
    public static int STAGE_TRANSFER = 4;
    public static int STAGE_VERIFY = 5;

    /**
     * Progress values sent with a stage; PROGRESS_ERROR lies above the 0–100 percent range, so a
     * listener can tell a failure from a percentage.
     */
    public static int PROGRESS_START = 0;
    public static int PROGRESS_HALF = 50;
    public static int PROGRESS_DONE = 100;
    public static int PROGRESS_ERROR = 101;


    /**
     * Values held in updateMode; startOta checks only for MODE_BATCH, and onOtaSuccess calls
     * notifySuccess only for MODE_SINGLE.
     */
    public static int MODE_SINGLE = 1;
    public static int MODE_BATCH = 3;

    private String tag = this.getClass().getSimpleName();


    /**
     * The task that process the OTA transfer
     */
    private OtaProcessor otaTask = null;

    /**
     * OTA 固件文件的路径
     */
    private String firmwarePath = "";

    /**
     * 升级模式： 1 单台 3 批量
     */
    private int updateMode = MODE_SINGLE;

    /**
     * Whether the OTA notification shall be sent
     */
    protected boolean notifyEnabled = false;

    /**
     * Specify whether to skip the bluetooth mac checking, when get OTA information
     */
    protected boolean skipMacFilter = false;

    /**
     * The current connected LE device
     */
    protected BluetoothDevice device = null;

    /**
     * Host service; its serviceCallback receives every status report, and its application context
     * supplies the storage directories and config reader.
     */
    private BluetoothLeService service = null;

    public Ota(BluetoothLeService service) {
        this.service = service;
    }



    /**
     * start the OTA process
     */
    public void startOtaService() {
        // Runs from startOta's delayed runnable, right after otaTask.start(), so otaTask and
        // device are already set.
        try {
            logWarning(tag, "startOtaService");

            // The background task reports the GATT connection as progress, and the handler
            // publishes it through GattHelper.
            new OtaProgressTask(service,device,otaTask) {
                @Override
                protected void onProgressUpdate(BluetoothGatt... values) {
                    GattHelper.setGatt(values[0]);
                }
            }.execute();

            //Write back to the OTA status
            service.serviceCallback.onGetOtaUpdate(STAGE_TRANSFER, PROGRESS_START);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start updating method
     */
    public void startUpdate() {
        // otaTask is only created in startOta, so that must run first; otherwise the setters below
        // hit a null reference.
        try {
            logDebug(tag, "startUpdate");

            service.serviceCallback.onGetOtaUpdate(STAGE_UPDATE, PROGRESS_DONE);

            // The whole image is read into memory from firmwarePath. An IOException here skips the
            // parameters and the step intent, so no transfer begins.
            otaTask.setFirmware(FileUtil.readBytes(firmwarePath));

            otaTask.setWindowSize(3);
            otaTask.setPacketSize(240);
            otaTask.setRetryCount(3);
            otaTask.setTimeout(5);
            otaTask.setInterval(6);
            otaTask.setOffset(0);

            // The step intent carries "step" = 1 and is handed to the processor through
            // sendIntent.
            Intent intent = new Intent();
            intent.setAction(OtaIntent.ACTION_STEP);
            intent.putExtra("step", 1);
            otaTask.sendIntent(intent);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Saved by checkOtaInfo so the download callback can stamp "OTA_TIME" + deviceId after a
     * verified download.
     */
    private String deviceId = "";
    /**
     * 检查 OTA固件的信息
     *
     * @param address 设备地址（十六进制字符串）
     * @param deviceId 设备的ID
     * @param versionCode 当前固件版本的最后三位
     */
    protected void checkOtaInfo(final String address, final String deviceId, final int versionCode) {
        this.deviceId = deviceId;

        // One firmware file per device ID inside the app's external files dir; download, MD5 check
        // and startUpdate all use this same path.
        firmwarePath = service.getApplicationContext().getExternalFilesDir(IntentKeys.OTA_DIR_TYPE).getPath() + "/" + deviceId + IntentKeys.OTA_FILE_SUFFIX;
        final String key = "OTA_JSON" + deviceId;
        // The "{}" default means nothing is cached for this device, and in that case the freshness
        // check below is skipped.
        String value = (String) PrefUtil.get(key, "{}");
        logInfo(tag, key + " " + value);

        try {
            if (!value.equalsIgnoreCase("{}")) {
                JSONObject o = new JSONObject(value);
                // OTA_TIME is written only after a verified download. The 0 default makes the
                // elapsed time huge, so the cache counts as stale and a fetch follows.
                long time = (long) PrefUtil.get("OTA_TIME" + deviceId, 0L);
                long expire = o.getJSONObject("updateInfo").getLong("expire");
                logInfo(tag, "time " + time + " expire " + expire);

                // expire is in hours, so expire = 24 gives 24 × 3600 × 1000 = 86,400,000 ms;
                // inside that window the cached JSON is used without a network request. A
                // JSONException, such as a missing updateInfo, falls through to the fetch below.
                if (System.currentTimeMillis() - time < expire * 3600 * 1000L) {
                    checkUpdateInfo(o, address, versionCode);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any default language containing "zh" picks the Chinese info; every other language gets
        // "en".
        String lang = Locale.getDefault().getLanguage().contains("zh") ? "zh" : "en";

        // ota_url from JySDK.xml is a format string; its two placeholders take the language first
        // and the device ID second.
        final String url = String.format(new ConfigReader(service).read("JySDK.xml").get("ota_url"), lang, deviceId);
        logWarning(tag, "compareOta url " + url);

        //从网络上获取json
        HttpUtil2.get(url, new HttpUtil2.HttpCallback() {
            @Override
            public void onResponse(int statusCode, String result) {
                try {
                    logWarning(tag, "compareOta " + statusCode + " " + result);

                    // On HTTP 200 the JSON is cached under the device key. Download starts before
                    // the version check, and since the download is asynchronous, checkUpdateInfo
                    // usually runs while the firmware is still being fetched.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        JSONObject o = new JSONObject(result);

                        PrefUtil.put(key, o.toString());

                        // Check whether there is new firmware version
                        // First download the firmware
                        downloadFirmware(o,true);

                        checkUpdateInfo(o, address, versionCode);
                    }
                    else {
                        // Any non-200 status reports "no update" with an empty JSON object.
                        if(service != null && service.serviceCallback != null)
                            service.serviceCallback.onGetOtaInfo(false, new JSONObject().toString(), firmwarePath);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    public void logInfo(String tag,String str){
        Log.i(tag, str);
    }

    public void logWarning(String tag,String str){
        Log.w(tag, str);
    }


    /**
     * Decides whether this device should update and reports it as onGetOtaInfo(hasUpdate,
     * updateInfo JSON, firmwarePath); JSON and remote errors are only printed.
     */
    private void checkUpdateInfo(JSONObject o, String address, int versionCode) {
        try {
            JSONObject o2 = o.getJSONObject("updateInfo");

            boolean match = false;
            String updateMode = o2.getString("updateMode");

            //判断是否是个别升级
            if (!skipMacFilter && updateMode.equals("individual")) {
                // address must be a plain hex string without separators, for example
                // "A1B2C3D4E5F6", so it can be compared numerically with range bounds.
                long lAddr = Long.parseLong(address, 16);
                logInfo(tag, "lAddr " + lAddr);

                JSONArray oo = o2.getJSONArray("macList");
                for (int i = 0; i < oo.length(); i++) {
                    String str = oo.getString(i);
                    // An entry is either an inclusive hex range "start-end" or one address
                    // compared case-insensitively; e.g. "A0B0C0000000-A0B0C0FFFFFF" matches
                    // A0B0C0123456 because start ≤ lAddr ≤ end.
                    if (str.contains("-")) {
                        String[] macs = str.split("-");
                        String macStart = macs[0];
                        String macEnd = macs[1];
                        long lStart = Long.parseLong(macStart, 16);
                        long lEnd = Long.parseLong(macEnd, 16);
                        logInfo(tag, "lStart " + lStart + " lEnd " + lEnd);
                        if (lStart <= lAddr && lAddr <= lEnd) {
                            match = true;
                        }
                    }
                    else if (str.equalsIgnoreCase(address)) {
                        match = true;
                    }
                }

                // With no match in individual mode the device is told there is no update, and the
                // version check is skipped.
                if (!match) {
                    if(service != null && service.serviceCallback != null) {
                        service.serviceCallback.onGetOtaInfo(false, o2.toString(), firmwarePath);
                        return;
                    }
                }
            }

            // Only a 12-character versionCode counts: "100200300123" gives substring(9,12) =
            // "123", so 123. Any other length leaves 0, which is never greater than a non-negative
            // current version, so "no update" is reported.
            String versionCodes = o2.getString("versionCode");
            int versionFw = 0;
            if (versionCodes.length() == 12) {
                versionFw = Integer.parseInt(versionCodes.substring(9,12));
            }
            logInfo(tag, "versionFw " + versionFw);

            if(service != null && service.serviceCallback != null) {
                // The offered version must be strictly greater than the device's; an equal version
                // reports false.
                if(versionFw > versionCode){
                    service.serviceCallback.onGetOtaInfo(true, o2.toString(),firmwarePath);

                    //It will get the OTA information
                    //And the firmware will be downloaded automatically
                    if (notifyEnabled) {
                        downloadFirmware(o,false);
                    }
                }
                else{
                    //should sent the flag false
                    service.serviceCallback.onGetOtaInfo(false, o2.toString(),firmwarePath);
                }
            }
            else{
                logInfo(tag, "service or callback is null.");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }



    /**
     * Guards against overlapping firmware fetches; it is set just before the request and cleared
     * as soon as the response arrives.
     */
    private boolean downloading = false;
    private Handler handler = new Handler();

    /**
     * 下载Firmware文件
     */
    private void downloadFirmware(JSONObject response, boolean checkUpdate) {
        try {
            JSONObject o2 = response.getJSONObject("updateInfo");
            final String fwUrl = o2.getString("fwUrl");
            final String md5 = o2.getString("md5");

            if (notifyEnabled) {
                service.serviceCallback.onGetOtaUpdate(STAGE_DOWNLOAD, PROGRESS_START);
            }

            //正在下载中，发送一个50%的给手机APP
            if (downloading) {
                // A request made while a download is running only reports half progress and
                // returns, without starting a second fetch.
                if (notifyEnabled)
                    service.serviceCallback.onGetOtaUpdate(STAGE_DOWNLOAD, PROGRESS_HALF);
                return;
            }

            File file = new File(firmwarePath);
            // With checkUpdate false and the file already present, the network is skipped: the
            // stored file's MD5 is checked, and OTA starts straight from it. A mismatch only
            // reports an error and does not download again.
            if (!checkUpdate && file.exists() && file.isFile()) {

                if (!ByteFormat.md5(file).equalsIgnoreCase(md5)) {
                    if (notifyEnabled)
                        service.serviceCallback.onGetOtaUpdate(STAGE_DOWNLOAD, PROGRESS_ERROR);
                    return;
                }

                if (notifyEnabled) {
                    logDebug(tag, "getOtaFile call startOta");
                    // Uses the current updateMode and device, so setDevice must have been called
                    // beforehand for the transfer to target a device.
                    startOta(updateMode, firmwarePath, device);
                    service.serviceCallback.onGetOtaUpdate(STAGE_DOWNLOAD, PROGRESS_DONE);
                }
                return;
            }

            //download the firmware from network
            //when it finished,it will start the ota service
            downloading = true;
            // Asynchronous download; a verified file is what eventually leads to startOta when
            // notifications are enabled.
            HttpUtil2.get(fwUrl, new HttpUtil2.BytesCallback() {
                @Override
                public void onResponse(int statusCode, byte[] result) {
                    try {
                        // Cleared before any status check, so a failed or rejected download does
                        // not block later attempts.
                        downloading = false;
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            logInfo(tag, "fwUrl onResponse " + result.length);
                            ByteFormat.writeFile(firmwarePath, result);
                            logInfo(tag, "fwUrl write " + firmwarePath);

                            // MD5 is checked after the bytes are written, so a mismatched file
                            // stays on disk and a later local check finds the same error.
                            if (!ByteFormat.md5(new File(firmwarePath)).equalsIgnoreCase(md5)) {
                                if (notifyEnabled)
                                    service.serviceCallback.onGetOtaUpdate(STAGE_DOWNLOAD, PROGRESS_ERROR);
                                return;
                            }

                            if (notifyEnabled) {
                                service.serviceCallback.onGetOtaUpdate(STAGE_DOWNLOAD, PROGRESS_DONE);
                            }
                            // Stamped only for a verified download; this starts the expire window
                            // that checkOtaInfo measures.
                            PrefUtil.put("OTA_TIME" + deviceId, System.currentTimeMillis());

                            if (notifyEnabled) {
                                logInfo(tag, "download fwUrl startOta ");
                                startOta(updateMode, firmwarePath, device);
                            }
                        }
                        else {
                            // Non-200 responses report an error even when notifyEnabled is false,
                            // unlike the other download reports.
                            service.serviceCallback.onGetOtaUpdate(STAGE_DOWNLOAD, PROGRESS_ERROR);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            });
            logInfo(tag, "fwUrl " + fwUrl);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Set the file path and begin transfer
     *
     * @param firmwarePath
     */
    protected void startOta(int updateMode, String firmwarePath, BluetoothDevice device) {
        // Stores the mode, path and device that onOtaSuccess and startUpdate use later.
        logWarning(tag, "startOta");
        this.updateMode = updateMode;
        this.firmwarePath = firmwarePath;
        this.device = device;

        // A new processor replaces any earlier one on each call, and it is reset and initialised
        // before the device is assigned.
        otaTask = new BleOtaProcessor(service);
        otaTask.reset();

        otaTask.init();
        otaTask.setDevice(device);

        //设置状态为正在升级
        if (updateMode == MODE_BATCH)
            service.setDeviceDialState2(2);
        else
            service.setDeviceDialState2(1);

        // Waits 3000 ms on the main looper before starting the processor and the progress task;
        // startUpdate is not called from here.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                otaTask.start();
                startOtaService();
            }
        },3000);

    }

    /**
     * Ends a finished update: notifies success in single mode, clears device so setDevice is
     * needed before another run, and stops and resets the processor.
     */
    public void onOtaSuccess() {
        logDebug(tag, "onOtaSuccess");

        if (updateMode == MODE_SINGLE)
            otaTask.notifySuccess();

        device = null;
        otaTask.stop();
        otaTask.reset();

    }

    /**
     * A missing file is rethrown as the original FileNotFoundException. BitmapFactory returns null
     * for data it cannot decode, and that null is passed on to the caller.
     */
    private Bitmap loadBitmap(String path) {
        FileInputStream s = null;
        try {
            s = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw rethrow(e);
        }
        Bitmap bitmap = BitmapFactory.decodeStream(s);
        try {
            s.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        // The buffer is sized to the bitmap's byte count, so it holds every raw pixel in the
        // bitmap's own config layout; the backing array is returned directly.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Overwrites the target file. Any Throwable, IOException included, is rethrown unchanged
     * through rethrow, so translateBmpToBin's IOException catch still sees it.
     */
    public void writeBytes(String filePath, byte[] b) {
        try {
            File file = new File(filePath);
            FileOutputStream out = new FileOutputStream(file);
            out.write(b);
            out.close();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the original exception unwrapped, so callers still see e.g. an IOException
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Returns the full path of the written binary, or null when loading or writing throws an
     * IOException.
     */
    public String translateBmpToBin(String imgFilename,String fileFolder,String fileURL,
                                    int watchColorType, int watchShapeType, int watchWidth,int watchHeight,
                                    int watchUnitWidth, int  watchReviewWidth, int  watchReviewHeight,
                                    int colorBackgroundR,int colorBackgroundG,int colorBackgroundB,
                                    int colorLineR,int colorLineG,int colorLineB){
        try {
            Log.i("translateBmpToBin:","imgFilename: "+imgFilename);

            Bitmap bitmap = loadBitmap(imgFilename);
            byte[] bmpdata = bitmapToBytes(bitmap);
            // Output buffer of 8 bytes per watch pixel; a 240 × 240 watch gives 460,800 bytes,
            // which the native routine must not exceed.
            int datalen = watchWidth * watchHeight * 8;
            byte[] watchdata = new byte[datalen];

            Log.i("translateBmpToBin:","watchColorType: "+watchColorType);
            Log.i("translateBmpToBin:","watchShapeType: "+watchShapeType);
            Log.i("translateBmpToBin:","watchWidth: "+watchWidth);
            Log.i("translateBmpToBin:","watchHeight: "+watchHeight);
            Log.i("translateBmpToBin:","watchUnitWidth: "+watchUnitWidth);
            Log.i("translateBmpToBin:","watchReviewWidth: "+watchReviewWidth);
            Log.i("translateBmpToBin:","watchReviewHeight: "+watchReviewHeight);

            // The native routine fills watchdata and returns how many bytes it used; that count
            // trims the buffer below.
            int finaldatalen = wallpapergendataFromJNI(bmpdata,watchdata,watchColorType,watchShapeType,watchWidth,watchHeight,watchUnitWidth,watchReviewWidth,watchReviewHeight,
                    colorBackgroundR,colorBackgroundG,colorBackgroundB,colorLineR,colorLineG,colorLineB);

            byte[] finalwatchdata = new byte[finaldatalen];

            // A returned length above datalen or below zero makes arraycopy throw
            // IndexOutOfBoundsException, which the IOException catch does not handle.
            System.arraycopy(watchdata, 0, finalwatchdata, 0, finaldatalen);

            String path = ByteFormat.getDirPath(service.getApplicationContext(),fileFolder);
            String fileName = path + "/" + fileURL;

            Log.i("translateBmpToBin:","fileName: "+fileName);

            File file = new File("" ,fileName);

            // An existing file at the path is deleted before the new data is written.
            if(file.exists()){
                file.delete();
            }

            writeBytes(fileName, finalwatchdata);

            return fileName;
        } catch (IOException e) {
            return null;
        }

    }

    /**
     * Implemented in native code; it takes the raw pixels and the watch geometry and colours,
     * writes into watchdata and returns the used length.
     */
    public native int wallpapergendataFromJNI(byte[] bmpdata,byte[] watchdata,int watchColorType, int watchShapeType, int watchWidth,int watchHeight,
                                              int watchUnitWidth, int  watchReviewWidth, int  watchReviewHeight,
                                              int colorBackgroundR,int colorBackgroundG,int colorBackgroundB,
                                              int colorLineR,int colorLineG,int colorLineB);


    public void logDebug(String tag,String str){
        Log.d(tag, str);
    }



}
