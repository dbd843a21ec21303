/*
 * Base activity that builds its view binding in onCreate, pads the root by the status bar height
 * when asked, and sets that root as the content view. It also hands out view models scoped either
 * to this activity or to the application. The binding is null until onCreate runs, so getBinding
 * must only be called after that; isBindingInitialized lets callers check first.
 * Application-scoped models live in the application object cast to ViewModelStoreOwner, so they
 * outlive the activity and are shared by activities that ask for the same class.
 */
package com.melnetra.app

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.viewbinding.ViewBinding
import com.melnetra.app.utils.StatusBarUtils

abstract class BaseBindingActivity<VB : ViewBinding>(private val layoutResId: Int) : AppCompatActivity() {
    private var binding: VB? = null
    
    /**
     * Providers are built lazily on first use because the activity's view model store and
     * application are not available during construction.
     */
    @get:JvmName("lazyActivityViewModelProvider")
    private val activityViewModelProvider by lazy {
        createActivityViewModelProvider(this)
    }

    @get:JvmName("lazyApplicationViewModelProvider")
    private val applicationViewModelProvider by lazy {
        createApplicationViewModelProvider(this)
    }

    private fun getActivityViewModelProvider(): ViewModelProvider {
        return activityViewModelProvider
    }

    private fun getApplicationViewModelProvider(): ViewModelProvider {
        return applicationViewModelProvider
    }

    /**
     * Builds a new provider on each call so the given factory is used, but an instance of the
     * class already held in the application store is returned as is.
     */
    fun <T : ViewModel> getApplicationViewModel(factory: ViewModelProvider.Factory, modelClass: Class<T>): T {
        return ViewModelProvider(application as ViewModelStoreOwner, factory).get(modelClass)
    }

    fun <T : ViewModel> getApplicationViewModel(modelClass: Class<T>): T {
        return getApplicationViewModelProvider().get(modelClass)
    }

    fun getBinding(): VB {
        return binding!!
    }

    fun <T : ViewModel> getActivityViewModel(factory: ViewModelProvider.Factory, modelClass: Class<T>): T {
        return ViewModelProvider(this, factory).get(modelClass)
    }

    fun <T : ViewModel> getActivityViewModel(modelClass: Class<T>): T {
        return getActivityViewModelProvider().get(modelClass)
    }

    abstract fun createBindingInflater(): (LayoutInflater) -> VB
    
    open fun shouldApplyTopPadding(): Boolean = true

    fun isBindingInitialized(): Boolean {
        return binding != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 初始化binding
        val inflater = createBindingInflater()
        binding = inflater(layoutInflater)
        
        // 如果需要，应用顶部padding
        if (shouldApplyTopPadding()) {
            // Adds the status bar height to the existing top padding rather than replacing it, so
            // padding set in the layout is kept.
            binding!!.root.setPadding(binding!!.root.paddingLeft, 
                binding!!.root.paddingTop + StatusBarUtils.getStatusBarHeight(this),
                binding!!.root.paddingRight, binding!!.root.paddingBottom)
        }
        
        // 设置ContentView
        setContentView(requireNotNull(binding).root)
    }

    companion object {
        private fun createActivityViewModelProvider(activity: BaseBindingActivity<*>): ViewModelProvider {
            return ViewModelProvider(activity)
        }

        private fun createApplicationViewModelProvider(activity: BaseBindingActivity<*>): ViewModelProvider {
            return ViewModelProvider(
                activity.application as ViewModelStoreOwner,
                ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application)
            )
        }
    }
}
