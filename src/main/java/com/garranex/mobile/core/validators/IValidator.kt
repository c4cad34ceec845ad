package com.garranex.mobile.core.validators

import android.content.Context

/**
 * Валидатор с контрактом методвалидации и определением самой модели
 */
interface IValidator<TReq> {
    /**
     * Suspending, so callers need a coroutine; the Context arrives with each call.
     */
    suspend fun validate(context: Context, instance: TReq) : Boolean
}
