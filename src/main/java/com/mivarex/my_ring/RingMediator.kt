/*
 * Keeps app-wide state in a singleton: the application context, default shared preferences, the
 * sign-in token and two LiveData values. initialize must run before anything else, because sp and
 * mContext are lateinit and every other member reads them. It then starts the ring manager,
 * account store, database, BLE manager, activity tracking and historical data processing. Typed
 * preference helpers back the sign-in and first-use checks.
 */
package com.mivarex.my_ring

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.MutableLiveData
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.settings.registerHistoricalDataProcess
import com.mivarex.my_ring.util.AccountSp
import com.mivarex.my_ring.util.ActivityLifecycleCb
import com.mivarex.my_ring.util.SP_KEY_1ST_USE_APP
import com.mivarex.my_ring.util.SP_KEY_LANGUAGE
import com.mivarex.my_ring.util.SP_KEY_SIGN_IN_ACCOUNT
import com.mivarex.my_ring.util.SP_KEY_SIGN_IN_TOKEN
import com.mivarex.my_ring.util.createDefaultSharedPreferences
import com.mivarex.my_ring.util.loge
import com.mivarex.my_ring.util.toLocaleListCompat
import lib.linktop.carering.api.CareRingManager

/**
 * Only the application context is stored (see initialize), not an activity.
 */
@SuppressLint("StaticFieldLeak")
object RingMediator {
    /* ============================== fields ============================== */

    var debuggable: Boolean = false

    lateinit var sp: SharedPreferences
    private lateinit var mContext: Context
    private val mActivityLifecycleCb = ActivityLifecycleCb()

    var signInToken = ""

    val context get() = mContext
    val dayCount = MutableLiveData<Int>(1)
    val firstRecordTs = MutableLiveData<Long>(0)

    fun initialize(context: Context) {
        this.mContext = context.applicationContext
        // True when the FLAG_DEBUGGABLE bit is set in the app's manifest flags.
        this.debuggable = (mContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val preferences = context.createDefaultSharedPreferences()
        val langKey = preferences.getString(SP_KEY_LANGUAGE, "") ?: ""
        if (Build.VERSION.SDK_INT >= 33) {
            if (langKey.isNotEmpty()) {
                val localeList = AppCompatDelegate.getApplicationLocales()
                if (localeList.toLanguageTags().isEmpty()) {
                    langKey.toLocaleListCompat()
                }
            }
        } else {
            if (langKey.isNotEmpty()) {
                langKey.toLocaleListCompat()
            }
        }
        // Must be assigned before getSpValue is called below, or reading the lateinit sp throws
        // UninitializedPropertyAccessException.
        this.sp = preferences
        // init
        CareRingManager.init(mContext as Application)
        this.signInToken = getSpValue(SP_KEY_SIGN_IN_TOKEN, "")
        AccountSp.init(mContext as Application)
        AppDatabase.init(context)
        BleDevManager.init(mContext as Application)
        (mContext as Application).registerActivityLifecycleCallbacks(mActivityLifecycleCb)
        registerHistoricalDataProcess(mContext)
    }

    fun isAppForeground() = mActivityLifecycleCb.isAppForeground()

    val topActivity
        get() = mActivityLifecycleCb.getCurrAct()

    fun removeSpKeys(vararg keys: String) {
        val editor = sp.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * Picks the getter from the runtime type of defVal, so getSpValue(key, 0L) reads a Long. Any
     * other type is logged and returns defVal unchanged.
     */
    fun <T> getSpValue(key: String, defVal: T): T {
        return when (defVal) {
            is Boolean -> sp.getBoolean(key, defVal)
            is Int -> sp.getInt(key, defVal)
            is Long -> sp.getLong(key, defVal)
            is String -> sp.getString(key, defVal)
            else -> {
                loge("getSpValue return null, key:$key, defVal:$defVal")
                defVal
            }
        } as T
    }

    fun <T> putSpValue(key: String, value: T) {
        val editor = sp.edit()
        // Each branch returns the editor. The unsupported branch returns null, so ?.apply() below
        // skips the write.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
            else -> {
                loge("putSpValue but object not match type, key:${key}, val:${value}")
                null
            }
        }?.apply()
    }

    fun isSignIn(): Boolean {
        // The token is read from preferences only once, in initialize. A later putSpValue of the
        // token key does not change this until signInToken is set.
        return signInToken.isNotEmpty()
    }

    fun isFirstUse(): Boolean {
        // Defaults to true, so before any value is saved the app counts as first use.
        return getSpValue(SP_KEY_1ST_USE_APP, true)
    }

    fun setFirstUse(value: Boolean) {
        putSpValue(SP_KEY_1ST_USE_APP, value)
    }

    fun getSignInAccount(): String {
        return getSpValue(SP_KEY_SIGN_IN_ACCOUNT, "")
    }

    fun startActivity(intent: Intent) {
        val activity = topActivity
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

}
