package com.mivarex.gswellness.ring.injection

import com.mivarex.gswellness.ring.network.AppExecutors

/**
 * Class that handles object creation.
 */
object Injection {

    /**
     * One shared instance with the default IO, Main and Unconfined dispatchers.
     */
    @JvmStatic
    private val appExecutors: AppExecutors = AppExecutors()

}
