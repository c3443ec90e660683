package com.allero.privatebrowser.net.client

import android.content.Context
import android.preference.PreferenceManager
import io.ktor.client.engine.android.Android
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Url
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import org.json.JSONArray
import timber.log.Timber

class HttpClient(val context: Context) {
    // Fully qualified, since this class shares the Ktor client's name
    val client = io.ktor.client.HttpClient(Android) {
        engine {
            // Both timeouts are in milliseconds, so 50 seconds each.
            connectTimeout = 50000
            socketTimeout = 50000
        }
    }

    /**
     * Encoding the query keeps spaces, & or # inside the q parameter.
     */
    suspend fun getGoogleAutoSuggest(query: String) = client.get<HttpResponse>(Url("${suggestUrl()}${URLEncoder.encode(query, "utf8")}")).let {
        // Element 1 of the returned JSON array becomes the suggestion list; any other response
        // shape throws.
        val result = InputStreamReader(it.content.toInputStream(), Charsets.UTF_8).readText()
        Timber.d("getGoogleAutoSuggest: $result")

        (JSONArray(result)[1] as JSONArray).run { List(length()) {get(it).toString()} }
    }

    /**
     * The suggest address, to which the query is appended. It is a setting, so a run can point it
     * at a stand-in.
     */
    private fun suggestUrl() = PreferenceManager.getDefaultSharedPreferences(context).getString(SUGGEST_URL, DEFAULT_SUGGEST_URL)

    companion object {
        const val SUGGEST_URL = "suggest_url"
        const val DEFAULT_SUGGEST_URL = "https://suggestqueries.google.com/complete/search?client=firefox&q="
    }
}
