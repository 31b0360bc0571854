package com.obriBex.sdk.billing;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;

/**
 * Facebook账户管理类: the current Facebook user, that user's picture and logout. PayManager sets
 * callbackManager at SDK init; the login screens hand their results to it.
 */
public final class FacebookManager {
    static final String PICTURE_URL = "https://graph.facebook.com/%s/picture?type=large";
    private static FacebookManager instance;
    public CallbackManager callbackManager;

    public interface FacebookUserInfoCallback {
        void onSuccess(FacebookUserInfo facebookUserInfo);

        void onError(String errorMsg);
    }

    public interface AvatarCallback {
        void onSuccess(String uri);

        void onError(String errorMsg);
    }

    /** The Facebook user who is logged in. */
    public static final class FacebookUserInfo {
        public final String userId;

        FacebookUserInfo(String userId) {
            this.userId = userId;
        }

        @Override
        public String toString() {
            return "FacebookUserInfo{userId=" + userId + "}";
        }
    }

    public static FacebookManager getInstance() {
        if (instance == null) {
            instance = new FacebookManager();
        }
        return instance;
    }

    /** The current Facebook user, or onError when nobody is logged in to Facebook. */
    public void requestUserInfo(FacebookUserInfoCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || TextUtils.isEmpty(accessToken.getUserId())) {
            callback.onError("no Facebook user is logged in");
        } else {
            callback.onSuccess(new FacebookUserInfo(accessToken.getUserId()));
        }
    }

    /** The URL of userId's profile picture. */
    public void requestAvatarUrl(String userId, AvatarCallback callback) {
        if (TextUtils.isEmpty(userId)) {
            callback.onError("no Facebook user id");
        } else {
            callback.onSuccess(String.format(PICTURE_URL, userId));
        }
    }

    /** Forgets the current Facebook login. */
    public static void logout() {
        AccessToken.setCurrentAccessToken(null);
    }
}
