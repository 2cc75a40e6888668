/*
 * Single allow flag, set through the constructor or by Gson.
 */
package com.lannebex.aeris.model;

public class Permission {
    public boolean allow;

    public Permission(boolean allow) {
        this.allow = allow;
    }
}
