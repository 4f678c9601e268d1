/*
 * Subclasses FileProvider without changing it: creation, delete, update and openFile each pass
 * their arguments straight to the FileProvider implementation and return its result, so file
 * sharing behaves as FileProvider's own.
 */
package com.mivarex.gswellness.ring.utils

import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider

class GSWellnessProvider : FileProvider() {
    override fun onCreate(): Boolean {
        return super.onCreate()
    }

    override fun delete(uri: Uri, extras: Bundle?): Int {
        return super.delete(uri, extras)
    }

    override fun update(uri: Uri, values: ContentValues?, extras: Bundle?): Int {
        return super.update(uri, values, extras)
    }

    override fun openFile(uri: Uri, mode: String, signal: CancellationSignal?): ParcelFileDescriptor? {
        return super.openFile(uri, mode, signal)
    }

}
