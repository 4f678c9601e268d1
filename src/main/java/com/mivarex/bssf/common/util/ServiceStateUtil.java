/*
 * Reads the voice registration state from a service-state object by reflectively calling its
 * getVoiceRegState method.
 */
package com.mivarex.bssf.common.util;

public class ServiceStateUtil {

    public static int getVoiceRegState(Object serviceStateObj) {
        return ReflectBuilderUtil.ReflAgent.getObject(serviceStateObj).call("getVoiceRegState", null).intResult();
    }
}
