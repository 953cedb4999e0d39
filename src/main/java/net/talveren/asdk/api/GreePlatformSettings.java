/*
 * Reads and writes three boolean notification switches in a private SharedPreferences file named
 * gree_platform_settings, defaulting to on, on and off when never set.
 */
package net.talveren.asdk.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The platform's settings, kept in the game's SharedPreferences.
 */
public class GreePlatformSettings {

    /**
     * Uses GreePlatform.context, so the platform must be initialized first or this throws.
     */
    private static SharedPreferences preferences() {
        return GreePlatform.context.getSharedPreferences("gree_platform_settings", Context.MODE_PRIVATE);
    }

    private static void set(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after a set sees the new value.
        preferences().edit().putBoolean(key, value).apply();
    }

    public static boolean getNotificationEnabled() {
        return preferences().getBoolean("notificationEnabled", true);
    }

    public static void setNotificationEnabled(boolean isEnable) {
        set("notificationEnabled", isEnable);
    }

    public static boolean getLocalNotificationEnabled() {
        return preferences().getBoolean("localNotificationEnabled", true);
    }

    public static void setLocalNotificationEnabled(boolean isEnable) {
        set("localNotificationEnabled", isEnable);
    }

    public static boolean isNotificationsAtScreenBottom() {
        return preferences().getBoolean("notificationsAtScreenBottom", false);
    }

    public static void setNotificationsAtScreenBottom(boolean isBottom) {
        set("notificationsAtScreenBottom", isBottom);
    }
}
