/*
 * Lazily created, process-wide holder for the application Context. BmsUtil.init fills it, and
 * other utilities read it through getInstance().getAppContext(), which throws if called before
 * setContext.
 */
package com.mivarex.bssf.common;

import android.content.Context;

public class ContextHolder {

    private Context mContext;

    private ContextHolder(){
    }

    public void setContext(Context context){
        mContext = context.getApplicationContext();
    }

    public Context getAppContext(){
        return mContext.getApplicationContext();
    }

    private static class ContextSingleHolder{
        private static ContextHolder sSingleInstance = new ContextHolder();
    }

    public static ContextHolder getInstance(){
        return ContextSingleHolder.sSingleInstance;
    }
}
