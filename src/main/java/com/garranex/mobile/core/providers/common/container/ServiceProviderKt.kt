/*
 * Adds get shortcuts on ServiceProvider that return delegated Kodein properties from its
 * container, chosen by reified type or by an explicit TypeToken.
 */
package com.garranex.mobile.core.providers.common.container

import org.kodein.di.Instance
import org.kodein.di.KodeinProperty
import org.kodein.di.TypeToken
import org.kodein.di.generic.instance

inline fun <reified T : Any> ServiceProvider.get(): KodeinProperty<T> =
    this.fetch.instance()

fun <T : Any> ServiceProvider.get(type: TypeToken<out T>): KodeinProperty<T> =
    this.fetch.Instance(type = type)
