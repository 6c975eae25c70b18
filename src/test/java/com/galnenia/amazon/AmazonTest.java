/*
 * Robolectric tests of the Amazon purchase flow against a local game server, which is started
 * before each test and stopped after it. Purchase updates responses go through
 * PurchaseUpdatesTask, whose returned result must match what its listener reports. Receipts go to
 * the shop through AmazonUtil.coinRegister, and the tests check which shop answers leave a receipt
 * pending in the observer's PurchaseBackup. Further tests cover how pending receipts persist per
 * user, a Blowfish round trip, and the game service HTTP helpers.
 */
package com.galnenia.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.galnenia.amazon.task.PurchaseUpdatesTask;
import com.galnenia.amazon.util.AmazonReceipt;
import com.galnenia.amazon.util.AmazonUtil;
import com.galnenia.amazon.util.Blowfish;
import com.galnenia.amazon.util.GalneniaUtil;
import com.galnenia.amazon.util.HttpResult;
import com.galnenia.amazon.util.HttpUtil;
import com.galnenia.amazon.util.Logger;
import com.galnenia.server.GameServer;
import com.galnenia.server.GameServers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    /**
     * The context whose preferences each observer opens, one file per user.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;

    @Before
    public void startServers() throws Exception {
        // gameToken and the shop URL both need this server, so it is running before every test
        // body.
        server = GameServers.start();
    }

    @After
    public void stopServers() throws Exception {
        server.stop();
    }

    /**
     * A subscription with the given start time in milliseconds and no end date; only the purchase
     * token and start vary between calls.
     */
    private static Receipt subscription(String purchaseToken, long start) {
        return new Receipt("monthly", Item.ItemType.SUBSCRIPTION, new SubscriptionPeriod(new Date(start), null), purchaseToken);
    }

    /**
     * Logs the Amazon user into the game server and reads the token field of its JSON reply;
     * org.json throws JSONException if that field is missing.
     */
    private static String gameToken(String amazonUser) throws Exception {
        return new JSONObject(GalneniaUtil.getAuthAmazon(amazonUser).getResponse()).getString("token");
    }

    /**
     * Runs the task to completion. get() blocks until the background work ends, and idling the
     * main looper then runs anything posted to the main thread, so a listener callback delivered
     * there has set finished[0] before the comparison.
     */
    private static ResultCode update(AmazonObserver observer, PurchaseUpdatesResponse response) throws Exception {
        // A one-element array lets the anonymous listener hand its result back.
        ResultCode[] finished = new ResultCode[1];
        ResultCode code = new PurchaseUpdatesTask(observer, GameServers.SHOP_URL, new PurchaseUpdatesTask.EventListener() {
            public void OnFinish(ResultCode result) {
                finished[0] = result;
            }
        }).execute(response).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, finished[0]);
        return code;
    }

    /**
     * Counts PurchasingManager log lines that start a purchase updates request from the given
     * offset. The trailing space keeps "offset-2" from matching "offset-20".
     */
    private static int updateRequests(String offset) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PurchasingManager")) {
            if (item.msg.startsWith("initiatePurchaseUpdatesRequest " + offset + " ")) n++;
        }
        return n;
    }

    @Test
    public void purchaseUpdatesRegisterSubscriptions() throws Exception {
        // The token comes from a real login, so the shop accepts this observer's receipts.
        AmazonObserver observer = new AmazonObserver(app, "amazon-user", "galnenia-1", gameToken("amazon-user"));
        // LinkedHashSet keeps the order fixed: two subscriptions, then a consumable.
        Set<Receipt> receipts = new LinkedHashSet<Receipt>(List.of(subscription("sub-1", 1000L), subscription("sub-2", 2000L),
                new Receipt("gems", Item.ItemType.CONSUMABLE, null, "gem-1")));
        // With the final flag true, the test expects offset-2 to be stored and exactly one
        // follow-up request from it; with false below, it expects none.
        assertEquals(ResultCode.SUCCESS, update(observer, new PurchaseUpdatesResponse("amazon-user",
                PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Set.of("retired"), new Offset("offset-2"), true)));
        assertEquals("offset-2", observer.getCurrentUserSharedPreferences().getString("Offset", null));
        assertEquals(1, updateRequests("offset-2"));
        // A successful update leaves nothing pending.
        assertEquals(0, observer.getPurchaseList().getReceipts().length);
        // Both subscriptions are registered with the shop now; the consumable was left alone.
        assertEquals(ResultCode.ERROR_PURCHASE_ALREADY_ENTITLED,
                AmazonUtil.coinRegister(observer, GameServers.SHOP_URL, new AmazonReceipt(subscription("sub-2", 2000L))));
        assertEquals(ResultCode.SUCCESS, AmazonUtil.coinRegister(observer, GameServers.SHOP_URL,
                new AmazonReceipt(new Receipt("gems", Item.ItemType.CONSUMABLE, null, "gem-1"))));

        // An empty response still moves the stored offset on, to offset-3.
        assertEquals(ResultCode.SUCCESS, update(observer, new PurchaseUpdatesResponse("amazon-user",
                PurchaseUpdatesRequestStatus.SUCCESSFUL, Set.of(), Set.of(), new Offset("offset-3"), false)));
        assertEquals("offset-3", observer.getCurrentUserSharedPreferences().getString("Offset", null));
        assertEquals(0, updateRequests("offset-3"));

        // A response for another user and a failed response each return their own error. Both
        // carry offset-9, but the stored offset stays offset-3.
        assertEquals(ResultCode.ERROR_UPDATE_INVALID_USER, update(observer, new PurchaseUpdatesResponse("someone-else",
                PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Set.of(), new Offset("offset-9"), true)));
        assertEquals(ResultCode.ERROR_UPDATE_UNKNOWN, update(observer, new PurchaseUpdatesResponse("amazon-user",
                PurchaseUpdatesRequestStatus.FAILED, receipts, Set.of(), new Offset("offset-9"), true)));
        assertEquals("offset-3", observer.getCurrentUserSharedPreferences().getString("Offset", null));

        // A stale game token: the shop asks for a new login, and the receipt waits for a retry.
        AmazonObserver stale = new AmazonObserver(app, "amazon-user", "galnenia-1", "stale-token");
        // A fresh observer carries this stale token, and the shop is expected to refuse it.
        assertEquals(ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN,
                AmazonUtil.coinRegister(stale, GameServers.SHOP_URL, new AmazonReceipt(subscription("sub-4", 4000L))));
        // Index 0 is sub-4 because the earlier update left this user's pending list empty, and the
        // stale observer opens the same user's preferences.
        assertEquals("sub-4", stale.getPurchaseList().getReceipts()[0].getPurchaseToken());
    }

    @Test
    public void shopAnswersMapToResultCodes() throws Exception {
        // The body the fake shop sends next; the loop sets it before each call.
        String[] answer = new String[1];
        // Port 0 lets the system choose a free loopback port, which is read back for shopUrl.
        HttpServer shop = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        shop.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            // An empty answer becomes status 500 with no body (length -1); any other answer is a
            // 200 carrying its UTF-8 bytes.
            exchange.sendResponseHeaders(answer[0].isEmpty() ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        shop.start();
        String shopUrl = "http://localhost:" + shop.getAddress().getPort() + "/";
        AmazonObserver observer = new AmazonObserver(app, "code-user", "galnenia-2", "token-2");
        // top builds a reply with only an overall code; each builds a reply whose overall code is
        // "0", followed by one code per receipt.
        String top = "{\"receipt_result_code\":", each = "{\"receipt_result_code\":\"0\",\"receipt_result\":";
        // In the row that mixes "0" and "10001", a single nonzero per-receipt code is enough for
        // the call not to succeed.
        Object[][] cases = {
            // the shop's answer, the result, whether the receipt stays pending
            { top + "\"10002\"}", ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN, true },
            { top + "\"20001\"}", ResultCode.ERROR_PURCHASE_INVALID_RECEIPT, false },
            { top + "\"20003\"}", ResultCode.ERROR_PURCHASE_NETWORK, true },
            { top + "\"40003\"}", ResultCode.ERROR_PURCHASE_ALREADY_ENTITLED, false },
            { each + "[{\"result_code\":\"0\"},{\"result_code\":\"10001\"}]}", ResultCode.ERROR_PURCHASE_NETWORK, true },
            { each + "[{\"result_code\":\"20001\"}]}", ResultCode.ERROR_PURCHASE_INVALID_RECEIPT, false },
            { each + "[{\"result_code\":\"0\"}]}", ResultCode.SUCCESS, false },
            { "not json", ResultCode.ERROR_PURCHASE_NETWORK, true },
            { "", ResultCode.ERROR_PURCHASE_NETWORK, true },
        };
        try {
            for (int i = 0; i < cases.length; i++) {
                answer[0] = (String) cases[i][0];
                // Each case gets its own purchase token, so a receipt left pending by an earlier
                // case can't satisfy this case's check.
                AmazonReceipt receipt = new AmazonReceipt(subscription("code-" + i, 1000L));
                // The shop answer serves as the assertion message, so a failure names its case.
                assertEquals(answer[0], cases[i][1], AmazonUtil.coinRegister(observer, shopUrl, receipt));
                boolean pending = false;
                // Scans every pending receipt, since earlier cases may have left theirs in the
                // list.
                for (AmazonReceipt r : observer.getPurchaseList().getReceipts()) pending |= r.getPurchaseToken().equals("code-" + i);
                assertEquals(answer[0], cases[i][2], pending);
            }
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            shop.stop(0);
        }
        // An unreachable shop is expected to give the same network error as a malformed reply.
        assertEquals(ResultCode.ERROR_PURCHASE_NETWORK,
                AmazonUtil.coinRegister(observer, "http://localhost:1", new AmazonReceipt(subscription("down", 1L))));
    }

    @Test
    public void pendingReceiptsKeptPerUser() {
        // With logging on, adding to the backup is expected to write under the AmazonPurchase tag.
        Logger.setLogPrint(true);
        AmazonObserver first = new AmazonObserver(app, "keeper", "galnenia-3", "token-3");
        // Has both a start and an end, to check that both times survive saving.
        AmazonReceipt receipt = new AmazonReceipt(new Receipt("monthly", Item.ItemType.SUBSCRIPTION,
                new SubscriptionPeriod(new Date(1000L), new Date(5000L)), "kept-1"));
        first.getPurchaseList().add(receipt);
        // Uses the same purchase token again. The reload below expects a single receipt, the first
        // one, with end 5000.
        first.getPurchaseList().add(new AmazonReceipt(subscription("kept-1", 9000L)));
        assertTrue(ShadowLog.getLogsForTag("AmazonPurchase").size() > 0);

        // A new observer for the same user reloads the backup from preferences.
        AmazonReceipt[] again = new AmazonObserver(app, "keeper", "galnenia-3", "token-3").getPurchaseList().getReceipts();
        assertEquals(1, again.length);
        assertEquals(Item.ItemType.SUBSCRIPTION, again[0].getItemType());
        assertEquals(1000L, again[0].getStartDateTime());
        assertEquals(5000L, again[0].getEndDateTime());
        // A different user opens a different file, so nothing is pending.
        assertEquals(0, new AmazonObserver(app, "another", "galnenia-4", "token-4").getPurchaseList().getReceipts().length);

        // Writes an unrecognised type under ItemType0; the reload is expected to read it as
        // CONSUMABLE.
        first.getCurrentUserSharedPreferencesEditor().putString("ItemType0", "GIFT").commit();
        assertEquals(Item.ItemType.CONSUMABLE,
                new AmazonObserver(app, "keeper", "galnenia-3", "token-3").getPurchaseList().getReceipts()[0].getItemType());
        // A removal through the first observer shows up in a later reload, so removals are saved
        // too.
        first.getPurchaseList().remove(receipt);
        assertEquals(0, new AmazonObserver(app, "keeper", "galnenia-3", "token-3").getPurchaseList().getReceipts().length);

        // With logging off, building an observer is expected to log nothing.
        Logger.setLogPrint(false);
        ShadowLog.clear();
        new AmazonObserver(app, "keeper", "galnenia-3", "token-3");
        assertEquals(0, ShadowLog.getLogsForTag("AmazonPurchase").size());
    }

    @Test
    public void blowfishRoundTrip() throws Exception {
        // encrypt is expected to change the text, and decrypt with the same key to restore it
        // exactly.
        String sealed = Blowfish.encrypt("game-key-16bytes", "coins=100");
        assertNotEquals("coins=100", sealed);
        assertEquals("coins=100", Blowfish.decrypt("game-key-16bytes", sealed));
    }

    @Test
    public void gameServiceHostsOverHttps() throws Exception {
        String token = gameToken("service-user");
        assertEquals("{\"result\":true}", GalneniaUtil.checkAuth(token).getResponse());
        assertTrue(new JSONObject(GalneniaUtil.getAsoId(token).getResponse()).has("asoid"));
        // An unknown token gets status 404 and a null body.
        HttpResult refused = GalneniaUtil.getAsoId("unknown");
        assertEquals(404, refused.getCode());
        assertNull(refused.getResponse());

        // The query is expected to work on a URL without a query string and also on one that
        // already has one.
        assertEquals("{\"result\":true}", HttpUtil.httpGet("https://auth.gameservice.example/checkAuth", "at=" + token, "UTF-8").getResponse());
        assertEquals("{\"result\":true}", HttpUtil.httpGet("https://auth.gameservice.example/checkAuth?x=1", "at=" + token, "UTF-8").getResponse());
        // Connection failures return null rather than an HttpResult.
        assertNull(HttpUtil.httpGet("http://localhost:1/checkAuth", null, "UTF-8"));
        assertNull(HttpUtil.httpPost("http://localhost:1/checkAuth", "at=" + token, "UTF-8"));
    }
}
