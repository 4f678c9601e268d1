/*
 * Helpers that open encrypted storage. Preference files use EncryptedSharedPreferences with a
 * master key kept in the Android Keystore. Room databases are configured with a SQLCipher
 * open-helper factory.
 */
package com.mivarex.my_ring.util

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory
import java.io.IOException
import java.security.GeneralSecurityException

@Throws(GeneralSecurityException::class, IOException::class)
fun Context.createDefaultSharedPreferences(): SharedPreferences = createSharePreference("preferences")

@Throws(GeneralSecurityException::class, IOException::class)
fun Context.createSharePreference(name: String): SharedPreferences = EncryptedSharedPreferences.create(
    "${packageName}_$name",
    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
    this,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
)

fun <T : RoomDatabase> Context.createRoom(klass: Class<T>,
                                          name: String):RoomDatabase.Builder<T> {
    // SQLCipher's native libraries must be loaded before the factory opens a database.
    SQLiteDatabase.loadLibs(this)
    val passphrase: ByteArray = SQLiteDatabase.getBytes("YOUR_DB_PASSPHRASE".toCharArray())
    val factory = SupportFactory(passphrase)

    // Returns the builder so callers can add options before build().
    return Room.databaseBuilder(this,klass,name).openHelperFactory(factory)
}
