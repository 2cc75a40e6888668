/*
 * Parses the permissions reply: Gson fills success and error from the whole object, then the
 * "response" object is parsed on its own into permissions.
 */
package com.lannebex.aeris.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionsResponse {
    public boolean success;
    public ErrorInfo error;
    public Permissions permissions;

    public boolean isSuccessful() {
        return this.success;
    }

    public ErrorInfo getError() {
        return this.error;
    }

    public Permissions getPermissions() {
        return this.permissions;
    }

    /**
     * Returns null for null input or when Gson rejects the JSON. If "response" is missing or
     * cannot be parsed, the error is ignored and the envelope is still returned, with permissions
     * left as the first Gson pass set it.
     */
    public static PermissionsResponse fromJSON(JSONObject json) {
        PermissionsResponse permissionsResponse = null;
        Gson gson = new Gson();
        if (json != null) {
            try {
                permissionsResponse = (PermissionsResponse) gson.fromJson(json.toString(), PermissionsResponse.class);
                try {
                    permissionsResponse.permissions = (Permissions) gson.fromJson(json.getJSONObject("response").toString(), Permissions.class);
                } catch (JsonSyntaxException | JSONException ignored) {
                }
            } catch (JsonSyntaxException ignored) {
            }
        }
        return permissionsResponse;
    }
}
