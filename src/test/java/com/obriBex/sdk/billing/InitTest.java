package com.obriBex.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.obriBex.example.GameHost;
import com.obriBex.sdk.R;
import com.obriBex.sdk.SdkTestBase;
import com.obriBex.sdk.f.SharePrefs;

import org.junit.Test;
import org.xutils.x;

/** Jobs 1 and 2: app start, and SDK init through the server chain of ServerConfig. */
public class InitTest extends SdkTestBase {

    @Test
    public void appStartInitialisesXutilsAndAdjust() {
        assertTrue(x.app() instanceof com.obriBex.sdk.GlobalApplication);
        assertTrue(Adjust.isEnabled());
    }

    @Test
    public void initFetchesEveryEndpointAndTellsTheGame() throws Exception {
        startGame(true);
        assertTrue(GameHost.pump(() -> game.shown().contains("init: ")));
        String platform = host.platform.host();
        assertEquals(platform, ServerConfig.platformHost);
        assertEquals(platform + "/v1/user/guest.json", ServerConfig.guestLoginUrl);
        assertEquals(platform + "/v1/payment/complete.json", ServerConfig.paymentCompleteUrl);
        assertEquals(platform + "/game/?language=en&username=", ServerConfig.loginUrl);
    }

    @Test
    public void aNewPlatformHostClearsTheStoredLoginButKeepsTheHost() throws Exception {
        host = new GameHost(true);
        SharePrefs.put(host.app, "platformHost", "http://old.example");
        SharePrefs.put(host.app, "loginUid", "7");
        game = host.launchGame();
        GameHost.pump(() -> game.shown().contains("init: "));
        assertEquals("", pref("loginUid"));
        assertEquals(host.platform.host(), pref("platformHost"));
    }

    @Test
    public void anUnreachablePlatformShowsTheNetworkToastAndRetriesSixTimes() throws Exception {
        ServerConfig.retryCount = 0;
        startGame(false);
        assertTrue(GameHost.pump(() -> ServerConfig.retryCount == 7));
        assertEquals(text(R.string.sdk_network_fail), toast());
        assertFalse(game.shown().contains("init"));
    }
}
