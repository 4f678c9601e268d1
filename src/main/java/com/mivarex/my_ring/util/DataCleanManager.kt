/*
 * Empties the app's private storage directories.
 */
package com.mivarex.my_ring.util

import android.content.Context
import java.io.File

object DataCleanManager {
    /** Deletes the app's caches, files, databases and preferences. */
    fun cleanApplicationData(context: Context) {
        val dataDir = context.filesDir.parentFile
        // Only the children of each directory are deleted, so the directories themselves remain. A
        // null entry, such as externalCacheDir when it is unavailable, is skipped.
        listOf(context.cacheDir, context.externalCacheDir, context.filesDir,
            File(dataDir, "databases"), File(dataDir, "shared_prefs")).forEach { dir ->
            dir?.listFiles()?.forEach { it.deleteRecursively() }
        }
    }
}
