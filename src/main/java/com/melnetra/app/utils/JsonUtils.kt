package com.melnetra.app.utils

import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    const val EMPTY_JSON_STRING = "{}"

    /**
     * Gson instances are thread-safe, so one is shared by all callers.
     */
    private val gson = Gson()

    /**
     * The value as JSON text; a string comes out quoted and escaped, ready to stand as a script
     * argument.
     */
    @JvmStatic
    fun toJson(value: Any?): String {
        // A null value gives the text null.
        return gson.toJson(value)
    }

    fun mapToJson(map: Map<String, *>): JSONObject {
        return JSONObject(map)
    }

    /**
     * Never throws: null or text that is not a JSON object gives an empty object, so a missing key
     * surfaces only when it is read.
     */
    fun newTypeSafeJson(json: String?): JSONObject {
        return try {
            JSONObject(json ?: EMPTY_JSON_STRING)
        } catch (e: JSONException) {
            JSONObject()
        }
    }
}
