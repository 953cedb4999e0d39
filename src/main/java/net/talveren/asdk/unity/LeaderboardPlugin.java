/*
 * Exposes leaderboard operations to Unity and answers each one with a success or failure message
 * addressed by GameObject name and guid. Fetched Leaderboard objects are cached by ID in a static
 * map. loadScores and loadThumbnail check that cache first and refill it with a full listing on a
 * miss, because score formatting and icon download need the Leaderboard object. Downloaded icons
 * are held in a second static map under a random UUID that is sent to Unity, and getIcon later
 * hands each one over once as PNG bytes.
 */
package net.talveren.asdk.unity;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.talveren.asdk.api.IconDownloadListener;
import net.talveren.asdk.api.Leaderboard;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

/**
 * リーダーボードUnityプラグイン.
 * 
 */
public class LeaderboardPlugin extends UnityMessageSender {

    private static final String TAG = "LeaderboardPlugin";
    private static LeaderboardPlugin plugin = new LeaderboardPlugin();

    private LeaderboardPlugin() {
    }

    public static LeaderboardPlugin getInstance() {
        return plugin;
    }

    /**
     * Used as the count when a caller passes a count below 1.
     */
    private static final int MAX_SCORE_COUNT = 65535;
    /**
     * Used as the count when a caller passes a count below 1 and for the full listings that refill
     * the cache.
     */
    private static final int MAX_LEADERBOARD_COUNT = 65535;

    /**
     * Shared by all calls. loadLeaderboards and loadScores clear it before refilling, so after a
     * partial page it holds only that page; loadThumbnail adds entries without clearing.
     */
    private static HashMap<String, Leaderboard> loadedLeaderboards = new HashMap<String, Leaderboard>();
    /**
     * Holds each downloaded icon until getIcon removes it; an icon whose UUID is never claimed
     * stays here.
     */
    private static HashMap<String, Bitmap> loadedImage = new HashMap<String, Bitmap>();

    /**
     * リーダーボードリストを取得する.
     * 
     * @param gameObjectName
     *            メッセージの送信先となるGameObjectの名前
     * @param guid
     *            メッセージのIdentifierに指定する値
     * @param startIndex
     *            取得開始位置（1未満の場合は1）
     * @param count
     *            取得件数（1未満の場合は最大件数）
     */
    public void loadLeaderboards(final String gameObjectName, final String guid, final int startIndex, final int count) {
        GLog.v(TAG, "loadLeaderboards");
        // Clamping example: (startIndex 0, count -1) requests (1, 65535); values already at 1 or
        // above pass through unchanged.
        int tmpStartIndex = startIndex;
        int tmpCount = count;
        if (tmpStartIndex < 1) {
            tmpStartIndex = 1;
        }
        if (tmpCount < 1) {
            tmpCount = MAX_LEADERBOARD_COUNT;
        }
        Leaderboard.loadLeaderboards(tmpStartIndex, tmpCount, new Leaderboard.LeaderboardListener() {

            @Override
            public void onSuccess(int index, int totalListSize, Leaderboard[] leaderboards) {
                // The cache is replaced by this page of results, so a later loadScores for a board
                // outside the page triggers a fresh full listing.
                loadedLeaderboards.clear();
                for (Leaderboard lb : leaderboards) {
                    loadedLeaderboards.put(lb.getId(), lb);
                }
                // Each leaderboard is flattened to a map before sending, in the order the listing
                // returned them.
                List<HashMap<String, Object>> infos = toHashMaps(leaderboards);
                sendSuccessMessage(gameObjectName, guid, infos);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String entity) {
                // The failure carries only the response body; the status code and headers are
                // dropped.
                sendFailureMessage(gameObjectName, guid, entity);
            }
        });
    }

