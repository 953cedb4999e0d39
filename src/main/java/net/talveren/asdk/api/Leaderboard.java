/*
 * Represents a leaderboard as Gson fills it from the server, and wraps the leaderboard REST calls.
 * Each static method turns its arguments into a path and query, sends it through GreePlatform.call
 * and, on success, parses the body into the shared Page shape, handing the listener its
 * leaderboards or its scores. Failures go straight to the listener's onFailure. Thumbnails are
 * fetched separately by plain URL on a thread of their own.
 */
package net.talveren.asdk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.talveren.vendor.com.google.gson.Gson;

import org.apache.http.HeaderIterator;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * A leaderboard of the game, and its scores on the platform server.
 */
public class Leaderboard {

    private String id;
    private String name;
    private int format;
    private int formatDecimal;
    private String formatSuffix;
    private boolean secret;
    private int sort;
    private String thumbnailUrl;

    public interface LeaderboardListener {
        void onSuccess(int startIndex, int totalListSize, Leaderboard[] leaderboards);

        void onFailure(int statusCode, HeaderIterator headers, String entity);
    }

    public interface ScoreListener {
        void onSuccess(Score[] entry);

        void onFailure(int statusCode, HeaderIterator headers, String entity);
    }

    public interface SuccessListener {
        void onSuccess();

        void onFailure(int statusCode, HeaderIterator headers, String entity);
    }

    /** A user's score, ranked; its id is the leaderboard's. */
    public static class Score {
        private String id;
        private String nickname;
        private long rank;
        private long score;
        private String scoreAsString;
        private String thumbnailUrl;

        public String getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public long getRank() {
            return rank;
        }

        public long getScore() {
            return score;
        }

        /** The score as the leaderboard's format displays it. */
        public String getScoreAsString() {
            return scoreAsString;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }

    /**
     * Common Gson shape for list answers: a leaderboard list fills leaderboards, a score list
     * fills scores, and the other field stays null.
     */
    private static class Page {
        int startIndex;
        int totalResults;
        Leaderboard[] leaderboards;
        Score[] scores;
    }

    /** Loads count leaderboards from startIndex (1-based). */
    public static void loadLeaderboards(int startIndex, int count, final LeaderboardListener listener) {
        // Values go into the query as given, e.g. startIndex 1 and count 10 give
        // /leaderboards?startIndex=1&count=10.
        GreePlatform.call("GET", "/leaderboards?startIndex=" + startIndex + "&count=" + count, null, body -> {
            Page page = new Gson().fromJson(body, Page.class);
            // page.leaderboards is null if the answer has no leaderboards key.
            listener.onSuccess(page.startIndex, page.totalResults, page.leaderboards);
        }, listener::onFailure);
    }

    /**
     * Loads ranked scores: scope 0 self, 1 friends, 2 everyone; period 0 daily, 1 weekly, 2 total;
     * from startIndex (0-based).
     */
    public static void getScore(String id, int scope, int period, int startIndex, int count, final ScoreListener listener) {
        // E.g. id lb1, scope 2, period 2, startIndex 3 and count 1 give
        // /scores/lb1?scope=2&period=2&startIndex=3&count=1, one total score from everyone
        // starting at the fourth place.
        GreePlatform.call("GET", "/scores/" + id + "?scope=" + scope + "&period=" + period + "&startIndex=" + startIndex + "&count=" + count, null,
                body -> listener.onSuccess(new Gson().fromJson(body, Page.class).scores), listener::onFailure);
    }

    /** Stores the signed-in user's score. */
    public static void createScore(String id, long score, final SuccessListener listener) {
        // Sent as the form body score=<value>, e.g. score=5000; the answer's body is ignored.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                Collections.singletonList(new BasicNameValuePair("score", Long.toString(score))), StandardCharsets.UTF_8);
        GreePlatform.call("POST", "/scores/" + id, entity, body -> listener.onSuccess(), listener::onFailure);
    }

    /** Deletes the signed-in user's score. */
    public static void deleteScore(String id, final SuccessListener listener) {
        // No request body; any 2xx status counts as deleted.
        GreePlatform.call("DELETE", "/scores/" + id, null, body -> listener.onSuccess(), listener::onFailure);
    }

    /** Downloads the thumbnail on a background thread; the listener is called on the main looper. */
    public void loadThumbnail(final IconDownloadListener listener) {
        new Thread(() -> {
            Bitmap image = null;
            String error = null;
            // A malformed URL or a failed read raises IOException, whose text becomes the failure
            // entity; try-with-resources closes the stream after decoding.
            try (InputStream in = new URL(thumbnailUrl).openStream()) {
                // decodeStream returns null for data it cannot decode, and the failure below then
                // gets a null entity.
                image = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                error = e.toString();
            }
            // Copied into finals because the posted lambda can only capture effectively final
            // locals.
            final Bitmap bitmap = image;
            final String entity = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (bitmap != null) {
                    listener.onSuccess(bitmap);
                } else {
                    // Status 0, as no HTTP status applies to a download failure here.
                    listener.onFailure(0, null, entity);
                }
            });
        }).start();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }

    public int getFormatDecimal() {
        return formatDecimal;
    }

    public String getFormatSuffix() {
        return formatSuffix;
    }

    public boolean isSecret() {
        return secret;
    }

    public int getSort() {
        return sort;
    }
}
