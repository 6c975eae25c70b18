/*
 * Robolectric tests of the Google sign-in helpers as Unity calls them, on a launched game activity
 * with two Google accounts, where only player holds an "ah" token. The shadow's
 * invalidateAuthToken replaces an invalidated token with a fresh one, so a forced refresh can be
 * checked. Game tokens come from a local game server, and AcceptUserPermit reports its outcome
 * through a system property whose name the caller passes in.
 */
package com.galnenia.avabel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.galnenia.amazon.util.GalneniaUtil;
import com.galnenia.server.GameServer;
import com.galnenia.server.GameServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/** Sign-in as Unity calls it, with the device's Google accounts in Robolectric's AccountManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthTest.IssuingAccountManager.class)
public class AuthTest {
    /** The device's authenticator: an invalidated token is replaced by a fresh one. */
    @Implements(AccountManager.class)
    public static class IssuingAccountManager extends ShadowAccountManager {
        /**
         * Only an account whose current "ah" token equals the given one is invalidated and
         * reissued; for example, "google-token" becomes "google-token-fresh".
         */
        @Implementation
        protected void invalidateAuthToken(String accountType, String authToken) {
            for (Account account : getAccountsByType(accountType)) {
                // A null token matches nothing, so invalidating null changes no account.
                if (authToken != null && authToken.equals(peekAuthToken(account, "ah"))) {
                    // The old token is cleared first, so the value set next is the one that
                    // peekAuthToken returns.
                    super.invalidateAuthToken(accountType, authToken);
                    setAuthToken(account, "ah", authToken + "-fresh");
                }
            }
        }
    }

    private ExtendedUnityPlayerActivity activity;
    private final Account player = new Account("player@example.com", "com.google");
    private final Account newcomer = new Account("newcomer@example.com", "com.google");

    @Before
    public void accounts() {
        activity = GameActivityTest.launch().get();
        ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
        accounts.addAuthenticator("com.google");
        accounts.addAccount(player);
        accounts.addAccount(newcomer);
        // Only player gets a token; newcomer has none, which sends its requests down the
        // permission path.
        AccountManager.get(activity).setAuthToken(player, "ah", "google-token");
    }

    @Test
    public void accountListAndGoogleTokens() {
        // Accounts come back in the order they were added.
        assertArrayEquals(new String[] { "player@example.com", "newcomer@example.com" }, UnityAndroidUtil.GetGoogleAccountList());
        assertEquals("google-token", UnityAndroidUtil.GetPermitedGoogleToken("player@example.com", false));
        // true forces a refresh through the shadow above, giving the suffixed token.
        assertEquals("google-token-fresh", UnityAndroidUtil.GetPermitedGoogleToken("player@example.com", true));
        // An email with no matching account gives null.
        assertNull(UnityAndroidUtil.GetPermitedGoogleToken("stranger@example.com", false));
    }

    @Test
    public void gameTokenThroughTheAppServer() throws Exception {
        GameServer server = GameServers.start();
        try {
            // The game token is fetched through the app server using player's Google token.
            String token = UnityAndroidUtil.GetPermitedGalneniaToken("player@example.com");
            assertNotNull(token);
            // A null result string marks success.
            assertNull(UnityAndroidUtil.GetPermitedGalneniaTokenResult());
            assertEquals("{\"result\":true}", GalneniaUtil.checkAuth(token).getResponse());
            // No token yet: the account asks the player for permission first.
            assertNull(UnityAndroidUtil.GetPermitedGalneniaToken("newcomer@example.com"));
            assertEquals("NotUserPermited", UnityAndroidUtil.GetPermitedGalneniaTokenResult());
        } finally {
            server.stop();
        }
        // Once the server is stopped, the fetch returns null and the result names the failed
        // connection.
        assertNull(UnityAndroidUtil.GetPermitedGalneniaToken("player@example.com"));
        assertEquals("AcsidConnectionFailed", UnityAndroidUtil.GetPermitedGalneniaTokenResult());
    }

    @Test
    public void acceptUserPermitWritesItsResult() throws Exception {
        // On success the property becomes the empty string; an unknown account gives an error that
        // carries its email.
        AndroidAuthUtil.AcceptUserPermit("permit.player", activity, "player@example.com");
        assertEquals("", System.getProperty("permit.player"));
        AndroidAuthUtil.AcceptUserPermit("permit.stranger", activity, "stranger@example.com");
        assertEquals("NoSuchGoogleId:stranger@example.com", System.getProperty("permit.stranger"));

        // The newcomer is asked: the permission activity starts, and the player grants the token.
        System.clearProperty("permit.newcomer");
        AndroidAuthUtil.AcceptUserPermit("permit.newcomer", activity, "newcomer@example.com");
        // Polls for up to 5 seconds (50 × 100 ms), since the permission request runs off the test
        // thread.
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) Thread.sleep(100);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Granting a token is what lets the waiting request finish.
        AccountManager.get(activity).setAuthToken(newcomer, "ah", "granted");
        // Waits up to 20 seconds (200 × 100 ms) for the property to be written.
        for (int i = 0; i < 200 && System.getProperty("permit.newcomer") == null; i++) Thread.sleep(100);
        assertEquals("", System.getProperty("permit.newcomer"));
        assertNotEquals(null, AccountManager.get(activity).peekAuthToken(newcomer, "ah"));
    }
}
