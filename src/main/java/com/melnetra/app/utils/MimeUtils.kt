package com.melnetra.app.utils

import android.text.TextUtils
import android.webkit.MimeTypeMap
import java.util.Locale

object MimeUtils {
    fun extractFileExtension(originUrl: String): String {
        var url = originUrl.lowercase(Locale.ROOT)
        if (!TextUtils.isEmpty(url)) {
            var idx: Int
            val hashIndex = url.indexOf('#')
            if (hashIndex > 0) {
                url = url.substring(0, hashIndex)
            }

            val paramsIndex = url.indexOf('?')
            if (paramsIndex > 0) {
                url = url.substring(0, paramsIndex)
            }

            idx = url.lastIndexOf('/')
            if (idx >= 0) {
                url = url.substring(idx + 1)
            }

            if (url.isNotEmpty()) {
                idx = url.lastIndexOf('.')
                if (idx >= 0) {
                    return url.substring(idx + 1)
                }
            }
        }
        return ""
    }

    fun getMimeType(fileExt: String?): String? {
        val mimeTypeMap = MimeTypeMap.getSingleton()
        return mimeTypeMap.getMimeTypeFromExtension(fileExt)
    }

    // For webview resource request
    fun getMimeTypeForUrl(url: String): String {
        val fileExt = extractFileExtension(url)
        val extensionToType = MimeTypeMap.getSingleton()
        var mimeType = extensionToType.getMimeTypeFromExtension(fileExt)
        // The built-in table is consulted only when the platform has no type for the extension, so
        // it never overrides a platform answer.
        if (mimeType.isNullOrEmpty()) {
            mimeType = when (fileExt) {
                "js" -> "application/javascript"
                "json" -> "application/json"
                "html" -> "text/html"
                "css" -> "text/css"
                "jpeg" -> "image/jpeg"
                "jpg" -> "image/jpg"
                "png" -> "image/png"
                "gif" -> "image/gif"
                else -> "*/*"
            }
        }
        return mimeType
    }
}
