package com.veldaro.zet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.veldaro.zet.activities.Main;
import com.veldaro.zet.pdf.PdfActivity;
import com.veldaro.zet.timetable.activities.TimetableDetails;
import com.veldaro.zet.utils.CommonStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

public class TimetableDetailsTest extends AppTestCase {

    private static Intent tapRow(Main main, int position) throws Exception {
        ListView list = TimetableListTest.listOf(main);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    private static MuPDFReaderView openPdf(Intent intent) throws Exception {
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(new File(intent.getDataString()).isFile());
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        idleFor(10);
        FrameLayout container = (FrameLayout) pdf.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView().findViewById(R.id.container);
        return (MuPDFReaderView) container.getChildAt(0);
    }

    @Test
    public void pdfItemIsDownloadedAndOpened() throws Exception {
        Main main = launch();
        tap(main, R.id.menu_tram_timetable);
        MuPDFReaderView reader = openPdf(tapRow(main, 2));
        assertEquals(2, reader.getAdapter().getCount());
    }

    @Test
    public void detailsPageShowsContentFollowsLinksAndOffersPdfShareAndStar() throws Exception {
        Main main = launch();
        tap(main, R.id.menu_tram_timetable);
        Intent intent = tapRow(main, 0);
        assertEquals(TimetableDetails.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.zet.hr/default.aspx?id=330", intent.getDataString());

        TimetableDetails details = Robolectric.buildActivity(TimetableDetails.class, intent).setup().get();
        WebView web = (WebView) details.findViewById(R.id.timetable_details_webview);
        ShadowWebView shadowWeb = shadowOf(web);
        waitFor(() -> shadowWeb.getLastLoadDataWithBaseURL() != null);
        String html = shadowWeb.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Linija 2 Črnomerec - Savišće"));
        assertFalse(html.contains("Zagrebački električni tramvaj"));

        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.zet.hr/default.aspx?id=350");
        waitFor(() -> shadowWeb.getLastLoadDataWithBaseURL().data.contains("Obavijest o izmjenama"));

        Menu menu = actionBarMenu(details);
        assertTrue(menu.findItem(R.id.menu_timetable_details_pdf).isVisible());
        ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(
                menu.findItem(R.id.menu_timetable_details_share));
        assertNotNull(share);

        menu.performIdentifierAction(R.id.menu_timetable_details_favorite, 0);
        assertTrue(CommonStorage.getFavoriteTimetableUrls(details).contains(intent.getDataString()));
        assertEquals(R.drawable.ic_action_favorite,
                shadowOf(menu.findItem(R.id.menu_timetable_details_favorite).getIcon()).getCreatedFromResId());

        menu.performIdentifierAction(R.id.menu_timetable_details_pdf, 0);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(details).getNextStartedActivity()) != null);
        assertEquals(2, openPdf(started[0]).getAdapter().getCount());
    }
}
