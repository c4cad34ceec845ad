/*
 * Keeps per-user storage entities in memory and persists them through Paper, using a JsonStorage
 * that configure must create before any other call. Each read method loads its entity once, falls
 * back to the type's default when nothing is stored, and then serves the cached instance until
 * clearCache resets it. Update methods share one global lock: they fetch the cached instance, let
 * the callback mutate it in place, and write a copy back under the key "<username>_<ClassName>".
 * The user context is the exception, since it is stored and read directly through JsonStorage.
 */
package com.garranex.mobile.core.providers.common.storage

import android.content.Context

import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.storage.engine.JsonStorage
import com.garranex.mobile.core.providers.common.storage.engine.JsonStorageEntity
import com.garranex.mobile.core.providers.common.storage.models.Devices
import com.garranex.mobile.core.providers.common.storage.models.HouseNetworks
import com.garranex.mobile.core.providers.common.storage.models.LocalState
import com.garranex.mobile.core.providers.common.storage.models.UserContext
import com.garranex.mobile.core.providers.common.storage.models.UserPreferences

import io.paperdb.Paper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class StorageProvider : IStorageProvider {

  private val logger: ILogger =
    ServiceProvider.getLogger(StorageProvider::class)

  /**
   * Null means "not loaded yet". The next read reloads from storage, which lets clearCache force
   * fresh loads.
   */
  private var cachedUserCtx: UserContext? = null
  private var cachedUserPreferences: UserPreferences? = null
  private var cachedLocalState: LocalState? = null
  private var cachedDevices: Devices? = null
  private var cachedHouseNetworks: HouseNetworks? = null
  /**
   * Calling any storage method before configure throws UninitializedPropertyAccessException.
   */
  private lateinit var ctx: JsonStorage

  override fun getVersion(): String = ctx.version

  override fun setVersion(version: String) {
    ctx.version = version
  }

  override fun flush() {
    // Cleans persisted data only. The cached entities stay in memory until clearCache is called.
    this.ctx.cleanStorage()
  }

  override fun clearCache() {
    cachedUserCtx = null
    cachedUserPreferences = null
    cachedLocalState = null
    cachedDevices = null
    cachedHouseNetworks = null
  }

  override fun configure(context: Context) {
    // Calling configure again replaces the storage handle but does not clear the cached entities.
    this.ctx = JsonStorage(
      ServiceProvider.getLogger(StorageProvider::class),
      context,
    )
  }

  override suspend fun userContext(): UserContext {
    if (cachedUserCtx == null) {
      logger.debug("Loading user context")
      synchronized(userCtxLock) {
        if (cachedUserCtx == null) {
          // The user context comes from JsonStorage's own property rather than from a Paper key.
          // Its username decides the keys of all other entities.
          cachedUserCtx = this.ctx.userContext ?: UserContext.default()
        }
      }
    }
    return cachedUserCtx!!
  }

  override suspend fun userPreferences(): UserPreferences {
    if (cachedUserPreferences == null) {
      synchronized(userPreferencesLock) {
        if (cachedUserPreferences == null) {
          logger.debug("Loading user pref. context")
          cachedUserPreferences =
            runBlocking {
              logger.debug("Loading user pref. context - loading...")
              // Returns null when there is no username, no stored entry, or the read fails. In
              // each of these cases the default below is used.
              val preferences = this@StorageProvider.ctx.get<UserPreferences>()
              logger.debug("Loading user pref. context - loaded: $preferences")
              preferences
            } ?: UserPreferences.default()
          logger.debug("Loading user pref. context - set to: ${cachedUserPreferences}")
        }
      }
    }
    return cachedUserPreferences!!
  }

  override suspend fun forceLoadUserPreferences() {
    // Skips the cache check and the lock, and always replaces the cached preferences with what is
    // stored, or with the default.
    cachedUserPreferences =
      runBlocking {
        logger.debug("Loading(force) user pref. context - loading...")
        val preferences = this@StorageProvider.ctx.get<UserPreferences>()
        logger.debug("Loading(force) user pref. context - loaded: $preferences")
        preferences
      } ?: UserPreferences.default()
  }

  override suspend fun localState(): LocalState {
    if (cachedLocalState == null) {
      synchronized(localStateLock) {
        if (cachedLocalState == null) {
          cachedLocalState = runBlocking {
            this@StorageProvider.ctx.get<LocalState>()
          } ?: LocalState.default()
        }
      }
    }
    return cachedLocalState!!
  }

  override suspend fun devices(): Devices {
    if (cachedDevices == null) {
      synchronized(devicesLock) {
        if (cachedDevices == null) {
          cachedDevices = runBlocking {
            this@StorageProvider.ctx.get<Devices>()
          } ?: Devices.default()
        }
      }
    }
    return cachedDevices!!
  }

  override suspend fun houseNetworks(): HouseNetworks {
    if (cachedHouseNetworks == null) {
      synchronized(houseNetworksLock) {
        if (cachedHouseNetworks == null) {
          cachedHouseNetworks = runBlocking {
            this@StorageProvider.ctx.get<HouseNetworks>()
          } ?: HouseNetworks.default()
        }
      }
    }
    return cachedHouseNetworks!!
  }

  /**
   * The callback mutates the cached instance itself, so readers see the change even before the
   * write. If the callback throws, the cache may be left partly changed while storage is not
   * written.
   */
  override suspend fun updateUserContext(updateCallback: (UserContext) -> Unit) {
    this.updateLocalStorageSynchronized {
      val userCtx = runBlocking { this@StorageProvider.userContext() }
      updateCallback(userCtx)
      // Changing the username here changes the keys that later get and put calls use.
      this.ctx.setUserContext(userCtx.copy())
    }
  }

  override suspend fun updateUserPreferences(updateCallback: (UserPreferences) -> Unit) {
    this.updateLocalStorageSynchronized {
      val preferences = runBlocking { this@StorageProvider.userPreferences() }
      updateCallback(preferences)
      // Without a username, put throws on the null key. updateLocalStorageSynchronized then logs
      // the failure at debug level and swallows it, so callers get no error.
      this.ctx.put(preferences.copy())
    }
  }

  override suspend fun updateLocalState(updateCallback: (LocalState) -> Unit) {
    this.updateLocalStorageSynchronized {
      val state = runBlocking { this@StorageProvider.localState() }
      updateCallback(state)
      this.ctx.put(state.copy())
    }
  }

  override suspend fun updateDevices(updateCallback: (Devices) -> Unit) {
    this.updateLocalStorageSynchronized {
      val devices = runBlocking { this@StorageProvider.devices() }
      updateCallback(devices)
      this.ctx.put(devices.copy())
    }
  }

  override suspend fun updateHouseNetworks(updateCallback: (HouseNetworks) -> Unit) {
    this.updateLocalStorageSynchronized {
      val houseNetworks = runBlocking { this@StorageProvider.houseNetworks() }
      updateCallback(houseNetworks)
      this.ctx.put(houseNetworks.copy())
    }
  }

  /**
   * A single lock serialises every update, across all entity types and all instances. This lock is
   * separate from the per-entity load locks.
   */
  private fun updateLocalStorageSynchronized(updateStorageCallback: () -> Unit) {
    synchronized(lock) {
      runCatching {
        updateStorageCallback()
      }.onFailure { caught ->
        logger.debug("StorageProvider:: Caught $caught")
      }
    }
  }

  // Key of an entity for the stored user: "<username>_<EntityClass>", or null without a username
  private inline fun <reified T : JsonStorageEntity> JsonStorage.storageKey(): String? {
    val user = this.userContext
    return if (!user?.username.isNullOrBlank()) {
      "${user!!.username}_${T::class.simpleName!!}"
    } else {
      null
    }
  }

  // Reads the user's entity on the IO dispatcher; any failure yields null
  private suspend inline fun <reified T : JsonStorageEntity> JsonStorage.get(): T? =
    withContext(Dispatchers.IO) {
      try {
        val key = this@get.storageKey<T>()
        if (key == null) {
          null
        } else if (!this@get.exists(key)) {
          this@get.logger.debug("[$key] not found")
          null
        } else {
          try {
            Paper.book().read<T>(key)
          } catch (e: Throwable) {
            this@get.logger.error("[$key] $e Failed to get storage entry", e)
            // The rethrow is caught by the outer catch, so a failed read is logged once and yields
            // null.
            throw e
          }
        }
      } catch (e: Throwable) {
        null
      }
    }

  private inline fun <reified T : JsonStorageEntity> JsonStorage.put(entity: T) {
    // The key is computed at write time from the current user context, so entities written before
    // and after a username change land under different keys.
    Paper.book().write(this.storageKey<T>()!!, entity)
  }

  companion object {
    /**
     * The locks live in the companion object, so they are shared by every StorageProvider instance
     * rather than held per object.
     */
    val lock = Any()
    val userCtxLock = Any()
    val userPreferencesLock = Any()
    val localStateLock = Any()
    val devicesLock = Any()
    val houseNetworksLock = Any()
  }
}
