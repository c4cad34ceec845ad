/*
 * Builds one app-wide Kodein container inside a singleton from the bindings that each listed
 * module's create() returns, in list order. Other code resolves dependencies from fetch, and
 * getLogger gets the logger provider from it and asks for a logger named after a class.
 */
package com.garranex.mobile.core.providers.common.container

import com.garranex.mobile.core.network.HouseNetworkModule
import com.garranex.mobile.core.providers.common.container.modules.CommonModule
import com.garranex.mobile.core.providers.common.container.modules.IContainerBuilderModule
import com.garranex.mobile.core.providers.common.logging.ILoggerProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.validators.GarraNexValidatorModule
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import kotlin.reflect.KClass

object ServiceProvider {
    // Must be initialized before fetch, which imports every module on creation
    private val containers = mutableListOf<IContainerBuilderModule>(
        CommonModule(),
        HouseNetworkModule(),
        GarraNexValidatorModule()
    )

    val fetch: Kodein = Kodein {
        containers.forEach { module ->
            import(module.create())
        }
    }

    fun <T : Any> getLogger(cls: KClass<T>): ILogger {
        val provider: ILoggerProvider by fetch.instance()
        // The provider is resolved here, on first read of the delegate. qualifiedName is null for
        // local and anonymous classes, so those throw.
        return provider.get(namespace = cls.qualifiedName!!)
    }
}
