package com.obriBex.sdk.f;

/**
 * The SDK's fixed values.
 */
public final class Constants {
    public static final String logTag = "obriBexSDK";
    /** Key that signs the payment report; the platform knows it too. */
    public static final String appKey = "obriBex-app-key";
    /** Sent as "paysource" with a payment report. */
    public static final String payChannel = "googleplay";
    /** Sent as "channel" with login and binding requests. */
    public static final String channel = "google";
    /** Sent as "operator" with login and binding requests. */
    public static final String operator = "obriBex";
    /** The game id that PayManager sends as "gameid". */
    public static final int gameId = 1;

    private Constants() {
    }
}
