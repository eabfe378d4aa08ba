// Stand-in for the Firebase SDK's options (push service stand-in): holds what the app sets.
package com.google.firebase

class FirebaseOptions private constructor(
    val apiKey: String?, val applicationId: String?, val projectId: String?, val gcmSenderId: String?,
) {
    class Builder {
        private var apiKey: String? = null
        private var applicationId: String? = null
        private var projectId: String? = null
        private var gcmSenderId: String? = null
        fun setApiKey(v: String) = apply { apiKey = v }
        fun setApplicationId(v: String) = apply { applicationId = v }
        fun setProjectId(v: String) = apply { projectId = v }
        fun setGcmSenderId(v: String) = apply { gcmSenderId = v }
        /**
         * Builds even without an application id here, unlike Firebase, which throws.
         */
        fun build() = FirebaseOptions(apiKey, applicationId, projectId, gcmSenderId)
    }
}
