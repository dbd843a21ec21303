package com.melnetra.app.utils

import org.json.JSONException
import org.json.JSONObject

object JsonUtils2 {
    const val EMPTY_JSON_STRING = "{}"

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
