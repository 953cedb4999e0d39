/*
 * Checks rules the plug-in keeps between Unity and the server: ranges for start and count, score
 * text per format, invite limits and the configuration source, plus the failure paths. Each call
 * carries a guid, and unity() waits for the logged message with that guid, so replies are matched
 * by guid, not by the order they arrive in.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.TreeMap;

import net.talveren.asdk.api.GreePlatform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules and error paths that the plug-in calls rest on. */
public class PluginRulesTest extends PluginTestBase {
    private final GreePlatformPlugin platform = GreePlatformPlugin.getInstance();
    private final LeaderboardPlugin leaderboards = LeaderboardPlugin.getInstance();

    @Test
    public void clampsStartIndexAndCount() throws Exception {
        // The server reads startIndex as 1-based, and subList throws on a negative start, so an
        // OnSuccess for -3 and 0 shows the plug-in raised both into a range the server accepts.
        leaderboards.loadLeaderboards("Game", "r1", -3, 0);
        leaderboards.loadScores("Game", "r1b", "lb1", 2, 2, 0, 0);
        assertEquals(2, unity("Game.OnSuccess", "r1").getJSONArray("result").length());
        JSONArray scores = unity("Game.OnSuccess", "r1b").getJSONArray("result");
        assertEquals(3, scores.length());
        // Ranks only grow along the server's list, so rank 1 in first place means reading began at
        // index 0.
        assertEquals(1, scores.getJSONObject(0).getInt("rank"));
    }

    @Test
    public void formatZeroJoinsSuffixOthersTakeServerString() throws Exception {
        leaderboards.loadMyScores("Game", "r2", "lb1");
        leaderboards.loadAllScores("Game", "r2b", "lb2");
        assertEquals("1200 pts", unity("Game.OnSuccess", "r2").getJSONArray("result").getJSONObject(0).getString("formattedvalue"));
        // The server's text is the score scaled by formatDecimal plus a space and the suffix, e.g.
        // 6543 with two decimals and suffix "sec" gives "65.43 sec".
        assertEquals("65.43 sec", unity("Game.OnSuccess", "r2b").getJSONArray("result").getJSONObject(0).getString("formattedvalue"));
    }

    @Test
    public void inviteCapsInviteesAndLeavesOutEmptyMessage() throws Exception {
        StringBuilder ids = new StringBuilder("\"u0\"");
        for (int i = 1; i < 20; i++) {
            ids.append(",\"u").append(i).append('"');
        }
        InviteDialogPlugin.getInstance().show("Game", "r3", "{\"body\":\"\",\"to_user_id\":[" + ids + "]}");
        // Awaiting this also idles the main looper, so whatever was posted to build the dialog has
        // run before the click.
        unity("Game.OnDialogOpened", "r3");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject reply = new JSONObject(unity("Game.OnDialogClosed", "r3").getString("result"));
        assertFalse(reply.has("body"));
        // The server echoes to_user_id and adds body only if it was sent, so these show that
        // twenty ids were cut to 15 and the empty body was left out.
        assertEquals(15, reply.getJSONArray("to_user_id").length());
    }

    @Test
    public void sdkReadsTheSameConfigurationAsTheFallback() throws Exception {
        GreePlatform.initializeWithUnencryptedConsumerKeyAndSecret(activity, "1", "k", "s", new TreeMap<String, Object>(), false);
        GreePlatform.initialize(activity, RR.xml("gree_platform_configuration"), null);
        await(() -> GreePlatform.getLocalUser() != null);
        assertEquals("12345", platform.getApplicationId());
    }

    @Test
    public void wrongConsumerKeyEndsInFailure() throws Exception {
        TreeMap<String, Object> config = new TreeMap<String, Object>();
        config.put("serverUrl", SERVER);
        GreePlatform.initializeWithUnencryptedConsumerKeyAndSecret(activity, "1", "wrong", "wrong", config, false);
        leaderboards.loadLeaderboards("Game", "r5", 1, 10);
        platform.signRequest("Game", "r5b", SERVER + "/people/@me", "GET", "{}");
        assertTrue(unity("Game.OnFailure", "r5").getString("result").contains("unknown consumer key"));
        assertEquals(401, new JSONObject(unity("Game.OnFailure", "r5b").getString("result")).getInt("responseCode"));
        // With every request rejected, getLocalUser gives the text "null", and the user from setup
        // is not kept.
        assertEquals("null", platform.getLocalUser());
    }

    @Test
    public void malformedJsonEndsInFailure() throws Exception {
        InviteDialogPlugin.getInstance().show("Game", "r6", "{oops");
        platform.signRequest("Game", "r6b", SERVER + "/people/@me", "GET", "{oops");
        platform.initialize("55", "iUfta8qkkc/P35lkfcZs6g==", "ZtACh4PZhjpk8E5XqTlRcG8T0nbfGIsFDS96f5WJEsE=", "{oops", true);
        // The sleep lets background work post to the main looper, and idle runs it, so a late
        // dialog or reply is in place before the asserts.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(unity("Game.OnFailure", "r6"));
        // The server never answers with 0, so this failure came without any HTTP status.
        assertEquals(0, new JSONObject(unity("Game.OnFailure", "r6b").getString("result")).getInt("responseCode"));
        assertEquals("55", platform.getApplicationId());
    }
}
