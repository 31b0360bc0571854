package com.obriBex.sdk.e;

/**
 * The game's callback for SDK init.
 */
public interface StringCallback {
    void onSuccess(String message);

    void onFailure(String message);
}
