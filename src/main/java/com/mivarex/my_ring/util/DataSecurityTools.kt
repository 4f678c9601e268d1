/*
 * Builds encrypted storage: SharedPreferences encrypted under a keystore master key, and Room
 * builders backed by SQLCipher whose per-database passphrase lives in such preferences.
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
import java.util.UUID

@Throws(GeneralSecurityException::class, IOException::class)
fun Context.createDefaultSharedPreferences(): SharedPreferences = createSharePreference("preferences")

/**
 * The file name is prefixed with the package name, so "database" becomes "<package>_database";
 * keys use deterministic AES256-SIV, values AES256-GCM.
 */
@Throws(GeneralSecurityException::class, IOException::class)
fun Context.createSharePreference(name: String): SharedPreferences = EncryptedSharedPreferences.create(
    "${packageName}_$name",
    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
    this,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
)

/**
 * Returns only a builder, so callers still call build(); the passphrase is keyed by the database
 * name.
 */
fun <T : RoomDatabase> Context.createRoom(klass: Class<T>,
                                          name: String):RoomDatabase.Builder<T> {
    // SQLCipher's native libraries must load before any SQLCipher call below.
    SQLiteDatabase.loadLibs(this)
    // Each install gets its own random passphrase, kept in the keystore-encrypted preferences; a
    // database made before that keeps the passphrase it was made with.
    val keys = createSharePreference("database")
    // commit() writes synchronously, so the passphrase is stored before Room can create the file
    // with it.
    val key = keys.getString(name, null) ?: (if (getDatabasePath(name).exists()) "YOUR_DB_PASSPHRASE"
        else UUID.randomUUID().toString()).also { keys.edit().putString(name, it).commit() }
    val passphrase: ByteArray = SQLiteDatabase.getBytes(key.toCharArray())
    val factory = SupportFactory(passphrase)

    return Room.databaseBuilder(this,klass,name).openHelperFactory(factory)
}
