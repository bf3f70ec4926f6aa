package com.veldaro.zet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.squareup.okhttp.OkHttpClient;
import com.veldaro.zet.activities.Main;

import com.veldaro.zet.map.data.line.LineProvider;
import com.veldaro.zet.map.data.station.StationProvider;
import com.veldaro.zet.news.data.NewsDataManager;
import com.veldaro.zet.timetable.data.TimetableDataProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import site.SiteServer;

/**
 * Runs the app under Robolectric with the website replacement of stubs/ as its network, and with
 * the app's singletons made anew for each test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static SiteServer sSite;

    @BeforeClass
    public static void startSite() throws Exception {
        sSite = SiteServer.startAsProxy();
    }

    @AfterClass
    public static void stopSite() {
        sSite.stop();
    }

    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {TimetableDataProvider.class, NewsDataManager.class,
                LineProvider.class, StationProvider.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Stops the website replacement, so that requests fail as they do offline. */
    protected static void stopSiteForTest() {
        sSite.stop();
    }

    /** The HTTP client of a data manager, for a test to step into its requests. */
    private static OkHttpClient clientOf(Object manager) throws Exception {
        java.lang.reflect.Field f = manager.getClass().getDeclaredField("mClient");
        f.setAccessible(true);
        return (OkHttpClient) f.get(manager);
    }

    public static OkHttpClient newsClient() throws Exception {
        return clientOf(NewsDataManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    public static OkHttpClient timetableClient() throws Exception {
        return clientOf(TimetableDataProvider.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Holds the client's answers for URLs with this end until the returned latch is counted down. */
    public static CountDownLatch holdAnswers(OkHttpClient client, String urlEnd) {
        CountDownLatch release = new CountDownLatch(1);
        client.interceptors().add(chain -> {
            if (chain.request().urlString().endsWith(urlEnd)) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return chain.proceed(chain.request());
        });
        return release;
    }

    /** Launches Main as Android does and lets its restored screen appear. */
    public static Main launch() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idleFor(500);
        return main;
    }

    /** A tap on a drawer row, then the time the drawer takes to close. */
    public static void tap(Main main, int menuRowId) {
        main.findViewById(menuRowId).performClick();
        idleFor(500);
    }

    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** The action bar's menu, as the user sees it. */
    public static Menu actionBarMenu(Activity activity) {
        idleFor(100);
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    public static CharSequence subtitle(ActionBarActivity activity) {
        return activity.getSupportActionBar().getSubtitle();
    }

    /** Runs the main looper, with the network's threads, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Lets delayed main-thread work (such as the drawer's fragment swap) run. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
