/*
 * Base for request validators: validate runs the subclass's validateInternal, which appends string
 * resource ids for failed rules, then toasts each message and returns true only when no id was
 * added.
 */
package com.garranex.mobile.core.validators

import android.content.Context
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.services.house.ITopologyStoreService
import com.garranex.mobile.view.components.common.services.ToastService
import org.kodein.di.generic.instance

abstract class Validator<TReq> : IValidator<TReq> {

    private val localizationProvider: ILocalizationProvider by ServiceProvider.fetch.instance()

    protected val topologyStoreService: ITopologyStoreService by ServiceProvider.fetch.instance()

    override suspend fun validate(context: Context, instance: TReq): Boolean {
        val errors: MutableList<Int> = mutableListOf()

        this.validateInternal(instance, errors)

        if (errors.isNotEmpty())
        {
            // distinct drops repeated ids, so each message is toasted once, in the order first
            // added.
            errors.distinct().forEach {
                val msg = context.getString(it)
                ToastService.toast(context, msg)
            }
        }

        return errors.isEmpty()
    }

    /**
     * Implementations report failures by adding R.string ids to errors rather than throwing.
     */
    abstract suspend fun validateInternal(instance: TReq, errors: MutableList<Int>)

}
