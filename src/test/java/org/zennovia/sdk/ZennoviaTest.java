/*
 * Checks the SDK end to end against a local server started for each test. It covers starting and
 * restoring a saved session and its consents, saving consents to the server and merging them back,
 * sending events and attribute updates, reading app info, logging and crash reports, and turning
 * server failures into ZennoviaHttpError reasons. Each test starts the SDK through ServerTest,
 * which waits for the restore future. Because the calls return futures that finish later, each
 * check then either polls with await or blocks on a future for up to ten seconds.
 */
package org.zennovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.zennovia.ServerTest;
import org.zennovia.sdk.appinfo.AppInfo;
import org.zennovia.sdk.appinfo.DataTypeCategory;
import org.zennovia.sdk.consent.ConsentManager;
import org.zennovia.sdk.consent.Consents;
import org.zennovia.sdk.event.ContentViewEvent;
import org.zennovia.sdk.event.PurchaseEvent;
import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.ZennoviaLocalStorage;
import org.zennovia.sdk.internal.logger.CrashReporter;
import org.zennovia.sdk.internal.logger.ZennoviaLogger;
import org.zennovia.sdk.internal.networking.ZennoviaHttpError;
import org.zennovia.sdk.user.User;

@RunWith(RobolectricTestRunner.class)
public class ZennoviaTest extends ServerTest {

    @Test
    public void signInIsSavedAndRestoredAtTheNextStart() throws Exception {
        Zennovia zennovia = start(config(APP, TOKEN));
        // start hands back Zennovia.instance once the restore has finished, and with no saved
        // session yet no user is signed in.
        assertSame(zennovia, Zennovia.instance);
        assertFalse(zennovia.getUsers().hasSignedIn());

        // signIn returns before the account exists, so the test waits for hasSignedIn before it
        // reads the account id.
        zennovia.getUsers().signIn("ada@example.com");
        await(zennovia.getUsers()::hasSignedIn);
        String accountId = zennovia.getUsers().getAccountId();
        // an attribute set right after a consent change still saves that consent
        zennovia.getConsents().consent(category(1), true);
        zennovia.getUsers().setEmail("ada@example.com").setAttribute("age", 36);
        // The attribute is readable from the local user right after setAttribute, without any
        // waiting.
        assertEquals(36, (int) zennovia.getUsers().getUser().attributes.<Integer>get("age"));
        // Once the server holds a copy, the test also checks the copy saved under the local
        // storage key consents, which the next start reads.
        await(() -> server.consentsOf(APP, accountId) != null);
        assertTrue(Consents.fromJson(new ZennoviaLocalStorage(RuntimeEnvironment.getApplication())
                .get("consents")).isConsented(1));

        // A second start builds a new instance and restores the account id, the user id (the
        // sign-in email) and the loaded consents from what the first instance saved.
        Zennovia restarted = start(config(APP, TOKEN));
        assertNotSame(zennovia, restarted);
        assertEquals(accountId, restarted.getUsers().getAccountId());
        assertEquals("ada@example.com", restarted.getUsers().getId());
        assertTrue(restarted.getConsents().isLoaded());
        assertTrue(restarted.getConsents().consents.isConsented(1));
    }

