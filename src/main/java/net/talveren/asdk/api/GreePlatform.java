/*
 * Holds the SDK's process-wide state in static fields: the context, consumer key and secret,
 * configuration map, signed-in user and last badge count. Initialization, from an XML resource or
 * from explicit values, stores these and at once requests /people/@me. Every later server call
 * goes through call, which builds the URL from the serverUrl setting and sends an OAuth-signed
 * request whose answer arrives on the main looper. Initialization must come before any other
 * method, since url, the settings and the signing all read these fields.
 */
package net.talveren.asdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.talveren.asdk.core.ApplicationInfo;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.vendor.com.google.gson.Gson;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.xmlpull.v1.XmlPullParser;

/**
 * The SDK's entry point: keeps what it was initialized with and the signed-in user.
 */
public class GreePlatform {

    private static final String TAG = "GreePlatform";
    private static final String SDK_VERSION = "1.0.0";
    private static final String SDK_BUILD = "1";

    public interface BadgeListener {
        void onBadgeCountUpdated(int count);
    }

    /** The failure half of a listener, so that each listener's onFailure can take a request's failure. */
    interface Failure {
        void onFailure(int statusCode, HeaderIterator headers, String entity);
    }

    /**
     * Set by initialization and package-visible because Request reads consumerKey and
     * consumerSecret at send time and GreePlatformSettings reads context.
     */
    static Context context;
    static String consumerKey;
    static String consumerSecret;
    private static Map<String, Object> configuration;
    private static GreeUser localUser;
    private static int badgeValue;

    /**
     * Gson shape of the inbox count answer, {"count": n}; a missing count leaves 0.
     */
    private static class Badge {
        int count;
    }

    public static void initializeWithUnencryptedConsumerKeyAndSecret(Context context, String appId, String key, String secret, Map<String, Object> config, boolean isSandbox) {
        // Keeps the application context, which outlives any activity that may be passed in.
        GreePlatform.context = context.getApplicationContext();
        ApplicationInfo.initialize(appId);
        consumerKey = key;
        consumerSecret = secret;
        // Stored before the request below, because call builds its URL from configuration and
        // Request signs with the key and secret just set.
        configuration = config;
        // Cleared so getLocalUser returns null until this initialization's answer arrives on the
        // main looper; on failure it stays null and only an error is logged.
        localUser = null;
        call("GET", "/people/@me", null, body -> localUser = new Gson().fromJson(body, GreeUser.class),
                (statusCode, headers, entity) -> GLog.e(TAG, "local user not loaded: " + statusCode + " " + entity));
    }

    /**
     * Reads the configuration XML resource (tag name to text) and initializes with it; the given
     * config, if any, is laid over it.
     */
    public static void initialize(Context context, int resId, Map<String, Object> config) {
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        try {
            XmlResourceParser parser = context.getResources().getXml(resId);
            // Each non-whitespace text goes under the most recent start tag, trimmed, so
            // <applicationId>12345</applicationId> becomes applicationId mapped to 12345.
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    map.put(tag, parser.getText().trim());
                }
            }
            parser.close();
        } catch (Exception e) {
            // A missing or unreadable resource is only logged; initialization still goes ahead
            // with whatever was read plus config.
            GLog.printStackTrace(TAG, e);
        }
        if (config != null) {
            // Entries of config win over the XML's values for the same key.
            map.putAll(config);
        }
        // A key absent from both yields null here; the cast fails only if a value from config is
        // not a String.
        initializeWithUnencryptedConsumerKeyAndSecret(context, (String) map.get("applicationId"),
                (String) map.get("consumerKey"), (String) map.get("consumerSecret"), map, false);
    }

    /** The platform server's URL for a path, from the serverUrl setting. */
    public static String url(String path) {
        // Before initialization configuration is null and this throws; a missing serverUrl puts
        // the text null in front of the path.
        return configuration.get("serverUrl") + path;
    }

    /** Sends a signed request to the platform server; the body of a 2xx answer goes to success. */
    static void call(String method, String path, HttpEntity entity, final Consumer<String> success, final Failure failure) {
        // Always asynchronous and without extra headers; a success's status and headers are
        // dropped and only the body is passed on.
        new Request().oauth(url(path), method, entity, null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String body) {
                success.accept(body);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String body) {
                failure.onFailure(statusCode, headers, body);
            }
        });
    }

    public static GreeUser getLocalUser() {
        return localUser;
    }

    public static String getAppVersion() {
        try {
            // versionName of this app's installed package; null, after logging, if the package
            // manager does not know the package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GLog.printStackTrace(TAG, e);
            return null;
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getSdkBuild() {
        return SDK_BUILD;
    }

    /** Fetches the signed-in user's inbox count, keeps it and hands it to the listener. */
    public static void updateBadgeValues(final BadgeListener listener) {
        // On a failed request only an error is logged: badgeValue keeps its old value and the
        // listener is not called.
        call("GET", "/inbox/@me/count", null, body -> {
            // Stored before the listener runs, so getBadgeValues inside the listener already sees
            // the new count, e.g. 3 for {"count":3}.
            badgeValue = new Gson().fromJson(body, Badge.class).count;
            listener.onBadgeCountUpdated(badgeValue);
        }, (statusCode, headers, entity) -> GLog.e(TAG, "badge not updated: " + statusCode + " " + entity));
    }

    public static int getBadgeValues() {
        return badgeValue;
    }
}
