/*
 * Runs the whole flow end to end under Robolectric: starts the platform server on port 18480,
 * gives Unity a current activity, initializes the platform plug-in and waits for the signed-in
 * user. It then prints the ids and versions, fires a badge update and two leaderboard calls, and
 * prints the three messages Unity gets.
 */
package net.talveren.asdk.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.PlatformServer;

/** Plays Unity's part: starts the platform stand-in, initializes from the XML, calls the plug-ins and prints what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void playUnity() throws Exception {
        PlatformServer server = PlatformServer.start(18480);
        // Set before any plug-in call, because RR reads UnityPlayer.currentActivity to find the
        // game's resources.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GreePlatformPlugin platform = GreePlatformPlugin.getInstance();
        platform.initialize();
        PluginTestBase.await(() -> !platform.getLocalUser().equals("null"));
        System.out.println("getLocalUser: " + platform.getLocalUser());
        System.out.println("application " + platform.getApplicationId() + " " + platform.getAppVersion() + ", SDK " + platform.getSdkVersion());
        platform.updateBadgeValue();
        LeaderboardPlugin.getInstance().loadLeaderboards("Game", "1", 1, 10);
        LeaderboardPlugin.getInstance().loadAllScores("Game", "2", "lb1");
        // Each of the three calls above answers Unity once, so the wait ends when all three
        // messages have arrived.
        PluginTestBase.await(() -> ShadowLog.getLogsForTag("Unity").size() == 3);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
        }
        server.stop();
    }
}