    @Test
    public void consentsAreSavedAndLoadedBackFromTheServerWithoutLosingThem() throws Exception {
        Zennovia zennovia = signedIn("ada@example.com");
        String accountId = zennovia.getUsers().getAccountId();
        // consent, consentAll and setAgreement each return the manager, so the three changes
        // chain: category 1 comes from consent and category 2 from consentAll.
        zennovia.getConsents()
                .consent(category(1), true)
                .consentAll(new Consents().consent(2, true))
                .setAgreement("service", true);
        // The test waits for the service agreement, the last change, rather than for any saved
        // copy, because an earlier save may not yet hold all three changes when the category count
        // is checked.
        await(() -> server.consentsOf(APP, accountId) != null
                && server.consentsOf(APP, accountId).toString().contains("\"service\":true"));
        assertEquals(2, server.consentsOf(APP, accountId).getJSONArray("categories").length());

        // the next start finds no local copy: the consents come from the server,
        // and an agreement changed while they load is kept
        new ZennoviaLocalStorage(RuntimeEnvironment.getApplication()).remove("consents");
        // Calling Zennovia.start directly, instead of the start helper, lets the agreement on the
        // next line be set while the consents are still loading from the server.
        CompletableFuture<Consents> restoring = Zennovia.start(RuntimeEnvironment.getApplication(), config(APP, TOKEN));
        ConsentManager consents = Zennovia.instance.getConsents().setAgreement("third_party", true);
        await(restoring::isDone);
        // After the load, both the server's category 2 consent and the agreement set during
        // loading are present, so the load merged the two rather than replacing the local change.
        assertTrue(consents.isLoaded());
        assertTrue(consents.consents.isConsented(2));
        assertTrue(consents.consents.isAgreed("third_party"));

        consents.consent(category(2), false);
        // allow false appears only once the category 2 withdrawal is saved; parsing the server
        // JSON back checks that category 1 and both agreements survived that save.
        await(() -> server.consentsOf(APP, accountId).toString().contains("\"allow\":false"));
        Consents saved = Consents.fromJson(JsonData.fromJSON(server.consentsOf(APP, accountId)));
        assertTrue(saved.isConsented(1));
        assertFalse(saved.isConsented(2));
        assertTrue(saved.isAgreed("service"));
        assertTrue(saved.isAgreed("third_party"));
    }

    @Test
    public void consentsAreNotLoadedBeforeSignIn() throws Exception {
        ConsentManager consents = start(config(APP, TOKEN)).getConsents();

        // Without a signed-in user, load completes with null and leaves the manager unloaded.
        assertNull(consents.load().get());
        assertFalse(consents.isLoaded());
    }

    @Test
    public void eventsAndAttributeUpdatesReachTheServerForTheUser() throws Exception {
        Zennovia zennovia = signedIn("ada@example.com");
        User user = zennovia.getUsers().getUser();

        result(zennovia.getDataCollector().sendEvent(user, new PurchaseEvent("sku-1", 990).setCurrency("KRW")));
        result(zennovia.getDataCollector().sendEvent(user, new ContentViewEvent("article-7").setTitle("News")));
        result(zennovia.getDataCollector().updateUserAttribute(user, "age", 36));

        // result blocks on each future before the next send starts, so the server lists the
        // purchase first and the content view second.
        List<JSONObject> events = server.eventsOf(APP);
        assertEquals(2, events.size());
        assertEquals(user.getAccountId(), events.get(0).getString("account_id"));
        assertEquals("purchase-data-0", events.get(0).getString("data_type"));
        assertEquals(990, events.get(0).getJSONObject("payload").getInt("value"));
        assertEquals("KRW", events.get(0).getJSONObject("payload").getString("currency"));
        assertEquals("view-data-0", events.get(1).getString("data_type"));
        assertEquals("News", events.get(1).getJSONObject("payload").getString("title"));
        assertEquals(36, server.attributesOf(APP, user.getAccountId()).getInt("age"));
    }

    @Test
    public void appInfoKeepsTheServersCategoriesInOrder() throws Exception {
        AppInfo appInfo = result(start(config(APP, TOKEN)).loadAppInfo());

        // categories is a LinkedHashMap filled in the server's order, so index 1 is the server's
        // second category.
        DataTypeCategory[] categories = appInfo.categories.values().toArray(new DataTypeCategory[0]);
        assertEquals(2, categories.length);
        assertEquals("purchases", categories[1].icon);
        assertEquals(50, categories[1].rewardAmount);
        assertEquals(20, (int) appInfo.getIncentiveRate("third_party"));
        // getIncentiveRate turns a key the server did not send into 0, because the rate it looks
        // up is null.
        assertEquals(0, (int) appInfo.getIncentiveRate("unknown"));
        // Rebuilding a category from its own toJson and comparing the JSON text checks that
        // fromJson and toJson round-trip every field toJson writes.
        DataTypeCategory copy = DataTypeCategory.fromJson(categories[0].toJson());
        assertEquals(categories[0].toJson().toString(), copy.toJson().toString());
    }

