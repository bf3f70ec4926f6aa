/*
 * Exercises the timetable screens reached from Main's tram list. A PDF row downloads a file and
 * opens it in PdfActivity, while another row opens TimetableDetails, which shows only the page
 * content, follows links and offers PDF, share and favourite actions. Further tests cover a saved
 * PDF surviving a broken download and a corrupt HTTP cache, a details page whose body breaks off,
 * and a PDF that arrives after the screen closed. dropAfter100Bytes and holdAnswers add
 * interceptors to the timetable client to shape its answers.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.veldaro.zet.activities.Main;
import com.veldaro.zet.pdf.PdfActivity;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.veldaro.zet.timetable.activities.TimetableDetails;
import com.veldaro.zet.timetable.data.TimetableDataProvider;
import com.veldaro.zet.utils.CommonStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class TimetableDetailsTest extends AppTestCase {

    /**
     * Clicks the given row of the visible timetable list and waits for the started intent,
     * assigning it inside the lambda.
     */
    private static Intent tapRow(Main main, int position) throws Exception {
        ListView list = TimetableListTest.listOf(main);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The intent's data is a local file path that must already exist. The reader view is the first
     * child of the container inside PdfActivity's fragment.
     */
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
        // The test PDF behind row 2 has two pages.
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
        // The site heading is left out, and only the timetable content is shown.
        assertFalse(html.contains("Zagrebački električni tramvaj"));

        // Calling the client as a tapped link would makes the app load the linked page into the
        // same WebView.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.zet.hr/default.aspx?id=350");
        waitFor(() -> shadowWeb.getLastLoadDataWithBaseURL().data.contains("Obavijest o izmjenama"));

        Menu menu = actionBarMenu(details);
        assertTrue(menu.findItem(R.id.menu_timetable_details_pdf).isVisible());
        ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(
                menu.findItem(R.id.menu_timetable_details_share));
        assertNotNull(share);

        // Starring stores this URL as a favourite and switches the icon to the filled one.
        menu.performIdentifierAction(R.id.menu_timetable_details_favorite, 0);
        assertTrue(CommonStorage.getFavoriteTimetableUrls(details).contains(intent.getDataString()));
        assertEquals(R.drawable.ic_action_favorite,
                shadowOf(menu.findItem(R.id.menu_timetable_details_favorite).getIcon()).getCreatedFromResId());

        menu.performIdentifierAction(R.id.menu_timetable_details_pdf, 0);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(details).getNextStartedActivity()) != null);
        assertEquals(2, openPdf(started[0]).getAdapter().getCount());
    }

    /** Answers for URLs with this end break off after 100 bytes, as on a dropped connection. */
    private static void dropAfter100Bytes(String urlEnd) throws Exception {
        // Only URLs ending with urlEnd are changed. The full body is read and only the first 100
        // bytes kept, and at their end read throws instead of returning -1, so the reader sees a
        // lost connection rather than a short body. Content length -1 hides the size.
        timetableClient().interceptors().add(chain -> {
            Response response = chain.proceed(chain.request());
            if (!chain.request().urlString().endsWith(urlEnd)) return response;
            Source dropped = new ForwardingSource(new Buffer().write(response.body().bytes(), 0, 100)) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    if (read == -1) throw new IOException("connection lost");
                    return read;
                }
            };
            return response.newBuilder()
                    .body(ResponseBody.create(response.body().contentType(), -1, Okio.buffer(dropped))).build();
        });
    }

    private static boolean errorShown() {
        // Compares the latest toast with the app's error text.
        return RuntimeEnvironment.getApplication().getString(R.string.error).equals(ShadowToast.getTextOfLatestToast());
    }

    private static Intent details330() {
        return new Intent(RuntimeEnvironment.getApplication(), TimetableDetails.class)
                .setData(Uri.parse("http://www.zet.hr/default.aspx?id=330"));
    }

    @Test
    public void savedPdfSurvivesADroppedDownloadAndACacheRebuild() throws Exception {
        Main main = launch();
        tap(main, R.id.menu_tram_timetable);
        // The first tap downloads the PDF, and its size is kept to compare later.
        File pdf = new File(tapRow(main, 2).getDataString());
        long size = pdf.length();

        dropAfter100Bytes("pdf");
        ListView list = TimetableListTest.listOf(main);
        // The second download breaks off, an error is shown, and the saved file keeps its earlier
        // size.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getAdapter().getItemId(2));
        waitFor(TimetableDetailsTest::errorShown);
        assertEquals(size, pdf.length());

        // Overwriting the cache journal with garbage and rebuilding the provider must leave the
        // saved PDF untouched.
        Files.write(new File(timetableClient().getCache().getDirectory(), "journal").toPath(), "broken".getBytes());
        resetSingletons();
        TimetableDataProvider.getInstance(main);
        assertEquals(size, pdf.length());
    }

    @Test
    public void detailsPageThatBreaksOffIsAnError() throws Exception {
        dropAfter100Bytes("id=330");
        Robolectric.buildActivity(TimetableDetails.class, details330()).setup();
        waitFor(TimetableDetailsTest::errorShown);
    }

    @Test
    public void pdfThatArrivesAfterTheDetailsScreenClosedShowsNothing() throws Exception {
        // PDF answers are held until the details screen has been destroyed.
        CountDownLatch closed = holdAnswers(timetableClient(), "pdf");
        ActivityController<TimetableDetails> c = Robolectric.buildActivity(TimetableDetails.class, details330()).setup();
        waitFor(() -> actionBarMenu(c.get()).findItem(R.id.menu_timetable_details_pdf) != null);
        actionBarMenu(c.get()).performIdentifierAction(R.id.menu_timetable_details_pdf, 0);
        c.pause().stop().destroy();
        closed.countDown();
        Thread.sleep(1000);
        idleFor(10);
        // The late PDF must show no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
