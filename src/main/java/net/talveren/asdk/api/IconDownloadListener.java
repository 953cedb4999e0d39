/*
 * Receives a leaderboard thumbnail download's result: the decoded image, or a failure.
 */
package net.talveren.asdk.api;

import android.graphics.Bitmap;

import org.apache.http.HeaderIterator;

public interface IconDownloadListener {
    void onSuccess(Bitmap image);

    void onFailure(int statusCode, HeaderIterator headers, String entity);
}
