/*
 * Base fragment that subclasses extend by supplying a layout, a navigation id, a class for the
 * logger name and a hook that runs on every resume. The logger is created in onAttach, before
 * onCreate registers uiScope as a lifecycle observer. Providers are fetched lazily from the
 * ServiceProvider container. On each resume the navigation id, when present, is written into a
 * StateViewModel shared through the host activity, and then onVisibleToUser runs.
 */
package com.garranex.mobile.view.components

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.garranex.mobile.R
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.storage.IStorageProvider

import kotlin.reflect.KClass

import org.kodein.di.generic.instance

abstract class TermaFragment<T : Fragment> : Fragment() {

    /**
     * Assigned in onAttach, so reading it before the fragment is attached throws because the
     * lateinit property is still uninitialized.
     */
    lateinit var logger: ILogger
        protected set

    val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()

    protected val localizationProvider: ILocalizationProvider by ServiceProvider.fetch.instance()

    protected val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.instance()

    /**
     * Obtained from the activity rather than the fragment, so every fragment in the same activity
     * reads and writes one StateViewModel instance.
     */
    val stateViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(StateViewModel::class.java)
    }

    val uiScope = TermaFragmentScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering the scope lets it cancel its running coroutines when this fragment pauses.
        lifecycle.addObserver(uiScope)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
       logger = ServiceProvider.getLogger(className)
        logger.debug("Fragment $className starting")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(viewIdentifier, container, false)
    }

    override fun onResume() {
        super.onResume()
        // A null navigationId leaves currentFragment unchanged, and the update happens before
        // onVisibleToUser so the hook already sees it.
        navigationId?.let { stateViewModel.currentFragment.value = it }
        onVisibleToUser()
    }

    abstract protected fun onVisibleToUser()

    abstract protected val navigationId: Int?

    abstract protected val viewIdentifier: Int

    abstract protected val className: KClass<T>

    /**
     * Hides the progress overlay found in the host activity; any exception, such as
     * requireActivity failing when the fragment is detached, is only logged, and false is returned
     * either way.
     */
    open fun onBackPressed(): Boolean {
        try{
            logger.debug("Killing progress if active...")
            val loadingScreen = requireActivity().findViewById<View>(R.id.progress_overlay)
            AnimationHelper.hideLoadingScreen(loadingScreen)
            logger.debug("Killing progress if active, done.")
        }
        catch(ex: Throwable) {
            logger.debug("Killing progress if active: ${ex.message}...")
        }
        return false;
    }

    inline fun <reified TActivity: AppCompatActivity> goTo(context: Context, clearBackStack: Boolean = false) {
        val intent = Intent(context, TActivity::class.java)
        if(clearBackStack) {
            // NEW_TASK together with CLEAR_TASK clears the existing task so the started activity
            // becomes its new root.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
    }

    inline fun <reified TActivity: AppCompatActivity> goToWithExtras(context: Context, clearBackStack: Boolean = false, setExtras: (intent: Intent) -> Intent) {
        var intent = Intent(context, TActivity::class.java)
        // The intent that gets started is whichever one setExtras returns, and the flags are added
        // after it runs.
        intent = setExtras(intent)
        if(clearBackStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
    }
}
