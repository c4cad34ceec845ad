/*
 * Kodein type token that carries the full generic type of IStorageProvider.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.providers.common.storage.IStorageProvider

import org.kodein.di.TypeReference

class StorageProviderTypeReference : TypeReference<IStorageProvider>()
