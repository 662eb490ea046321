// Stand-in for Firebase Messaging, whose token server can't be reached here: one push token made for
// this install and kept.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val installInstance by lazy { FirebaseMessaging() }

        // No FirebaseApp is needed here; the real getInstance throws IllegalStateException when
        // the default app is not initialised.
        @JvmStatic
        fun getInstance() = installInstance
    }
}
