/*
 * Registers the validators in a Kodein container: one schedule business-rule object under
 * IScheduleBaseValidator and one IValidator per request type. Every binding is a singleton, so
 * each object is built on first retrieval and then shared by all callers. Callers look up the
 * IValidator for their request type and call its suspend validate with a Context to get a Boolean.
 */
package com.garranex.mobile.core.validators

import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleCreateRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleUpdateRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.CreateHouseRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.providers.common.container.modules.IContainerBuilderModule
import com.garranex.mobile.core.validators.houses.AttachHouseZoneRequestValidator
import com.garranex.mobile.core.validators.houses.CreateHouseRequestValidator
import com.garranex.mobile.core.validators.houses.UpdateHouseZoneRequestValidator
import com.garranex.mobile.core.validators.devices.AttachHouseZoneDeviceRequestValidator
import com.garranex.mobile.core.validators.schedules.IScheduleBaseValidator
import com.garranex.mobile.core.validators.schedules.ScheduleBaseValidator
import com.garranex.mobile.core.validators.schedules.ScheduleCreateRequestValidator
import com.garranex.mobile.core.validators.schedules.ScheduleUpdateRequestValidator
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton

/**
 * Зависимости валидаторов
 */
class GarraNexValidatorModule : IContainerBuilderModule {
    override fun create(): Kodein.Module {
        // The module takes this class's name. simpleName is non-null for a named top-level class
        // like this one, so the !! does not throw.
        return Kodein.Module(this::class.simpleName!!) {

            /* Бизнес правила для расписания */
            bind<IScheduleBaseValidator>() with singleton {
                ScheduleBaseValidator()
            }

            /* Валидация моделей */
            // Расписание
            bind<IValidator<ScheduleUpdateRequest>>() with singleton {
                // bind keeps the full generic type, so the ScheduleUpdateRequest and
                // ScheduleCreateRequest validators are separate keys. Binding the same request
                // type twice in one container would clash.
                ScheduleUpdateRequestValidator()
            }
            bind<IValidator<ScheduleCreateRequest>>() with singleton {
                ScheduleCreateRequestValidator()
            }
            // Дома и комнаты
            bind<IValidator<CreateHouseRequest>>() with singleton {
                // Like the others, this validator is built with no arguments, so it receives
                // nothing from the container through its constructor.
                CreateHouseRequestValidator()
            }
            bind<IValidator<AttachHouseZoneRequest>>() with singleton {
                AttachHouseZoneRequestValidator()
            }
            bind<IValidator<UpdateHouseZoneRequest>>() with singleton {
                UpdateHouseZoneRequestValidator()
            }
            // Девайсы
            bind<IValidator<AttachHouseZoneDeviceRequest>>() with singleton {
                // A new request validator needs its own binding here, with its request type as the
                // generic argument.
                AttachHouseZoneDeviceRequestValidator()
            }

        }
    }
}
