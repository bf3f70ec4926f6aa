/*
 * Checks the news and utility rules against the site replacement. The rules cover which feed items
 * count as new against the stored last-check time, and that an unreachable feed or a page that is
 * no feed gives an error and no news. They also cover distance text, the Cache-Control header
 * chosen by refresh and connectivity, and favourite toggling. The answer helper turns
 * NewsDataManager's asynchronous listener calls into a plain return value by polling until a
 * result arrives.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.veldaro.zet.news.data.Item;
import com.veldaro.zet.news.data.NewsDataManager;
import com.veldaro.zet.utils.CommonStorage;
import com.veldaro.zet.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewsAndUtilsRulesTest extends AppTestCase {

    /**
     * With true it asks getItems and with false newItemsExist, so one helper serves both checks.
     * The one-element array lets the anonymous listener write a result the method can return. Any
     * error is replaced by the string "error" so tests can compare it directly.
     */
    private static Object answer(boolean itemsOrCheck) throws Exception {
        final Object[] result = new Object[1];
        NewsDataManager manager = NewsDataManager.getInstance(RuntimeEnvironment.getApplication());
        NewsDataManager.Listener<Object> listener = new NewsDataManager.Listener<Object>() {
            @Override
            public void onSuccess(Object data) {
                result[0] = data;
            }

            @Override
            public void onError(Object error) {
                result[0] = "error";
            }
        };
        if (itemsOrCheck) {
            // The raw casts let one Listener<Object> stand in for whatever type each manager
            // method expects; callers cast the returned Object back themselves.
            manager.getItems((NewsDataManager.Listener) listener, true);
        } else {
            manager.newItemsExist((NewsDataManager.Listener) listener);
        }
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @SuppressWarnings("unchecked")
    @Test
    public void itemsPublishedAfterTheLastCheckAreNew() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The date is parsed in the default zone with a fixed pattern, and it is stored before
        // reading so that only feed items published after it come back marked new.
        long lastCheck = new SimpleDateFormat("dd MM yyyy HH:mm", Locale.US).parse("12 12 2026 00:00").getTime();
        CommonStorage.setNewsLastUpdated(context, lastCheck);
        List<String> fresh = new ArrayList<String>();
        List<Item> items = (List<Item>) answer(true);
        for (Item item : items) if (item.isNew()) fresh.add(item.getTitle());
        // "Thu, 17 Dec 2026 08:00:00 GMT", whatever the device's zone.
        assertEquals(1797494400000L, items.get(0).getPubDate().getTime());
        // Two of the feed items are newer than the stored check, and they are collected in feed
        // order.
        assertEquals(List.of("Izmjena trase tramvajske linije 4", "Blagdanski vozni red"), fresh);
        // Reading the items moves the stored check time forward, which is why the following
        // newItemsExist reports false.
        assertTrue(CommonStorage.getNewsLastUpdated(context) > lastCheck);
        assertEquals(Boolean.FALSE, answer(false));
    }

    @Test
    public void unreadableFeedIsAnErrorAndNoNews() throws Exception {
        // The site is stopped so the feed cannot be reached, and the finally block restarts it for
        // the rest of the test.
        stopSiteForTest();
        try {
            assertEquals("error", answer(true));
            assertEquals(Boolean.FALSE, answer(false));
            // The stored time stays 0, showing that a failed read records no check.
            assertEquals(0, CommonStorage.getNewsLastUpdated(RuntimeEnvironment.getApplication()));
        } finally {
            startSite();
        }
        // A page that is no feed is an error too.
        newsClient().interceptors().add(chain -> chain.proceed(chain.request().newBuilder()
                .url("http://www.zet.hr/default.aspx?id=1001").build()));
        // The interceptor sends every news request to an article page, which is HTML rather than a
        // feed.
        assertEquals("error", answer(true));
        assertEquals(Boolean.FALSE, answer(false));
    }

    @Test
    public void distanceTextAndCacheHeaders() {
        Context context = RuntimeEnvironment.getApplication();
        // 999.4 is rounded to whole metres, and exactly 1000 still shows in metres, so kilometres
        // with one decimal start only above 1000 m (1500 becomes 1.5 km).
        assertEquals("999 m", Utils.getDistanceFormatted(context, 999.4f).toString());
        assertEquals("1000 m", Utils.getDistanceFormatted(context, 1000f).toString());
        assertEquals("1.5 km", Utils.getDistanceFormatted(context, 1500f).toString());

        // Without a forced refresh, cached answers up to 86400 seconds (one day) old may be used;
        // with a refresh, max-age=0 asks for a fresh answer.
        assertEquals("public, max-age=86400", Utils.getCacheControlHeader(context, false));
        assertEquals("public, max-age=0", Utils.getCacheControlHeader(context, true));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, and then even a refresh asks only
        // for the cache, accepting answers up to 2592000 seconds (30 days) stale.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("public, only-if-cached, max-stale=2592000", Utils.getCacheControlHeader(context, true));
    }

    @Test
    public void favouriteToggleAddsAndRemovesUrls() {
        Context context = RuntimeEnvironment.getApplication();
        // The toggle returns true when it adds a URL and false when it removes one. After adding 1
        // and 2 and removing 1, only 2 is left.
        assertTrue(CommonStorage.toggleTimetableFavorite(context, "http://a/1"));
        assertTrue(CommonStorage.toggleTimetableFavorite(context, "http://a/2"));
        assertFalse(CommonStorage.toggleTimetableFavorite(context, "http://a/1"));
        assertEquals(java.util.Set.of("http://a/2"), CommonStorage.getFavoriteTimetableUrls(context));
    }
}
