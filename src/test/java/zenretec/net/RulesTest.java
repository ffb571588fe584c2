/*
 * Checks the rules behind the screens directly, with no UI: PIN and backup encryption, text
 * parsing, category matching, saved accounts, portal URLs, settings locks, remote focus and
 * playback timing. Each test feeds fixed inputs and compares exact outputs, so the values here
 * record each rule's boundaries.
 */
package zenretec.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens rest on, each group with the faults it would show. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void parentalPinIsSaltedHashedAndMatchedOnlyByTheSamePin() throws Exception {
        String salt = BackupCrypto.newSalt(), hash = BackupCrypto.pinHash("1234", salt);
        // The salt is 16 bytes and the hash 32, both as lowercase hex; a fresh salt differs each
        // time and changes the hash of the same PIN.
        assertTrue(salt.matches("[0-9a-f]{32}") && hash.matches("[0-9a-f]{64}"));
        assertNotEquals(salt, BackupCrypto.newSalt());
        assertNotEquals(hash, BackupCrypto.pinHash("1234", BackupCrypto.newSalt()));
        assertTrue(BackupCrypto.pinMatches("1234", salt, hash));
        assertFalse(BackupCrypto.pinMatches("1235", salt, hash));
        // An empty salt or hash never matches, even with the right PIN.
        assertFalse(BackupCrypto.pinMatches("1234", "", hash));
        assertFalse(BackupCrypto.pinMatches("1234", salt, ""));
    }

    @Test public void backupOpensOnlyWithItsPasswordAndUndamaged() throws Exception {
        byte[] data = "{\"schema\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = BackupCrypto.encrypt("correct horse".toCharArray(), data);
        assertArrayEquals(data, BackupCrypto.decrypt("correct horse".toCharArray(), sealed));
        // A wrong password, one flipped bit in the last byte, and an eight-byte input all throw
        // instead of returning data.
        assertThrows(Exception.class, () -> BackupCrypto.decrypt("wrong horse".toCharArray(), sealed));
        sealed[sealed.length - 1] ^= 1;
        assertThrows(Exception.class, () -> BackupCrypto.decrypt("correct horse".toCharArray(), sealed));
        assertThrows(Exception.class, () -> BackupCrypto.decrypt("correct horse".toCharArray(), new byte[8]));
    }

    @Test public void bannerTextCleansAndReadsYearsAndRunningTimes() {
        // Placeholder values such as null and N/A clean to an empty string, and other text is
        // trimmed.
        assertEquals("", BannerText.clean(" null "));
        assertEquals("", BannerText.clean("N/A"));
        assertEquals("Drama", BannerText.clean(" Drama "));
        assertEquals("2019", BannerText.year("2019-05-01"));
        assertEquals("2020", BannerText.year("Title (2020)"));
        // In 2012 (2009) the year in parentheses wins; a five-digit run such as 12345 gives no
        // year.
        assertEquals("2009", BannerText.year("2012 (2009)"));
        assertEquals("", BannerText.year("Room 12345"));
        // Seconds come first (6720 s is 112 min, so 1h 52m), with the text used when seconds are
        // empty or 0; whole hours drop the minutes (7200 s gives 2h), 45:00 reads as minutes, and
        // unreadable text gives an empty string.
        assertEquals("1h 52m", BannerText.duration("6720", ""));
        assertEquals("1h 52m", BannerText.duration("", "01:52:00"));
        assertEquals("1h 52m", BannerText.duration("0", "112 min"));
        assertEquals("2h", BannerText.duration("7200", "01:00:00"));
        assertEquals("45m", BannerText.duration("", "45:00"));
        assertEquals("", BannerText.duration("", "soon"));
    }

    @Test public void homeRowsTakeCategoriesByWordInAnyCase() {
        // The key must begin a word of the name in any case: malay matches Malaysia, malaysia does
        // not match Malay, astro does not match Gastronomy, and an empty name never matches.
        assertTrue(CategoryRules.matchesCategory("astro", "ASTRO FIRST"));
        assertTrue(CategoryRules.matchesCategory("hollywood", "Movies | Hollywood HD"));
        assertTrue(CategoryRules.matchesCategory("malay", "Malaysia"));
        assertFalse(CategoryRules.matchesCategory("malaysia", "Malay Drama"));
        assertFalse(CategoryRules.matchesCategory("astro", "Gastronomy"));
        assertFalse(CategoryRules.matchesCategory("bollywood", ""));
    }

    @Test public void savedLoginsMergeByUserAndServer() {
        SavedAccounts accounts = new SavedAccounts();
        // A draft with no server merges with the same trimmed user once connected, keeping its id,
        // and the base loses its trailing slash.
        SavedAccounts.Entry draft = accounts.put(" anna ", "pw", "", 1);
        SavedAccounts.Entry connected = accounts.put("anna", "pw", "http://tv.example/", 2);
        assertEquals(1, accounts.entries.size());
        assertEquals(draft.id, connected.id);
        assertEquals("http://tv.example", connected.base);
        accounts.put("ben", "pw", "", 3);
        // Ben, added last, is the one selected and removed, so selection falls back to the renamed
        // entry.
        accounts.rename(connected.id, "Living room");
        accounts.remove(accounts.selected);
        assertEquals("Living room", accounts.selected().name);
        // A blank user and an unknown id both throw.
        assertThrows(IllegalArgumentException.class, () -> accounts.put(" ", "pw", "", 4));
        assertThrows(IllegalArgumentException.class, () -> accounts.select("gone"));
    }

    @Test public void savedAccountsRejectAnyBadEntry() throws Exception {
        // The whole vault is rejected for a repeated account, a non-http base such as ftp, or any
        // version other than 1.
        JSONObject good = new JSONObject().put("version", 1).put("selected", "a").put("accounts", new JSONArray()
                .put(new JSONObject().put("id", "a").put("name", "A").put("user", "u").put("pass", "p").put("base", "http://tv.example")));
        assertEquals("u", AccountVault.fromJson(good).accounts.selected().user);
        JSONObject repeated = new JSONObject(good.toString());
        repeated.getJSONArray("accounts").put(repeated.getJSONArray("accounts").getJSONObject(0));
        assertThrows(Exception.class, () -> AccountVault.fromJson(repeated));
        JSONObject badBase = new JSONObject(good.toString());
        badBase.getJSONArray("accounts").getJSONObject(0).put("base", "ftp://tv.example");
        assertThrows(Exception.class, () -> AccountVault.fromJson(badBase));
        assertThrows(Exception.class, () -> AccountVault.fromJson(new JSONObject(good.toString()).put("version", 2)));
    }

    @Test public void portalBuildsOnlySafeAddresses() throws Exception {
        // Trailing slashes are cut and credentials are percent-encoded (space %20, slash %2F); ids
        // with path parts, extensions with a query, a file: base and a base with user info all
        // throw.
        Portal portal = new Portal("http://tv.example:8080//", "u s", "p/w");
        assertEquals("http://tv.example:8080/movie/u%20s/p%2Fw/301.mp4", portal.stream("movie", "301", "mp4"));
        assertThrows(Exception.class, () -> portal.stream("movie", "../301", "mp4"));
        assertThrows(Exception.class, () -> portal.stream("live", "11", "m3u8?x=1"));
        assertThrows(Exception.class, () -> new Portal("file:///etc", "u", "p"));
        assertThrows(Exception.class, () -> new Portal("http://user@tv.example", "u", "p"));
        assertThrows(Exception.class, () -> new DemoPortal().stream("movie", "999", "mp4"));
        // The demo portal throws for an unknown stream id or an unlisted request action.
        assertThrows(Exception.class, () -> new DemoPortal().request("get_account_secrets", null, null));
    }

    @Test public void subscriptionTextFollowsStatusAndExpiry() {
        // now is in ms and expiry in seconds: 1700086400 is 86 400 s after now, hence 1 day left;
        // a past date or Expired status gives the expired text, and Banned with no date reads
        // Suspended.
        long now = 1_700_000_000_000L;
        assertTrue(SubscriptionText.describe("1700086400", "Active", now).startsWith("Subscription · Active\nExpires: "));
        assertTrue(SubscriptionText.describe("1700086400", "Active", now).endsWith(" · 1 day left"));
        assertTrue(SubscriptionText.describe("1600000000", "Active", now).startsWith("Subscription expired\n"));
        assertTrue(SubscriptionText.describe("1700086400", "Expired", now).startsWith("Subscription expired\n"));
        assertEquals("Subscription · Suspended\nExpiry date unavailable", SubscriptionText.describe("", "Banned", now));
    }

    @Test public void streamTypeAndParentalLocks() {
        // HLS picks m3u8 only when it is allowed, otherwise ts; Auto with nothing allowed gives
        // ts.
        assertEquals("m3u8", SettingsRules.liveExtension("HLS", Set.of("m3u8", "ts")));
        assertEquals("ts", SettingsRules.liveExtension("HLS", Set.of("ts")));
        assertEquals("ts", SettingsRules.liveExtension("Auto", Set.of()));
        // movie:31 locks movies in category 31 and series:* locks every series; a true fifth
        // argument or a false sixth lifts the lock.
        Set<String> locks = Set.of("movie:31", "series:*");
        assertTrue(SettingsRules.locked("movie", "32", List.of("31"), locks, false, true));
        assertFalse(SettingsRules.locked("movie", "32", List.of("33"), locks, false, true));
        assertTrue(SettingsRules.locked("series", null, List.of(), locks, false, true));
        assertFalse(SettingsRules.locked("series", null, List.of(), locks, true, true));
        assertFalse(SettingsRules.locked("series", null, List.of(), locks, false, false));
    }

    @Test public void remoteMovesThroughGridsAndSettings() {
        // LEFT at column 0 gives -1 and UP on the first row gives -2; DOWN into a short last row
        // lands on the last item (22 goes to 26 of 27), while DOWN on the last row and RIGHT at
        // the last column keep the index.
        assertEquals(-1, RemoteGridRules.target(6, 30, 6, RemoteGridRules.LEFT));
        assertEquals(-2, RemoteGridRules.target(3, 30, 6, RemoteGridRules.UP));
        assertEquals(26, RemoteGridRules.target(22, 27, 6, RemoteGridRules.DOWN));
        assertEquals(26, RemoteGridRules.target(26, 30, 6, RemoteGridRules.DOWN));
        assertEquals(5, RemoteGridRules.target(5, 30, 6, RemoteGridRules.RIGHT));
        assertEquals(1, SettingsFocusRules.target(0, 3));
        assertEquals(-1, SettingsFocusRules.target(3, 0));
        assertEquals(8, SettingsFocusRules.target(4, 3));
        // Only the fifth press in this sequence, at 4000 ms, reports a burst.
        BackBurst burst = new BackBurst();
        assertFalse(burst.press(0) || burst.press(1000));
        assertFalse(burst.press(2500));
        assertFalse(burst.press(3000));
        assertTrue(burst.press(4000));
    }

    @Test public void playbackRecoveryResumeAndEndRules() {
        // Two retries are allowed at once and a third refused; after 31 s of samples with position
        // keeping pace with time, a retry is allowed again.
        PlaybackRecovery recovery = new PlaybackRecovery(0);
        assertTrue(recovery.allowRetry(0, 0) && recovery.allowRetry(1, 0));
        assertFalse(recovery.allowRetry(2, 0));
        for (long t = 0; t <= 31_000; t += 1000) recovery.sample(t, t, 0);
        assertTrue(recovery.allowRetry(31_000, 0));
        // The watchdog expires exactly 10 000 ms after its start, not a millisecond before.
        PlaybackWatchdog watchdog = new PlaybackWatchdog(0, 0, 10_000);
        assertFalse(watchdog.expired(9_999, 0, true, false, false));
        assertTrue(watchdog.expired(10_000, 0, true, false, false));
        // Begun at 0, the guard answers 1 at 12 s and 2 at 24 s.
        VlcStartupGuard guard = new VlcStartupGuard();
        guard.begin(0, false);
        assertEquals(1, guard.action(12_000));
        assertEquals(2, guard.action(24_000));
        // 60 s of 600 is unfinished, while 4 s is too early and 590 s too near the end to count.
        assertTrue(WatchRules.unfinished(60_000, 600_000));
        assertFalse(WatchRules.unfinished(4_000, 600_000));
        assertFalse(WatchRules.unfinished(590_000, 600_000));
        // Stopping at 56 of 60 s counts as a normal end, while 30 of 60 counts as interrupted.
        assertFalse(PlaybackEnd.interrupted(56_000, 60_000));
        assertTrue(PlaybackEnd.interrupted(30_000, 60_000));
    }

    @Test public void liveCatalogueGroupsAndSearchesChannels() throws Exception {
        // The second stream 11 (Copy) is dropped, and stream 12 joins category 1 through
        // category_ids, so that category holds two.
        LiveCatalogue catalogue = new LiveCatalogue(new JSONArray("[{\"category_id\":\"1\"},{\"category_id\":\"2\"}]"),
                new JSONArray("[{\"stream_id\":\"11\",\"name\":\"Lone Star\",\"category_id\":\"1\"},"
                        + "{\"stream_id\":\"12\",\"name\":\"Arena\",\"category_id\":\"2\",\"category_ids\":[\"1\"]},"
                        + "{\"stream_id\":\"11\",\"name\":\"Copy\",\"category_id\":\"2\"}]"));
        assertEquals(2, catalogue.channels.size());
        assertEquals(2, catalogue.category("1").size());
        assertEquals("Lone Star", catalogue.search("", "STAR").get(0).optString("name"));
        // Search ignores case, and the category filter shuts out Lone Star from category 2.
        assertEquals(0, catalogue.search("2", "star").size());
    }
}
