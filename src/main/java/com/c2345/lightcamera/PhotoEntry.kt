/*
 * Immutable record of one photo's file paths, favorite flag, creation time and version list,
 * converted to and from org.json objects by json() and parse(). JSONObject.put removes keys whose
 * value is null, and parse maps missing or blank strings back to null.
 */
package com.c2345.lightcamera

import org.json.JSONArray
import org.json.JSONObject

data class PhotoEntry(
    val id: String,
    val original: String,
    val rendered: String? = null,
    val live: String? = null,
    val originalLive: String? = null,
    val favorite: Boolean = false,
    val created: Long = System.currentTimeMillis(),
    val savedUri: String? = null,
    val versions: List<String> = emptyList(),
) {
    /** 当前生效文件：优先渲染图，无则原图。 */
    val current: String
        get() = rendered ?: original

    fun json() = JSONObject()
        .put("id", id).put("original", original).put("rendered", rendered)
        .put("live", live).put("originalLive", originalLive)
        .put("favorite", favorite).put("created", created)
        .put("savedUri", savedUri)
        .put("versions", JSONArray(versions))

    companion object {
        // A missing id, original or created throws JSONException. An absent favorite reads as
        // false, and absent versions read as an empty list.
        fun parse(j: JSONObject) = PhotoEntry(
            j.getString("id"), j.getString("original"),
            j.optString("rendered").ifBlank { null },
            j.optString("live").ifBlank { null },
            j.optString("originalLive").ifBlank { null },
            j.optBoolean("favorite"), j.getLong("created"),
            j.optString("savedUri").takeIf { it.isNotBlank() },
            j.optJSONArray("versions")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty(),
        )
    }
}