    /**
     * 自分のスコア取得する.
     * 
     * @param gameObjectName
     *            メッセージの送信先となるGameObjectの名前
     * @param guid
     *            メッセージのIdentifierに指定する値
     * @param leaderboardId
     *            リーダーボードのID
     */
    public void loadMyScores(final String gameObjectName, final String guid, final String leaderboardId) {
        // The three shortcut methods differ only in scope (0 self, 1 friends, 2 everyone); each
        // passes period 2, start 1 and the maximum count.
        loadScores(gameObjectName, guid, leaderboardId, 0,
                2, 1, MAX_SCORE_COUNT		);
    }

    /**
     * 友達スコア取得する.
     * 
     * @param gameObjectName
     *            メッセージの送信先となるGameObjectの名前
     * @param guid
     *            メッセージのIdentifierに指定する値
     * @param leaderboardId
     *            リーダーボードのID
     */
    public void loadFriendsScores(final String gameObjectName, final String guid, final String leaderboardId) {
        loadScores(gameObjectName, guid, leaderboardId, 1,
                2, 1, MAX_SCORE_COUNT		);
    }

    /**
     * 全員のスコア取得する.
     * 
     * @param gameObjectName
     *            メッセージの送信先となるGameObjectの名前
     * @param guid
     *            メッセージのIdentifierに指定する値
     * @param leaderboardId
     *            リーダーボードのID
     */
    public void loadAllScores(final String gameObjectName, final String guid, final String leaderboardId) {
        loadScores(gameObjectName, guid, leaderboardId, 2,
                2, 1, MAX_SCORE_COUNT		);
    }

    /**
     * スコア取得する.
     * 
     * @param gameObjectName
     *            メッセージの送信先となるGameObjectの名前
     * @param guid
     *            メッセージのIdentifierに指定する値
     * @param leaderboardId
     *            リーダーボードのID
     * @param scope
     *            ユーザーの範囲（0: 自分, 1: 友達, 2: 全員）
     * @param period
     *            期間
     * @param startIndex
     *            取得開始位置（1未満の場合は1）
     * @param count
     *            取得件数（1未満の場合は最大件数）
     */
    public void loadScores(final String gameObjectName, final String guid, final String leaderboardId, final int scope, final int period, final int startIndex, final int count) {
        GLog.v(TAG, "loadScores");
        // On a cache hit the score request goes out directly; on a miss the full list is fetched
        // first, the cache is rebuilt, and the board is looked up from it.
        if (loadedLeaderboards.containsKey(leaderboardId)) {
            Leaderboard lb = loadedLeaderboards.get(leaderboardId);
            _loadScores(gameObjectName, guid, leaderboardId, scope, period, startIndex, count, lb);
        } else {
            Leaderboard.loadLeaderboards(1, MAX_LEADERBOARD_COUNT, new Leaderboard.LeaderboardListener() {

                @Override
                public void onSuccess(int index, int totalListSize, Leaderboard[] leaderboards) {
                    loadedLeaderboards.clear();
                    for (Leaderboard lb : leaderboards) {
                        loadedLeaderboards.put(lb.getId(), lb);
                    }
                    Leaderboard lb = loadedLeaderboards.get(leaderboardId);
                    _loadScores(gameObjectName, guid, leaderboardId, scope, period, startIndex, count, lb);
                }

                @Override
                public void onFailure(int statusCode, HeaderIterator headerIterator, String entity) {
                    sendFailureMessage(gameObjectName, guid, entity);
                }
            });
        }
    }

    /**
     * Clamps start and count the same way loadLeaderboards does, then subtracts one from the start
     * before the request, e.g. startIndex 1 is sent as 0 and 11 as 10.
     */
    private void _loadScores(final String gameObjectName, final String guid, final String leaderboardId, final int scope, final int period, final int startIndex, final int count, final Leaderboard lb) {
        int tmpStartIndex = startIndex;
        int tmpCount = count;
        if (tmpStartIndex < 1) {
            tmpStartIndex = 1;
        }
        if (tmpCount < 1) {
            tmpCount = MAX_SCORE_COUNT;
        }

        Leaderboard.getScore(leaderboardId, scope, period, tmpStartIndex - 1, tmpCount, new Leaderboard.ScoreListener() {
            @Override
            public void onSuccess(Leaderboard.Score[] scores) {
                // lb supplies the format and suffix used to build each formattedvalue.
                List<HashMap<String, Object>> infos = toHashMaps(lb, scores);
                sendSuccessMessage(gameObjectName, guid, infos);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String entity) {
                sendFailureMessage(gameObjectName, guid, entity);
            }
        });
    }

