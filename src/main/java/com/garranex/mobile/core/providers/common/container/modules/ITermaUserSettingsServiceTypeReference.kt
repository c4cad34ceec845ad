/*
 * Captures ITermaUserSettingsService in the superclass signature, giving Kodein a key that generic
 * erasure does not remove.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.userSettings.ITermaUserSettingsService
import org.kodein.di.TypeReference

class ITermaUserSettingsServiceTypeReference  : TypeReference<ITermaUserSettingsService>()
