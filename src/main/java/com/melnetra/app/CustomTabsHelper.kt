/*
 * Picks one installed browser that both handles web VIEW intents and offers a Custom Tabs service,
 * then launches a Custom Tabs intent pinned to that package. A non-null choice is cached in a
 * process-wide field, so later calls skip the package manager queries. A null result is not cached
 * and is recomputed on each call. openCustomTab is the entry point and returns false when no
 * package qualifies, so the caller can fall back.
 */
package com.melnetra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri

object CustomTabsHelper {
    private const val TAG = "CustomTabsHelper"
    private const val CUSTOM_TABS_SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService"
    private const val CHROME_PACKAGE = "com.android.chrome"
    private const val CHROME_BETA_PACKAGE = "com.chrome.beta"
    private const val CHROME_DEV_PACKAGE = "com.chrome.dev"
    private const val CHROME_LOCAL_PACKAGE = "com.google.android.apps.chrome"

    /**
     * Cached choice written only by resolvePreferredPackage; once non-null it is returned early
     * and never reassigned, so later installs or removals go unnoticed.
     */
    private var preferredPackage: String? = null

    /**
     * Get the package name of a Custom Tabs compatible browser if any.
     *
     * @param context a [Context] used to check compatible browser packages
     * @return the compatible browser's package name or `null` if none found, or there are
     * multiple non-Chrome candidates.
     */
    private fun resolvePreferredPackage(context: Context): String? {
        // Return cached result if any
        preferredPackage?.let { return it }

        val pm = context.packageManager
        // Generic https URL used only to ask which apps handle ordinary web links.
        val activityIntent = Intent(Intent.ACTION_VIEW, "https://www.example.com".toUri())
        val defaultViewHandlerInfo: ResolveInfo? = pm.resolveActivity(activityIntent, 0)

        var defaultViewHandlerPackageName: String? = null
        if (defaultViewHandlerInfo?.activityInfo != null) {
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName
        }

        // Get all apps that can handle VIEW intents.
        val resolvedActivityList: List<ResolveInfo> =
            pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL)
        val packagesSupportingCustomTabs: MutableList<String> = ArrayList()

        // Keeps only VIEW handlers whose package also resolves a service for the Custom Tabs
        // action.
        for (info in resolvedActivityList) {
            val serviceIntent = Intent().apply {
                action = CUSTOM_TABS_SERVICE_ACTION
                `package` = info.activityInfo.packageName
            }
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName)
            }
        }

        // Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
        // and service calls.
        when {
            // Selection order: no candidates gives null, and a single candidate wins outright.
            // Otherwise the system default browser wins if it is a candidate and no specialized
            // handler is found. Failing that, the first of the four fixed packages present, in
            // listed order, is chosen. For example, candidates {A, B} with default B pick B.
            packagesSupportingCustomTabs.isEmpty() -> preferredPackage = null
            packagesSupportingCustomTabs.size == 1 -> preferredPackage = packagesSupportingCustomTabs[0]
            // If multiple packages can handle the intent, go with the default VIEW browser.
            !defaultViewHandlerPackageName.isNullOrEmpty()
                    && !hasSpecializedHandler(context, activityIntent)
                    && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName) -> {
                preferredPackage = defaultViewHandlerPackageName
            }

            // Otherwise, select the preferred browser from candidate list
            packagesSupportingCustomTabs.contains(CHROME_PACKAGE) -> preferredPackage = CHROME_PACKAGE
            packagesSupportingCustomTabs.contains(CHROME_BETA_PACKAGE) -> preferredPackage = CHROME_BETA_PACKAGE
            packagesSupportingCustomTabs.contains(CHROME_DEV_PACKAGE) -> preferredPackage = CHROME_DEV_PACKAGE
            packagesSupportingCustomTabs.contains(CHROME_LOCAL_PACKAGE) -> preferredPackage = CHROME_LOCAL_PACKAGE
            else -> preferredPackage = null
        }

        return preferredPackage
    }

    /**
     * Returns true at the first VIEW handler whose intent filter declares both data authorities
     * and data paths and has a non-null activity. A RuntimeException from the package manager is
     * logged and treated as false.
     */
    private fun hasSpecializedHandler(context: Context, intent: Intent): Boolean {
        try {
            val pm = context.packageManager
            val handlers = pm.queryIntentActivities(
                intent, PackageManager.GET_INTENT_FILTERS
            )
            if (handlers.isEmpty()) {
                return false
            }
            for (resolveInfo in handlers) {
                val filter = resolveInfo.filter ?: continue
                if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) continue
                if (resolveInfo.activityInfo == null) continue
                return true
            }
        } catch (e: RuntimeException) {
            Log.e(TAG, "Runtime exception")
        }
        return false
    }

    @JvmStatic
    fun openCustomTab(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri): Boolean {
        val packageName = resolvePreferredPackage(activity)
        if (packageName == null) {
            return false
        }
        // Setting the package makes launchUrl open the URL in the chosen browser instead of
        // resolving among all handlers.
        customTabsIntent.intent.`package` = packageName
        customTabsIntent.launchUrl(activity, uri)
        return true
    }
}