    /**
     * リーダーボードアイコンを取得する.
     * 
     * @param gameObjectName
     *            メッセージの送信先となるGameObjectの名前
     * @param guid
     *            メッセージのIdentifierに指定する値
     * @param leaderboardId
     *            リーダーボードのID
     */
    public void loadIcon(final String gameObjectName, final String guid, final String leaderboardId) {
        GLog.v(TAG, "loadIcon");
        loadThumbnail(gameObjectName, guid, leaderboardId);
    }
    
    /**
     * リーダーボードアイコンを取得する.
     * 
     * @param gameObjectName
     *            メッセージの送信先となるGameObjectの名前
     * @param guid
     *            メッセージのIdentifierに指定する値
     * @param leaderboardId
     *            リーダーボードのID
     */
    public void loadThumbnail(final String gameObjectName, final String guid, final String leaderboardId) {
        // Same cache-or-refill pattern as loadScores, except that this refill merges into the
        // cache without clearing it, and an ID still missing after the listing is reported as
        // leaderboard not found.
        if (loadedLeaderboards.containsKey(leaderboardId)) {
            Leaderboard lb = loadedLeaderboards.get(leaderboardId);
            lb.loadThumbnail(new IconDownloadListener() {

                @Override
                public void onSuccess(Bitmap bmp) {
                    // 取得した画像はUUIDをキーにして保持する
                    String uuid = UUID.randomUUID().toString();
                    // A fresh UUID per download means the same icon fetched twice is stored twice
                    // under different keys; only the key is sent to Unity, never the bitmap.
                    loadedImage.put(uuid, bmp);
                    sendSuccessMessage(gameObjectName, guid, uuid);
                }

                @Override
                public void onFailure(int statusCode, HeaderIterator headerIterator, String entity) {
                    sendFailureMessage(gameObjectName, guid, entity);
                }
            });
        } else {
            // Requests the full range from index 1 so that any existing board ID can be resolved.
            Leaderboard.loadLeaderboards(1, MAX_LEADERBOARD_COUNT, new Leaderboard.LeaderboardListener() {
                
                @Override
                public void onSuccess(int index, int totalListSize, Leaderboard[] leaderboards) {
                    for (Leaderboard lb : leaderboards) {
                        loadedLeaderboards.put(lb.getId(), lb);
                    }
                    Leaderboard lb = loadedLeaderboards.get(leaderboardId);
                    if (lb == null) {
                        sendFailureMessage(gameObjectName, guid, "leaderboard not found");
                        return;
                    }
                    lb.loadThumbnail(new IconDownloadListener() {

                        @Override
                        public void onSuccess(Bitmap bmp) {
                            // 取得した画像はUUIDをキーにして保持する
                            String uuid = UUID.randomUUID().toString();
                            loadedImage.put(uuid, bmp);
                            sendSuccessMessage(gameObjectName, guid, uuid);
                        }

                        @Override
                        public void onFailure(int statusCode, HeaderIterator headerIterator, String entity) {
                            sendFailureMessage(gameObjectName, guid, entity);
                        }
                    });
                }
                
                @Override
                public void onFailure(int statusCode, HeaderIterator headerIterator, String entity) {
                    sendFailureMessage(gameObjectName, guid, entity);
                }
            });
        }
    }

    /**
     * キャッシュ中のアイコンをバイト配列の形式で取得する.
     * 
     * @param uuid
     *            キャッシュ中のリーダーボードアイコンに割り当てられたID
     * @return キャッシュ中のリーダーボードアイコン
     */
    public byte[] getIcon(String uuid) {
        // Retrieval happens once only: the bitmap is removed as it is read, so a second call with
        // the same UUID logs an error and returns null. PNG is lossless, so the quality value 100
        // has no effect on the output.
        if (loadedImage.containsKey(uuid)) {
            Bitmap bmp = loadedImage.remove(uuid);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            return os.toByteArray();
        } else {
            GLog.e(TAG, "Not found bitmap specified by uuid");
            return null;
        }
    }

