package com.melnetra.app.utils

import com.google.gson.Gson
import org.json.JSONObject

object JsonUtils {
    private val gson = Gson()

    /**
     * The value as JSON text; a string comes out quoted and escaped, ready to stand as a script
     * argument.
     */
    @JvmStatic
    fun toJson(value: Any?): String {
        return gson.toJson(value)
    }

    fun mapToJson(map: Map<String, *>): JSONObject {
        return JSONObject(map)
    }
}
