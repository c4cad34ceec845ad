/*
 * Kodein TypeReference capturing IStorageProvider as a type token for dependency lookup.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import org.kodein.di.TypeReference

class StorageProviderTypeReference : TypeReference<IStorageProvider>()