    /**
     * スコア登録する.
     * 
     * @param gameObjectName
     *            メッセージの送信先となるGameObjectの名前
     * @param guid
     *            メッセージのIdentifierに指定する値
     * @param leaderboardId
     *            リーダーボードのID
     * @param score
     *            登録するスコア
     */
    public void createScore(final String gameObjectName, final String guid, final String leaderboardId, final long score) {
        GLog.v(TAG, "createScore");
        // Success carries no payload; Unity learns only that the request was accepted.
        Leaderboard.createScore(leaderboardId, score, new Leaderboard.SuccessListener() {

            @Override
            public void onSuccess() {
                sendSuccessMessage(gameObjectName, guid, null);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String entity) {
                sendFailureMessage(gameObjectName, guid, entity);
            }
        });
    }

    /**
     * スコア削除する.
     * 
     * @param gameObjectName
     *            メッセージの送信先となるGameObjectの名前
     * @param guid
     *            メッセージのIdentifierに指定する値
     * @param leaderboardId
     *            リーダーボードのID
     */
    public void deleteScore(final String gameObjectName, final String guid, final String leaderboardId) {
        GLog.v(TAG, "deleteScore");
        // Like createScore, this reports success with a null payload and passes only the failure
        // body through.
        Leaderboard.deleteScore(leaderboardId, new Leaderboard.SuccessListener() {

            @Override
            public void onSuccess() {
                sendSuccessMessage(gameObjectName, guid, null);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String entity) {
                sendFailureMessage(gameObjectName, guid, entity);
            }
        });

    }

    /**
     * Every map gets the same key set: fixed placeholders (loading false; scope, range and score
     * fields null) next to the real metadata taken from the Leaderboard.
     */
    private List<HashMap<String, Object>> toHashMaps(Leaderboard[] leaderboards) {
        List<HashMap<String, Object>> infos = new ArrayList<HashMap<String, Object>>();
        for (Leaderboard lb : leaderboards) {
            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("loading", false);
            map.put("id", lb.getId());
            map.put("userScope", null);
            map.put("range", null);
            map.put("timeScope", null);
            map.put("localUserScore", null);
            map.put("maxRange", null);
            map.put("scores", null);

            map.put("title", lb.getName());
            map.put("format", lb.getFormat());
            map.put("formatDecimal", lb.getFormatDecimal());
            map.put("formatSuffix", lb.getFormatSuffix());
            map.put("isSecret", lb.isSecret());
            map.put("sortOrder", lb.getSort());
            infos.add(map);
        }
        return infos;
    }

    /**
     * Format 0 renders as the raw number, a space and the suffix, e.g. score 1200 with suffix pts
     * gives "1200 pts"; any other format uses the score's own string form. date is always null.
     */
    private List<HashMap<String, Object>> toHashMaps(Leaderboard lb, Leaderboard.Score[] scores) {
        List<HashMap<String, Object>> infos = new ArrayList<HashMap<String, Object>>();
        for (Leaderboard.Score score : scores) {
            HashMap<String, Object> map = new HashMap<String, Object>();

            // This key is filled from the score's getId, not from lb.
            map.put("leaderboardID", score.getId());
            map.put("value", score.getScore());
            map.put("date", null);
            if (lb.getFormat() == 0) {
                map.put("formattedvalue", Long.toString(score.getScore()) + " " + lb.getFormatSuffix());
            } else {
                map.put("formattedvalue", score.getScoreAsString());
            }
            map.put("nickname", score.getNickname());
            map.put("rank", score.getRank());
            map.put("avatarUrl", score.getThumbnailUrl());
            infos.add(map);
        }
        return infos;
    }

}
