/*
 * Empty open base type that bounds the entity types JsonStorage stores.
 */
package com.garranex.mobile.core.providers.common.storage.engine

import androidx.annotation.Keep

@Keep
open class JsonStorageEntity
