package com.allero.privatebrowser.adapter

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable

import com.allero.privatebrowser.net.client.HttpClient

import kotlinx.coroutines.runBlocking

import timber.log.Timber

/**
 * Suggestions are fetched over the network on every filter pass; getCount and getItem read
 * the list that the last filter pass published on the UI thread.
 */
class AutoSuggestAdapter(context: Context, val httpClient: HttpClient, textViewResourceId: Int) : ArrayAdapter<String>(context, textViewResourceId), Filterable {

    private var mData: List<String> = mutableListOf()

    override fun getCount(): Int {
        return mData.size
    }

    override fun getItem(index: Int): String {
        return mData[index]
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(
                constraint: CharSequence?
            ): FilterResults {
                val filterResults = FilterResults()
                if (constraint != null) {
                    // performFiltering runs on the Filter's worker thread, so runBlocking holds
                    // that thread until the suggestion call returns.
                    runBlocking {
                        try {
                            val data = httpClient.getGoogleAutoSuggest(constraint.toString())
                            filterResults.values = data
                            filterResults.count = data.size
                        } catch (e: Exception) {
                            Timber.e(e)
                            filterResults.values = emptyList<String>()
                            filterResults.count = 0
                        }
                    }
                }
                else {
                    filterResults.values = emptyList<String>()
                    filterResults.count = 0
                }
                return filterResults
            }

            override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?
            ) {
                // The fetched list takes over here, on the UI thread that reads it. A count of zero, or
                // null results, invalidates the list instead of refreshing it.
                @Suppress("UNCHECKED_CAST")
                (results?.values as? List<String>)?.let { mData = it }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    companion object {
        val TAG = AutoSuggestAdapter::class.java.canonicalName
    }
}
