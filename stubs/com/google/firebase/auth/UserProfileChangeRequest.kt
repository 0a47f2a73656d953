// Stand-in for Firebase Authentication: a change of display name and/or photo.
package com.google.firebase.auth

import android.net.Uri

/**
 * The fields are internal here, while the public class offers getDisplayName() and getPhotoUri().
 */
class UserProfileChangeRequest private constructor(
    internal val displayName: String?,
    internal val displayNameSet: Boolean,
    internal val photoUri: Uri?,
    internal val photoUriSet: Boolean,
) {
    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false
        private var photoUri: Uri? = null
        private var photoUriSet = false

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName; displayNameSet = true }

        fun setPhotoUri(photoUri: Uri?) = apply { this.photoUri = photoUri; photoUriSet = true }

        fun build() = UserProfileChangeRequest(displayName, displayNameSet, photoUri, photoUriSet)
    }
}
