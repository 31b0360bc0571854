package com.obriBex.sdk.e;

/**
 * The game's callback for login and payment results.
 */
public interface ResultCallback {
    void onResult(int code, String message);

    void onError(int code, String message);
}
