/*
 * Shares one Gson instance through a private-constructor singleton; fromJson returns null when
 * given null JSON text, as Gson does.
 */
package com.melnetra.app.utils

import com.google.gson.Gson

class JsonParser private constructor() {
    private val gson = Gson()

    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        return gson.fromJson(json, clazz)
    }

    companion object {
        private val instance = JsonParser()

        @JvmStatic
        fun getInstance(): JsonParser {
            return instance
        }
    }
}
