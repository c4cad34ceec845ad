/*
 * Coroutine scope on the main thread whose SupervisorJob keeps one failing child from cancelling
 * the others.
 */
package com.garranex.mobile.view.components

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

class TermaFragmentScope: CoroutineScope, LifecycleObserver {

    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun destroy() {
        // Only the children are cancelled, not the job itself, so the scope can still launch
        // coroutines after the fragment resumes.
        coroutineContext.cancelChildren()
    }
}
