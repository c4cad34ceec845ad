/*
 * Stores entities with Paper under keys built from the stored user's name and the entity class
 * name, and keeps a storage version string in SharedPreferences. The UserContext itself sits under
 * a fixed key, its class name. getKey() reads it first, so per-user get, set and delete depend on
 * setUserContext() having stored a UserContext with a non-blank username. The constructor
 * initializes Paper with the given context before any of these calls run.
 */
package com.garranex.mobile.core.providers.common.storage.engine

import android.content.Context
import android.content.SharedPreferences

import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.storage.models.UserContext

import io.paperdb.Paper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JsonStorage(var logger: ILogger, context: Context) {
    private val userContextKey: String = UserContext::class.simpleName!!
    private val storageVersionKey: String = "storage_version"
    private val preferenceVersionKey: String = "JsonStorageVersion"
    private val preferencesVersion: SharedPreferences

    init {
        Paper.init(context)
        preferencesVersion = context.getSharedPreferences(preferenceVersionKey, Context.MODE_PRIVATE);
    }

    var version: String
        get() = preferencesVersion.getString(storageVersionKey, null) ?: ""
        set(value) {
            val editor = preferencesVersion.edit()
            try {
                editor.putString(storageVersionKey, value)

                // apply() writes to disk asynchronously and reports no result, so the catch sees
                // only failures raised while editing.
                editor.apply()
            } catch (e: Throwable) {
                logger.error("Failed to modify storage version entry", e)
                throw e
            }
        }

    val userContext: UserContext?
        get() {
            if (!exists(userContextKey)) {
                return null
            }

            return Paper.book().read<UserContext>(userContextKey)
        }

    // Any failure while reading is swallowed and reported as a missing entry
    suspend inline fun <reified T: JsonStorageEntity> get(): T? = withContext(Dispatchers.IO) {
        try {
            val key = getKey<T>()

            // With no stored username there is no key, so nothing is read.
            if(key == null) {
                return@withContext null
            }

            if (!exists(key)) {
                logger.debug("[${key}] not found")

                return@withContext null
            }

            try {
                return@withContext Paper.book().read<T>(key)
            } catch (e: Throwable) {
                logger.error("[${key}] ${e.toString()} Failed to get storage entry", e)
                // Rethrown after logging, only for the outer catch to turn it into null.
                throw e
            }
        } catch (e: Throwable) {
            null
        }
    }

    fun setUserContext(obj: UserContext) {
        try {
            Paper.book().write(userContextKey, obj)
        } catch (e: Throwable) {
            logger.error("[${userContextKey}] Failed to modify storage entry", e)
            throw e
        }
    }

    inline fun <reified T: JsonStorageEntity> set(obj: T) {
        // getKey()!! throws if no UserContext with a non-blank username is stored.
        Paper.book().write(getKey<T>()!!, obj)
    }

    inline fun <reified T: JsonStorageEntity> delete() {
        Paper.book().delete(getKey<T>()!!)
    }

    fun cleanStorage() {
        // Removes every entry in the default book, including the UserContext, so later per-user
        // keys resolve to null until it is written again.
        Paper.book().destroy()
    }

    // Entries are stored per user as "<username>_<EntityClass>"
    inline fun <reified T: JsonStorageEntity> getKey(): String? {
        val user = userContext
        // A null user or a blank username gives null; for example, username "u1" with Devices
        // yields "u1_Devices".
        return if(user?.username.isNullOrBlank()) null else "${user!!.username}_${T::class.simpleName!!}"
    }

    /**
     * Scans every key of the default book on each call.
     */
    fun exists(key: String): Boolean = Paper.book().allKeys.contains(key)
}
