/*
 * Drives the news screens of Main on the site replacement. These are the news list with its
 * new-item marker and refresh, the article pager opened from it, and the card of new items shown
 * at launch, which slides away or opens articles and the list. Further tests cover how pager and
 * card behave across re-creation, after the user has left, and with missing or late answers.
 * Stored last-check time and resetSingletons, which starts a launch as a fresh process would,
 * decide what each launch counts as new.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.zet.activities.Main;
import com.veldaro.zet.news.activities.NewsDetails;
import com.veldaro.zet.news.data.Item;
import com.veldaro.zet.news.fragments.NewsFragment;
import com.veldaro.zet.news.fragments.NewsNewItemsFragment;
import com.veldaro.zet.utils.CommonStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;

public class NewsTest extends AppTestCase {

    private static Main launchOnNews() {
        // commit writes synchronously, so Main already reads the news check as off when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_news_check", false).commit();
        Main main = launch();
        tap(main, R.id.menu_news);
        return main;
    }

    @Test
    public void newsListOpensArticlesInPager() throws Exception {
        Main main = launchOnNews();
        NewsFragment news = (NewsFragment) shown(main);
        assertEquals("News", subtitle(main));
        ListView list = news.getListView();
        // Loading is asynchronous, so the test waits until all four feed items are in the adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Izmjena trase tramvajske linije 4", ((TextView) row.findViewById(R.id.news_item_title)).getText());
        // On this first read the top item is newer than the stored check and shows the marker.
        assertEquals(View.VISIBLE, row.findViewById(R.id.news_item_new).getVisibility());

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) news.getView().findViewById(R.id.news_refresh);
        // Calling onRefresh directly runs the same reload a swipe would, and the test waits until
        // the spinner stops.
        news.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        // Read again after this launch's check: nothing is new any more.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.news_item_new).getVisibility());

        // Tapping the third row must start NewsDetails with that position.
        list.performItemClick(row, 2, list.getAdapter().getItemId(2));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetails.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent, so the pager opens on page index 2 and
        // the subtitle counts from 1, giving "3 / 4".
        NewsDetails details = Robolectric.buildActivity(NewsDetails.class, intent).setup().get();
        idleFor(10);
        ViewPager pager = pager(details);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3 / 4", subtitle(details));

        final WebView[] web = new WebView[1];
        // The pager keeps several pages alive and child order need not match page index, so every
        // child's WebView is searched for the one holding this article.
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                WebView w = (WebView) pager.getChildAt(i).findViewById(R.id.article_webview);
                ShadowWebView s = shadowOf(w);
                if (s.getLastLoadDataWithBaseURL() != null
                        && s.getLastLoadDataWithBaseURL().data.contains("Nova autobusna linija 109")) {
                    web[0] = w;
                    return true;
                }
            }
            return false;
        });
        String html = shadowOf(web[0]).getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        assertTrue(html.contains("uvodi se nova autobusna linija 109"));
        // The site's base URL lets relative links and images in the article resolve against the
        // site.
        assertEquals("http://www.zet.hr/", shadowOf(web[0]).getLastLoadDataWithBaseURL().baseUrl);

        // The open action must hand the article's site address to a viewer through ACTION_VIEW.
        actionBarMenu(details).performIdentifierAction(R.id.menu_article_details_open, 0);
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().startsWith("http://www.zet.hr/default.aspx?id=100"));
    }

    /**
     * The card is added over the whole screen at android.R.id.content. The helper waits until the
     * fragment exists and has a view, assigning it inside the lambda.
     */
    private static NewsNewItemsFragment card(Main main) throws Exception {
        final NewsNewItemsFragment[] card = new NewsNewItemsFragment[1];
        waitFor(() -> (card[0] = (NewsNewItemsFragment) main.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)) != null && card[0].getView() != null);
        return card[0];
    }

    @Test
    public void newNewsCardListsNewItemsAndSlidesOut() throws Exception {
        Main main = launch();
        NewsNewItemsFragment card = card(main);
        ListView list = (ListView) card.getView().findViewById(R.id.news_new_items_list);
        // The card becomes visible only once the check has answered. Its third row is a footer,
        // not an item, counting the new items not listed.
        waitFor(() -> card.getView().findViewById(R.id.news_new_items_card).getVisibility() == View.VISIBLE);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Blagdanski vozni red", ((Item) list.getAdapter().getItem(1)).getTitle());
        assertEquals("+2   show all", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        // After seven idle seconds the card has removed itself from the fragment manager.
        idleFor(7000);
        assertNull(main.getSupportFragmentManager().findFragmentById(android.R.id.content));

        // On the next launch nothing is new: no card.
        main.finish();
        // The first launch stored its check time, so after a fresh start nothing is new and no
        // card is added.
        resetSingletons();
        Main next = launch();
        idleFor(3000);
        assertNull(next.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void newNewsCardRowsOpenArticleAndFooterOpensNews() throws Exception {
        Main main = launch();
        ListView list = (ListView) card(main).getView().findViewById(R.id.news_new_items_list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // A card row opens NewsDetails at that item's position in the full list.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetails.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(NewsDetails.EXTRA_POSITION, -1));

        main.finish();
        // Clearing the stored check time makes every item new again, so the second launch shows
        // the card.
        CommonStorage.setNewsLastUpdated(main, 0);
        resetSingletons();
        Main next = launch();
        ListView nextList = (ListView) card(next).getView().findViewById(R.id.news_new_items_list);
        waitFor(() -> nextList.getAdapter().getCount() == 3);
        // The footer switches Main to the news list and removes the card.
        nextList.performItemClick(nextList.getAdapter().getView(2, null, nextList), 2, 0);
        idleFor(1000);
        assertTrue(shown(next) instanceof NewsFragment);
        assertNull(next.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    private static ActivityController<NewsDetails> openArticle(int position) {
        return Robolectric.buildActivity(NewsDetails.class, new Intent(RuntimeEnvironment.getApplication(),
                NewsDetails.class).putExtra(NewsDetails.EXTRA_POSITION, position)).setup();
    }

    private static ViewPager pager(NewsDetails details) {
        return (ViewPager) details.findViewById(R.id.news_details_pager_viewpager);
    }

    @Test
    public void newNewsFoundAfterLeavingShowTheCardOnReturn() throws Exception {
        // The feed answers only once the user has left.
        CountDownLatch left = holdAnswers(newsClient(), "");
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        // Pausing, saving state and stopping stands for the user leaving before the held feed
        // answer is released.
        c.pause().saveInstanceState(new Bundle()).stop();
        left.countDown();
        // The card is added while Main is stopped, and after restart and resume it must still
        // appear.
        waitFor(() -> c.get().getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        c.restart().resume();
        NewsNewItemsFragment card = card(c.get());
        waitFor(() -> card.getView().findViewById(R.id.news_new_items_card).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newNewsCardRowOpensThatItemWhenAnOlderItemComesFirst() throws Exception {
        Main main = launchOnNews();
        ListView list = ((NewsFragment) shown(main)).getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        ((Item) list.getAdapter().getItem(0)).setNew(false);
        main.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, NewsNewItemsFragment.newInstance()).commit();
        ListView rows = (ListView) card(main).getView().findViewById(R.id.news_new_items_list);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra(NewsDetails.EXTRA_POSITION, -1));
    }

    @Test
    public void articlePagerKeepsTheSwipedToPageWhenReCreated() throws Exception {
        ActivityController<NewsDetails> c = openArticle(1);
        waitFor(() -> pager(c.get()).getAdapter().getCount() == 4);
        // Swipe to the last page, then reset singletons so the re-created activity has to read the
        // items again.
        pager(c.get()).setCurrentItem(3);
        // As after the process was ended: the items are read again.
        resetSingletons();
        c.recreate();
        waitFor(() -> pager(c.get()).getAdapter().getCount() == 4);
        // The swiped-to page survives re-creation even though the items arrive again
        // asynchronously.
        assertEquals(3, pager(c.get()).getCurrentItem());
        assertEquals("4 / 4", subtitle(c.get()));
    }

    @Test
    public void articleGoneFromTheSiteOrLeftBeforeItLoads() throws Exception {
        // Article requests are redirected to another page name, and the WebView must still receive
        // a full HTML document.
        newsClient().interceptors().add(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().urlString().replace("default.aspx", "gone.aspx")).build()));
        ActivityController<NewsDetails> c = openArticle(0);
        WebView web = (WebView) pager(c.get()).getChildAt(0).findViewById(R.id.article_webview);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<!DOCTYPE html>"));

        // Article answers are held, the screen is destroyed before they arrive, and the answers
        // are then released. Sleeping lets the background call finish before idleFor runs its
        // posted callbacks, and the test passes if nothing fails.
        CountDownLatch release = holdAnswers(newsClient(), "");
        openArticle(1).pause().stop().destroy();
        release.countDown();
        Thread.sleep(1000);
        idleFor(10);
    }
}
