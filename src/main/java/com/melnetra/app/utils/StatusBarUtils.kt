package com.melnetra.app.utils

import android.content.Context

object StatusBarUtils {
    /**
     * The system's status bar height in pixels, or 0 where the system defines none.
     */
    fun getStatusBarHeight(context: Context): Int {
        val resources = context.resources
        // Looked up by name because the dimen is internal to the platform; an id of 0 means there
        // is no such resource.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
}
