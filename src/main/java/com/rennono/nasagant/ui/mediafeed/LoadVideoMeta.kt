/*
 * Asks the repository for one feed entry's video metadata, using the entry's path as the relative
 * path; a null result is passed straight through.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo
import com.rennono.nasagant.net.VideoMeta

internal suspend fun loadVideoMeta(
    repo: MediaFeedRepo,
    context: Context,
    entry: MediaEntry,
    metaKey: String,
): VideoMeta? = repo.fetchVideoMeta(context = context, relativePath = entry.path, metaKey = metaKey)
