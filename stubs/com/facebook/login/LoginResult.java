/*
 * Stand-in: the result of a Facebook login.
 */
package com.facebook.login;

import java.util.Set;

/**
 * Holds only the granted permissions; Facebook's also gives the access token.
 */
public final class LoginResult {
    private final Set<String> recentlyGrantedPermissions;

    public LoginResult(Set<String> recentlyGrantedPermissions) {
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }
}
