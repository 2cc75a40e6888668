/*
 * Wraps a profile JSON object; the text fields come through AppUtils.optTextOrNull, and isMe is
 * false when the key is missing.
 */
package com.lanteza.meter;

import org.json.JSONObject;

final class UserProfile
{
    private final JSONObject json;

    UserProfile(JSONObject json)
    {
        this.json = json;
    }

    String getEmail()
    {
        return AppUtils.optTextOrNull(json, "email");
    }

    boolean isMe()
    {
        return json.optBoolean("isMe");
    }

    String getName()
    {
        return AppUtils.optTextOrNull(json, "name");
    }

    String getPictureUrl()
    {
        return AppUtils.optTextOrNull(json, "pictureURL");
    }
}
