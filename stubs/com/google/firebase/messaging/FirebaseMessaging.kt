// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging), which registers with
// Google's messaging server through Google Play services, neither of which this host has. It keeps only what
// MainActivity calls: this install's registration token, made once at random, and topic subscriptions, which
// succeed, as the server is not rebuilt. Both answer with real Tasks, so their listeners run as on a device.
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val registrationToken by lazy { UUID.randomUUID().toString() }

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        Log.d("FirebaseMessaging", "Subscribed to topic: $topic")
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
