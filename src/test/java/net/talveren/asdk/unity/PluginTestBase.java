/*
 * Shared setup for the plug-in tests: before each test it starts the local platform server on port
 * 18480, builds a Robolectric activity, hands it to UnityPlayer.currentActivity, initializes the
 * plug-in and waits for a local user, and after each test it stops the server. Messages sent to
 * Unity are read back from the log under the tag "Unity".
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import net.talveren.asdk.api.GreePlatform;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.PlatformServer;

/** Plays Unity's part: the platform stand-in on the configured port, an activity, the SDK initialized from the XML. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    static final String SERVER = "http://127.0.0.1:18480";
    PlatformServer server;
    Activity activity;

    @Before
    public void startUnity() throws Exception {
        server = PlatformServer.start(18480);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        GreePlatformPlugin.getInstance().initialize();
        await(() -> GreePlatform.getLocalUser() != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit; each pass runs queued main-looper tasks, which Robolectric only runs
        // when the looper is idled, then sleeps 10 ms so server and background threads can
        // progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The first Unity message that starts with the prefix, or null. */
    static String message(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    /** Waits for Unity's message to gameObject.method with this guid and returns it. */
    static JSONObject unity(String gameObjectMethod, String guid) throws Exception {
        // The prefix includes the guid's closing quote, so guid r1 never matches r1b; substring
        // then drops "Game.OnSuccess " and keeps only the JSON.
        String prefix = gameObjectMethod + " {\"guid\":\"" + guid + "\"";
        await(() -> message(prefix) != null);
        return new JSONObject(message(prefix).substring(gameObjectMethod.length() + 1));
    }
}
