/*
 * Drives each plug-in entry point the way Unity calls it and checks the JSON that reaches the
 * named GameObject. Every call passes a GameObject and a distinct guid, and unity(target, guid)
 * yields the matching message, whose result field the tests read. The server's data fixes the
 * expected values, such as the user alice with grade 2, two leaderboards and three scores on lb1.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.talveren.asdk.api.GreePlatform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Each plug-in call, made as Unity makes it. */
public class PluginCallsTest extends PluginTestBase {
    private final GreePlatformPlugin platform = GreePlatformPlugin.getInstance();
    private final LeaderboardPlugin leaderboards = LeaderboardPlugin.getInstance();

    @Test
    public void initializesWithEncryptedKeyAndSecret() throws Exception {
        // The key and secret arrive encrypted and the last argument is true; the test passes once
        // a local user loads with them and the application id reads 777.
        platform.initialize("777", "iUfta8qkkc/P35lkfcZs6g==", "ZtACh4PZhjpk8E5XqTlRcG8T0nbfGIsFDS96f5WJEsE=",
                "{\"serverUrl\":\"" + SERVER + "\"}", true);
        await(() -> GreePlatform.getLocalUser() != null);
        assertEquals("777", platform.getApplicationId());
    }

    @Test
    public void initializesFromConfigurationXml() {
        // Expects the id 12345 and that nothing was logged under the GreePlatformPlugin tag.
        assertEquals("12345", platform.getApplicationId());
        assertTrue(ShadowLog.getLogsForTag("GreePlatformPlugin").isEmpty());
    }

    @Test
    public void givesLocalUser() throws Exception {
        // getLocalUser hands Unity the user as JSON text, which is parsed here.
        JSONObject user = new JSONObject(platform.getLocalUser());
        assertEquals("alice", user.getString("nickname"));
        assertEquals(2, user.getInt("userGrade"));
    }

    @Test
    public void givesVersions() {
        assertEquals("1.2.0", platform.getAppVersion());
        assertEquals("1.0.0", platform.getSdkVersion());
        assertEquals("1", platform.getSdkBuild());
    }

    @Test
    public void updatesBadge() throws Exception {
        platform.updateBadgeValue();
        // The badge reaches Unity as a GreeReceiver.OnBadgeCountUpdated message carrying 3, and
        // the plug-in then reports the same count.
        await(() -> message("GreeReceiver.OnBadgeCountUpdated 3") != null);
        assertEquals(3, platform.getBadgeValue());
    }

    @Test
    public void signsRequest() throws Exception {
        // Signs and sends a raw POST to /scores/lb1 with the body {"score":4321}; Unity gets the
        // response code, 201 here, and the headers.
        platform.signRequest("Game", "g6", SERVER + "/scores/lb1", "POST", "{\"score\":4321}");
        JSONObject response = new JSONObject(unity("Game.OnSuccess", "g6").getString("result"));
        assertEquals(201, response.getInt("responseCode"));
        assertTrue(response.getJSONObject("headers").length() > 0);
        // Reading the user's own score back shows 4321, so the signed request reached the server.
        leaderboards.loadMyScores("Game", "g6b", "lb1");
        assertEquals(4321, unity("Game.OnSuccess", "g6b").getJSONArray("result").getJSONObject(0).getLong("value"));
    }

    @Test
    public void keepsNotificationSettings() {
        GreePlatformSettingsPlugin settings = GreePlatformSettingsPlugin.getInstance();
        settings.setNotificationEnabled(false);
        settings.setLocalNotificationEnabled(true);
        settings.setNotificationsAtScreenBottom(true);
        assertFalse(settings.getNotificationEnabled());
        assertTrue(settings.getLocalNotificationEnabled());
        assertTrue(settings.isNotificationsAtScreenBottom());
        // Local notification was set to its default true above, so setting false proves that the
        // write really lands.
        settings.setLocalNotificationEnabled(false);
        assertFalse(settings.getLocalNotificationEnabled());
    }

