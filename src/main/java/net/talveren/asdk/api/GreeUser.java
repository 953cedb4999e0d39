/*
 * Plain data object filled by Gson from the /people/@me answer; fields the JSON lacks stay null,
 * or 0 for userGrade.
 */
package net.talveren.asdk.api;

/**
 * A platform user, as the server sends it.
 */
public class GreeUser {
    private String id;
    private String nickname;
    private String displayName;
    private int userGrade;
    private String region;
    private String aboutMe;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUserGrade() {
        return userGrade;
    }

    public String getRegion() {
        return region;
    }

    public String getAboutMe() {
        return aboutMe;
    }
}
