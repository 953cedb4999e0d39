/*
 * Copies a user's six fields into a map that UnityMessageSender can wrap as JSON; a null user
 * gives null, and fields the user lacks stay as keys with null values.
 */
package net.talveren.asdk.unity;

import java.util.HashMap;

import net.talveren.asdk.api.GreeUser;

/**
 * A user's fields as a map for Unity.
 */
public class UserPlugin {
    public static HashMap<String, Object> toHashMap(GreeUser user) {
        if (user == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", user.getId());
        map.put("nickname", user.getNickname());
        map.put("displayName", user.getDisplayName());
        map.put("userGrade", user.getUserGrade());
        map.put("region", user.getRegion());
        map.put("aboutMe", user.getAboutMe());
        return map;
    }
}