    @Test
    public void showsInviteDialogAndDismissesIt() throws Exception {
        InviteDialogPlugin invite = InviteDialogPlugin.getInstance();
        // params arrive as JSON text; this dialog is sent with the Invite button, and the closing
        // result echoes the invite's body and invitee.
        invite.show("Game", "g8", "{\"body\":\"Join me\",\"to_user_id\":[\"1002\"]}");
        unity("Game.OnDialogOpened", "g8");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject reply = new JSONObject(unity("Game.OnDialogClosed", "g8").getString("result"));
        assertEquals("Join me", reply.getString("body"));
        assertEquals("1002", reply.getJSONArray("to_user_id").getString(0));

        // This dialog is dismissed without inviting, so OnDialogClosed carries a null result.
        invite.show("Game", "g8b", "{\"body\":\"Again\"}");
        unity("Game.OnDialogOpened", "g8b");
        invite.dismiss();
        assertTrue(unity("Game.OnDialogClosed", "g8b").isNull("result"));
    }

    @Test
    public void listsLeaderboards() throws Exception {
        // Asks for up to 10 leaderboards from index 1; two come back, the first titled High score,
        // with no scores attached.
        leaderboards.loadLeaderboards("Game", "g9", 1, 10);
        JSONArray list = unity("Game.OnSuccess", "g9").getJSONArray("result");
        assertEquals(2, list.length());
        assertEquals("High score", list.getJSONObject(0).getString("title"));
        assertTrue(list.getJSONObject(0).isNull("scores"));
    }

    @Test
    public void loadsScoresByScopeAndRange() throws Exception {
        // The four loads cover self, friends, everyone and an explicit query; on lb1 they return
        // 1, 2 and 3 scores, and the user ranks 2nd.
        leaderboards.loadMyScores("Game", "g10a", "lb1");
        leaderboards.loadFriendsScores("Game", "g10b", "lb1");
        leaderboards.loadAllScores("Game", "g10c", "lb1");
        // These arguments select a single score, carol's.
        leaderboards.loadScores("Game", "g10d", "lb1", 2, 2, 3, 1);
        JSONArray mine = unity("Game.OnSuccess", "g10a").getJSONArray("result");
        assertEquals(1, mine.length());
        assertEquals(2, mine.getJSONObject(0).getInt("rank"));
        assertEquals(2, unity("Game.OnSuccess", "g10b").getJSONArray("result").length());
        assertEquals(3, unity("Game.OnSuccess", "g10c").getJSONArray("result").length());
        JSONArray third = unity("Game.OnSuccess", "g10d").getJSONArray("result");
        assertEquals(1, third.length());
        assertEquals("carol", third.getJSONObject(0).getString("nickname"));
    }

    @Test
    public void loadsIconOnce() throws Exception {
        // The icon's bytes are kept under a uuid that getIcon hands out once, so a second getIcon
        // gives null; an unknown leaderboard fails with the server's text.
        leaderboards.loadIcon("Game", "g11", "lb2");
        String uuid = unity("Game.OnSuccess", "g11").getString("result");
        byte[] png = leaderboards.getIcon(uuid);
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        // A width of 16 pixels shows that the bytes are a decodable image.
        assertEquals(16, icon.getWidth());
        assertNull(leaderboards.getIcon(uuid));
        leaderboards.loadIcon("Game", "g11b", "lb9");
        assertEquals("leaderboard not found", unity("Game.OnFailure", "g11b").getString("result"));
    }

    @Test
    public void createsScore() throws Exception {
        // A successful create reports a null result; reading back then shows 5000 ranked first.
        leaderboards.createScore("Game", "g12", "lb1", 5000);
        assertTrue(unity("Game.OnSuccess", "g12").isNull("result"));
        leaderboards.loadMyScores("Game", "g12b", "lb1");
        JSONObject mine = unity("Game.OnSuccess", "g12b").getJSONArray("result").getJSONObject(0);
        assertEquals(5000, mine.getLong("value"));
        assertEquals(1, mine.getInt("rank"));
    }

    @Test
    public void deletesScore() throws Exception {
        // After the delete, the user's own score list for lb1 is empty.
        leaderboards.deleteScore("Game", "g13", "lb1");
        unity("Game.OnSuccess", "g13");
        leaderboards.loadMyScores("Game", "g13b", "lb1");
        assertEquals(0, unity("Game.OnSuccess", "g13b").getJSONArray("result").length());
    }
}
