/*
 * Turns a WebView request URI into a response streamed from the app's bundled assets. It returns
 * null for a null URI, a URI with no path, or a path outside the prefix.
 */
package com.melnetra.app

import android.net.Uri
import android.webkit.WebResourceResponse
import androidx.lifecycle.ViewModel
import com.melnetra.app.utils.MimeUtils
import java.io.IOException

class AssetWebViewModel : ViewModel() {

    private val pathPrefix = "/apk-games"

    @Throws(IOException::class)
    fun loadAssetResponse(uri: Uri?): WebResourceResponse? {
        if (uri == null) {
            return null
        }
        val path = uri.path ?: return null
        if (!path.startsWith(pathPrefix)) {
            return null
        }
        // Assets open by relative path, so "/apk-games/x/index.html" becomes
        // "apk-games/x/index.html"; a missing asset raises IOException.
        val assetPath = path.removePrefix("/")
        val inputStream = BaseApplication.instance.assets.open(assetPath)
        val mimeType = MimeUtils.getMimeTypeForUrl(uri.toString())
        return WebResourceResponse(mimeType, "utf-8", inputStream)
    }
}
