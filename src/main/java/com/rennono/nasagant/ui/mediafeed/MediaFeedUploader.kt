/*
 * Holds a repository, a context, user data and a key, and uploads that data through the repository
 * in one suspending call.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import com.rennono.nasagant.net.MediaFeedRepo
import com.rennono.nasagant.net.UserData

internal class MediaFeedUploader(
    private val repo: MediaFeedRepo,
    private val context: Context,
    private val data: UserData,
    private val key: String
) {
    suspend fun upload() {
        repo.uploadUserData(context, data, key)
    }
}
