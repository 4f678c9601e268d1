package com.mivarex.gswellness.hardware.composer.control

import android.app.Activity
import android.content.Context
import com.mivarex.gswellness.hardware.composer.aizo.AizoSDKImpl
import com.mivarex.gswellness.hardware.composer.base.IHwSDK
import com.mivarex.gswellness.hardware.composer.base.INotificationSender
import com.mivarex.gswellness.hardware.composer.huadu.HuaDuSDKImpl
import io.flutter.plugin.common.MethodChannel

/**
 * Holds the vendor SDK chosen by initSdk and the sender that carries its events back to Flutter.
 */
class HwDispatcher private constructor() {

    /** Each vendor name that initSdk accepts, with the SDK it creates. */
    private val vendors: Map<String, () -> IHwSDK> =
        mapOf("huadu" to ::HuaDuSDKImpl, "aizo" to ::AizoSDKImpl)

    var context: Context? = null
        private set
    var activity: Activity? = null
        private set
    private var vendorName: String? = null
    private var sdk: IHwSDK? = null
    private lateinit var sender: INotificationSender

    fun bindContext(context: Context) {
        this.context = context.applicationContext
    }

    fun supportVendor(name: String): Boolean = vendors.containsKey(name)

    /**
     * The SDK of the same vendor is kept, so a repeated initSdk finds it already initialized.
     */
    fun initializeVendor(name: String, channel: MethodChannel) {
        if (sdk == null || vendorName != name) {
            sdk = vendors.getValue(name)()
            vendorName = name
        }
        sender = ChannelNotificationSender(channel)
    }

    fun getSDK(): IHwSDK = sdk!!

    fun deInitSDK() {
        sdk = null
        vendorName = null
    }

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    fun detachActivity() {
        activity = null
    }

    fun notificationSender(): INotificationSender = sender

    companion object {
        private val INSTANCE = HwDispatcher()

        @JvmStatic
        fun instance(): HwDispatcher = INSTANCE
    }
}
