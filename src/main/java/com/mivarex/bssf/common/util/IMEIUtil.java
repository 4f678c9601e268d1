/*
 * Reads the device's IMEI and MEID through BmsUtil and formats them as "label:value" lines, from
 * which getIMEI takes the value of the first line. responseToRequestMobilePhoneId first asks
 * getSimSlotCount how many SIM slots exist, then requests one IMEI per 1-based phone id and a
 * single MEID. getSimSlotCount reaches the telephony service's getPhoneCount through the
 * reflective invoke helpers and caches the answer in the static mSimSlotCount, so every later call
 * reuses it. Phone ids are turned into 0-based slots by internalPhoneIdToSlotId before any BmsUtil
 * lookup.
 */
package com.mivarex.bssf.common.util;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IMEIUtil {

    private static final String TAG = "Bssf.IMEIUtil";

    private static final int PHONE_CDMA = 1;
    private static final int PHONE_GSM = 2;
    private static final int PHONE_THIRD = 3;
    private static final String IMEI_ID = "00000000000000";

    private static boolean feature_is_support_oversea = false;

    /**
     * Returns the value of the first line of the IMEI/MEID text, or null if it has none.
     */
    public static String getIMEI(Context context){
        String[] result = responseToRequestMobilePhoneId(context).split("\n");
        if(result != null){
            // For a first line of "IMEI 1:abc", split(":") yields ["IMEI 1", "abc"] and "abc" is
            // returned; for "IMEI 1:" with an empty value, split drops the trailing empty string,
            // leaving length 1, so the result is null.
            return result[0].split(":").length > 1?result[0].split(":")[1]:null;
        }else{
            return null;
        }
    }

    /**
     * Builds the IMEI entries of all sim slots and the MEID, one "label:value" per line.
     */
    private static String responseToRequestMobilePhoneId(Context context) {
        StringBuilder builder;
        int slotCount = getSimSlotCount(context);
        LogUtil.d(TAG, "responseToRequestMobilePhoneId slotCount = " + slotCount);
        // With two slots the text holds "IMEI 1" and "IMEI 2"; "IMEI 3" is added only when exactly
        // three slots are reported. PHONE_CDMA and PHONE_GSM serve here simply as phone ids 1 and
        // 2.
        if (slotCount > 1) {
            builder = new StringBuilder();
            String imei_1 = getDeviceIMEI(context, PHONE_CDMA);
            String imei_2 = getDeviceIMEI(context, PHONE_GSM);
            builder.append("IMEI 1:").append(imei_1).append("\n");
            builder.append("IMEI 2:").append(imei_2).append("\n");
            if (slotCount == 3) {
                String imei_3 = getDeviceIMEI(context, PHONE_THIRD);
                builder.append("IMEI 3:").append(imei_3).append("\n");
            }
            String meid = getDeviceMEID(context, PHONE_CDMA);
            LogUtil.d(TAG, "meid = " + meid);
            // In this multi-slot branch the MEID is not compared with IMEI_ID, whereas the
            // single-slot branch below also leaves out a MEID equal to IMEI_ID.
            if (!TextUtils.isEmpty(meid) && !feature_is_support_oversea) {
                builder.append("MEID").append(":").append(meid);
            }
            return builder.toString();
        }
        builder = new StringBuilder();
        String imei = getDeviceIMEI(context, PHONE_CDMA);
        builder.append("IMEI:").append(imei).append("\n");
        String meid = getDeviceMEID(context, PHONE_CDMA);
        if (!TextUtils.isEmpty(meid) && !IMEI_ID.equals(meid) && !feature_is_support_oversea) {
            builder.append("MEID").append(":").append(meid);
        }
        return builder.toString();
    }


    /**
     * Returns the IMEI of the given phone id (1-based), or "" if the slot is out of range.
     */
    public static String getDeviceIMEI(Context context, int phoneId) {
        int slotId = internalPhoneIdToSlotId(phoneId);
        if (slotId < 0 || slotId > 2) {
            LogUtil.d(TAG, "getDeviceIMEI: input phone id is wrong, please check it");
            return "";
        }
        // Phone id 2, for example, becomes slot 1 before the lookup.
        return BmsUtil.getImeiBySlot(slotId);
    }
    /**
     * Returns the device MEID, or "" if the slot of the given phone id is out of range.
     */
    private static String getDeviceMEID(Context context, int phoneId) {
        int slotId = internalPhoneIdToSlotId(phoneId);
        // Only slots 0 and 1 pass, so phone id 3 (slot 2) gives "".
        if (slotId < 0 || slotId > 1) {
            return "";
        }
        // The slot is only range-checked; BmsUtil.getMeid takes no slot, so ids 1 and 2 return the
        // same value.
        return BmsUtil.getMeid();
    }

    private static Integer mSimSlotCount = null;

    /**
     * Calls a public method by name through reflection and returns its result, or null when the
     * arguments are invalid, the type and argument counts differ, the method is absent, or the
     * call throws; exceptions are only logged. Passing a Class as object looks up the method on
     * that class itself.
     */
    private static Object invoke (Object object,String methodName,Class<?>[] types,Object[] args) {
        Object ret = null;
        int typesLen = types == null ? 0 : types.length;
        int argsLen = args == null ? 0 : args.length;
        if (object == null || methodName == null || methodName.length() == 0 || typesLen != argsLen) {
            return ret;
        }
        Class<?> clazz = object instanceof Class ? (Class<?>)object : object.getClass();

        try {
            Method method = clazz.getMethod(methodName, types);
            LogUtil.d(TAG, "method: " + (method == null ? true : false));
            if (method != null) {
                ret = method.invoke(object, args);
            }
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "invoke1 " + e);
        } catch (IllegalAccessException e) {
            LogUtil.d(TAG, "invoke2 " + e);
        } catch (IllegalArgumentException e) {
            LogUtil.d(TAG, "invoke3 " + e);
        } catch (InvocationTargetException e) {
            LogUtil.d(TAG, "invoke4 " + e);
        }
        return ret;
    }

    /**
     * Parameter types are taken from the runtime classes of args, so getMethod matches only
     * methods declared with exactly those classes. With null or empty args, types stays null and a
     * no-argument method is looked up.
     */
    private static Object invoke(Object object, String methodName, Object[] args) {
        Class types[] = null;

        if (args != null && args.length > 0) {
            types = new Class[args.length];
            int i = 0;

            for (int length = args.length; i < length; ++i) {
                types[i] = args[i].getClass();
            }
        }

        return invoke(object, methodName, types, args);
    }

    /**
     * The first call decides the count for the rest of the process: if the reflective call fails
     * or returns something other than an Integer, 1 is cached and single-slot formatting is used
     * from then on.
     */
    private static int getSimSlotCount(Context context) {
        if (mSimSlotCount == null) {
            int slotCount = 1;
            long startTime = System.currentTimeMillis();
            Object ret = invoke(context.getSystemService("phone"), "getPhoneCount", null);
            LogUtil.d(TAG, "ContactTelecomManagerV5: getSimSlotCount takes " + (System.currentTimeMillis() - startTime) + " ms");
            if (ret instanceof Integer) {
                slotCount = (Integer) ret;
            }

            LogUtil.d(TAG, "ContactTelecomManagerV5: getSimSlotCount has obtain " + slotCount + " sim slots");
            mSimSlotCount = Integer.valueOf(slotCount);
        }

        return mSimSlotCount.intValue();
    }
    /**
     * @return [0-2]
     */
    private static int internalPhoneIdToSlotId(int phoneId) {
        // Phone ids are 1-based: 1 maps to slot 0, 2 to slot 1 and 3 to slot 2. Any other id,
        // such as 0 or 4, falls back to slot 0.
        int slotId = phoneId - 1;
        if (slotId < 0 || slotId > 2) {
            slotId = 0;
        }

        return slotId;
    }
}
