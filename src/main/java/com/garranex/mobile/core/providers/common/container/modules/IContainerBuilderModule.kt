/*
 * Contract for classes that supply a Kodein module for building containers.
 */
package com.garranex.mobile.core.providers.common.container.modules

import org.kodein.di.Kodein

interface IContainerBuilderModule {
    fun create() : Kodein.Module
}
