/*
 * Static holder of the application id; each initialization overwrites it, and it is null before
 * the first.
 */
package net.talveren.asdk.core;

/**
 * The application id that the SDK was initialized with.
 */
public class ApplicationInfo {
    private static String id;

    public static void initialize(String applicationId) {
        id = applicationId;
    }

    public static String getId() {
        return id;
    }
}