    @Test
    public void loggerLogsByLevelAndWtfReportsTheLogsToTheServer() {
        start(config(APP, TOKEN));
        // The WARN level only filters what reaches Logcat under the Zennovia tag; the full log
        // kept for reports still records the debug and info entries, but not the verbose one.
        ZennoviaLogger.setLogLevel(Log.WARN);
        ZennoviaLogger.v("verbose %d", 1);
        ZennoviaLogger.d("quiet %s", "debug");
        ZennoviaLogger.w("loud warning");
        // The argument does not fit %d, so the entry keeps the raw format text followed by a
        // bracketed part, and the call does not throw.
        ZennoviaLogger.i("bad format %d", "x");

        String logged = ShadowLog.getLogsForTag("Zennovia").toString();
        assertTrue(logged.contains("loud warning"));
        assertFalse(logged.contains("quiet debug"));
        String full = ZennoviaLogger.getFullLogs();
        assertTrue(full.contains("[debug] quiet debug\n"));
        assertTrue(full.contains("[info] bad format %d ["));
        assertFalse(full.contains("verbose 1"));

        // wtf reports to the server an entry holding the message, the word critical and the
        // exception's message; the report arrives asynchronously, so the test waits for it.
        ZennoviaLogger.wtf("it broke", new IllegalStateException("boom"));
        await(() -> !server.logsOf(APP).isEmpty());
        String reported = server.logsOf(APP).get(0).toString();
        assertTrue(reported.contains("it broke"));
        assertTrue(reported.contains("critical"));
        assertTrue(reported.contains("boom"));

        // threads log at once while the logs are read; only the latest entries are kept
        Thread[] threads = new Thread[4];
        // Four threads write 20,000 debug entries in total while this thread keeps reading the
        // full log, so concurrent writes and reads must not throw.
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 5000; i++) {
                    ZennoviaLogger.d("busy %d", i);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            while (thread.isAlive()) {
                ZennoviaLogger.getFullLogs();
            }
        }
        // Afterwards the log holds exactly MAX_ENTRIES newline-separated entries and the early
        // quiet debug entry is gone, so the log keeps only the newest entries.
        full = ZennoviaLogger.getFullLogs();
        assertFalse(full.contains("quiet debug"));
        assertEquals(CrashReporter.MAX_ENTRIES, full.split("\n").length);
    }

    @Test
    public void serverErrorsBecomeHttpErrorsWithTheirReason() {
        // A wrong token gives AuthError and an unknown app name gives InternalError; start still
        // completes in both cases, so the failure shows only on loadAppInfo.
        assertReason("AuthError", start(config(APP, "wrong-token")).loadAppInfo());
        assertReason("InternalError", start(config("unknown-app", TOKEN)).loadAppInfo());
        // Zennovia.instance is the instance started on the line above, and a sign-up with null is
        // rejected as InvalidRequest.
        assertReason("InvalidRequest", Zennovia.instance.getUsers().repository.signUp(null));

        Zennovia unreachable = start(config(APP, TOKEN));
        // The server is stopped after start has finished its restore, so the next call fails as
        // NoNetwork.
        server.stop();
        assertReason("NoNetwork", unreachable.loadAppInfo());
    }

    private static void assertReason(String reason, CompletableFuture<?> call) {
        // get wraps the failure in ExecutionException, and its cause must be a ZennoviaHttpError
        // whose message starts with the reason and a colon; the message doubles as the assertion
        // text, so a mismatch shows it.
        ExecutionException e = assertThrows(ExecutionException.class, () -> call.get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof ZennoviaHttpError);
        assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith(reason + ": "));
    }

    private static <T> T result(CompletableFuture<T> call) throws Exception {
        return call.get(10, TimeUnit.SECONDS);
    }

    /**
     * Only the id is set, which is all that the consent calls in these tests need.
     */
    private static DataTypeCategory category(int id) {
        DataTypeCategory category = new DataTypeCategory();
        category.id = id;
        return category;
    }
}
