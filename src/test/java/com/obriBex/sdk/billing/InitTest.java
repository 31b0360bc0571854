/*
 * Tests app start and the SDK's init chain in ServerConfig against a local platform. Once the game
 * shows its init line, ServerConfig's static URLs must all point at that platform. Other tests
 * change stored preferences before launch, or stop the platform to watch the retry count. The last
 * test calls fetchLoginUrl and fetchBaseUrl directly against a server at the wrong path and
 * against a plain HTML page, collecting what each reports through a StringCallback.
 */
package com.obriBex.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.obriBex.example.GameHost;
import com.obriBex.platform.PlatformServer;
import com.obriBex.sdk.R;
import com.obriBex.sdk.SdkTestBase;
import com.obriBex.sdk.e.StringCallback;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.f.SharePrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.xutils.x;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** App start, and SDK init through the server chain of ServerConfig. */
public class InitTest extends SdkTestBase {

    @Test
    public void appStartInitialisesXutilsAndAdjust() {
        // x.app() is the application that xUtils was initialised with, so this shows the SDK's
        // GlobalApplication set it up at start.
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
        // Each URL is the platform host plus a fixed path. The login URL ends in username= so that
        // a user name can be appended to it.
        assertEquals(platform + "/game/?language=en&username=", ServerConfig.loginUrl);
    }

    @Test
    public void aNewPlatformHostClearsTheStoredLoginButKeepsTheHost() throws Exception {
        host = new GameHost(true);
        // A host that differs from the platform's, so init sees a change of platform.
        SharePrefs.put(host.app, "platformHost", "http://old.example");
        SharePrefs.put(host.app, "loginUid", "7");
        game = host.launchGame();
        GameHost.pump(() -> game.shown().contains("init: "));
        assertEquals("", pref("loginUid"));
        // The stored host is replaced by the platform's, while the uid was cleared.
        assertEquals(host.platform.host(), pref("platformHost"));
    }

    @Test
    public void anUnreachablePlatformShowsTheNetworkToastAndRetriesSixTimes() throws Exception {
        // retryCount is a static that persists between tests, so it is reset before the pump waits
        // for it to reach 7.
        ServerConfig.retryCount = 0;
        startGame(false);
        assertTrue(GameHost.pump(() -> ServerConfig.retryCount == 7));
        assertEquals(text(R.string.sdk_network_fail), toast());
        // With no platform, init never reports anything to the game.
        assertFalse(game.shown().contains("init"));
    }

    /** What init tells the game, a line each. */
    private static StringCallback heard(List<String> lines) {
        // Turns each callback into a prefixed line, so the kind and order of the answers can be
        // compared as one string.
        return new StringCallback() {
            @Override
            public void onSuccess(String message) {
                lines.add("success: " + message);
            }

            @Override
            public void onFailure(String message) {
                lines.add("failure: " + message);
            }
        };
    }

    @Test
    public void anAnswerWithoutTheConfigOrTheLoginUrlFailsTheInit() throws Exception {
        host = new GameHost(false);
        // a platform whose entry point is elsewhere: the config and the login URL are not found
        PlatformServer elsewhere = new PlatformServer(host.platform.host() + "/v1/elsewhere", Constants.appKey);
        elsewhere.start();
        List<String> lines = new ArrayList<>();
        try {
            game = host.launchGame();
            assertTrue(GameHost.pump(() -> game.shown().contains("init failed: ")));
            // Points the login URL fetch at a path the server lacks, so fetchLoginUrl reports the
            // first failure line.
            ServerConfig.androidLoginUrl = host.platform.host() + "/v1/user/none";
            ServerConfig.fetchLoginUrl(game, heard(lines));
            assertTrue(GameHost.pump(() -> !lines.isEmpty()));
        } finally {
            // Stopping this server frees its port for the HTML page bound next.
            elsewhere.stop();
        }
        // a page that is no JSON where the config should be
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(host.platform.host()).getPort()), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            ServerConfig.fetchBaseUrl(game, heard(lines));
            assertTrue(GameHost.pump(() -> lines.size() == 2));
        } finally {
            page.stop(0);
        }
        // Both direct fetches report the same init failure message.
        assertEquals("[failure: 初始化失败, failure: 初始化失败]", lines.toString());
    }
}
