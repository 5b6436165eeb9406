// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which sends events to Google's
// servers through Google Play services, neither of which this host has. It keeps only what MainActivity calls,
// and writes each event to the Android log under the tag "FA", with its name and params.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FA", "Logging event: $name, params: $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
