package com.garranex.mobile.core.api.client.userSettings

interface ITermaUserSettingsService {
    suspend fun readUserSettings()
    /**
     * Unlike read and delete, this does not suspend and returns nothing.
     */
    fun upsertCurrentUserSettings()

    /**
     * Delete UserSettings for current user.
     * @return true if user settings have been deleted, false otherwise.
     */
    suspend fun delete(): Boolean
}
