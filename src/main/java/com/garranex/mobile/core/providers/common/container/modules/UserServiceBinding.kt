/*
 * Returns a new UserService on each call; the Kodein context passed in is not used.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.UserService
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object UserServiceBinding: (NoArgSimpleBindingKodein<Any>) -> UserService {
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): UserService
            = UserService()
}
