/*
 * Base view model that installs an exception handler on the application when constructed and gives
 * subclasses a main-thread coroutine scope bound to one Job.
 */
package com.garranex.mobile.view.components

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.view.components.common.handlers.setExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class TermaViewModel(application: Application) : AndroidViewModel(application) {

    val logger = ServiceProvider.getLogger(TermaViewModel::class)
    protected val job = Job()
    /**
     * Coroutines launched in uiScope run on the main thread as children of job.
     */
    protected val uiScope = CoroutineScope(Dispatchers.Main + job)

    init{

        val app = getApplication<Application>()
        app.setExceptionHandler()
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling job cancels every coroutine still running in uiScope once the view model is
        // cleared.
        job.cancel()
    }

}
