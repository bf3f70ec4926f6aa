/*
 * Tests the timetable data layer and adapter without opening any screen: TimetableDataProvider
 * parsing the tram and bus list pages and a details page, downloading PDFs, and TimetableAdapter's
 * view types, sections, enabling and filtering on a hand-built Timetable. The provider answers
 * through a Listener callback, so answer turns each call into a return value by waiting until
 * either callback fires. timetables only casts a raw listener so it fits getTimetable's
 * Listener<Timetable> parameter.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;

import android.content.Context;

import com.veldaro.zet.timetable.adapters.TimetableAdapter;
import com.veldaro.zet.timetable.data.Category;
import com.veldaro.zet.timetable.data.Item;
import com.veldaro.zet.timetable.data.Timetable;
import com.veldaro.zet.timetable.data.TimetableDataProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimetableRulesTest extends AppTestCase {

    /** The provider's answer: the data on success, the error (or "error") otherwise. */
    static Object answer(java.util.function.Consumer<TimetableDataProvider.Listener<Object>> call) throws Exception {
        // One-element arrays are used because the anonymous listener can only capture effectively
        // final locals. done is kept apart from result because a success may carry null.
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        call.accept(new TimetableDataProvider.Listener<Object>() {
            @Override
            public void onSuccess(Object data) {
                result[0] = data;
                done[0] = true;
            }

            @Override
            public void onError(Object data) {
                // A null error becomes "error", so the caller can still tell it from a success
                // that delivered null, which the missing-PDF check relies on.
                result[0] = data == null ? "error" : data;
                done[0] = true;
            }
        });
        // Blocks until one of the two callbacks has run; result is read only after that.
        waitFor(() -> done[0]);
        return result[0];
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static TimetableDataProvider.Listener<Timetable> timetables(TimetableDataProvider.Listener l) {
        return l;
    }

    @Test
    public void pageParserMakesCategoriesAndAbsoluteLinksAndDropsPrintReaderAndDuplicates() throws Exception {
        TimetableDataProvider provider = TimetableDataProvider.getInstance(RuntimeEnvironment.getApplication());
        Timetable tram = (Timetable) answer(l -> provider.getTimetable(Timetable.Type.TRAM, false, timetables(l)));
        List<Category> categories = tram.getCategories();
        // The tram page must parse into exactly four categories.
        assertEquals(4, categories.size());
        Set<Long> ids = new HashSet<Long>();
        // Each item must carry its category's id, and four distinct ids in the set show that no
        // two categories share one.
        for (Category c : categories) {
            ids.add(c.getId());
            for (Item item : c.getItems()) assertEquals(c.getId(), item.getCategoryId());
        }
        assertEquals(4, ids.size());
        // The first category keeps its two routes. Route 2's page link comes out as an absolute
        // site URL and has no PDF link of its own.
        Item line2 = categories.get(0).getItems().get(0);
        assertEquals(2, categories.get(0).getItems().size());
        assertEquals("http://www.zet.hr/default.aspx?id=330", line2.getUrl());
        assertNull(line2.getPdfUrl());
        // Route 6 links straight to a PDF, which ends up as its PDF URL, and its category must
        // hold only that one item.
        Item line6 = categories.get(1).getItems().get(0);
        assertEquals("http://www.zet.hr/UserDocsImages/tram_6.pdf", line6.getPdfUrl());
        assertEquals(1, categories.get(1).getItems().size());
        // A category without a name keeps an empty string rather than null, and its item link is
        // still made absolute.
        assertEquals("", categories.get(2).getName());
        assertEquals("http://www.zet.hr/default.aspx?id=333", categories.get(2).getItems().get(0).getUrl());

        Timetable bus = (Timetable) answer(l -> provider.getTimetable(Timetable.Type.BUS, false, timetables(l)));
        // No bus item may keep a link containing that host name, checked across every category
        // through flatItems.
        for (Item item : bus.flatItems()) assertFalse(item.getUrl().contains("softonic"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void detailsParserTakesFirstPdfLinkAndErrorsOnUnknownTimetables() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TimetableDataProvider provider = TimetableDataProvider.getInstance(context);
        // The details page for route 268 must resolve to the bus 268 PDF and keep the page's HTML,
        // including its main div.
        Item item = (Item) answer(l -> provider.getTimetableDetailsByUrl("http://www.zet.hr/default.aspx?id=341",
                (TimetableDataProvider.Listener) l));
        assertEquals("http://www.zet.hr/UserDocsImages/bus_268.pdf", item.getPdfUrl());
        assertTrue(item.getDetailsHtml().contains("<div class=\"main\">"));

        // An id the site does not answer must end in onError. Matching "error" needs onError to be
        // called with null or with that very string.
        assertEquals("error", answer(l -> provider.getTimetableDetailsByUrl("http://www.zet.hr/default.aspx?id=999",
                (TimetableDataProvider.Listener) l)));

        // A PDF that the site does not have leaves no file.
        Item missing = new Item(1, "missing", "http://www.zet.hr/UserDocsImages/missing.pdf");
        // The third constructor argument is what getUrl returns. It is copied into the PDF URL so
        // downloadFile has one to fetch.
        missing.setPdfUrl(missing.getUrl());
        // The missing file must come back as a success carrying null, since an error would have
        // become a non-null value in answer.
        assertNull(answer(l -> provider.downloadFile(missing, (TimetableDataProvider.Listener) l)));
        File saved = (File) answer(l -> provider.downloadFile(item, (TimetableDataProvider.Listener) l));
        // The saved file must equal the path that getFile(context) gives for the same item.
        assertEquals(item.getFile(context), saved);
    }

    @Test
    public void adapterHeadersSectionsAndFilter() throws Exception {
        // Two categories with three items in all: the day category holds routes 2 and 4, and the
        // night category holds route 31.
        Timetable timetable = new Timetable();
        Category day = new Category("Dnevne linije");
        day.addItem(new Item(day.getId(), "2 Črnomerec - Savišće", "http://a/2"));
        day.addItem(new Item(day.getId(), "4 Savski most - Dubec", "http://a/4"));
        Category night = new Category("Noćne linije");
        night.addItem(new Item(night.getId(), "31 Črnomerec - Savski most", "http://a/31"));
        timetable.addCategory(day);
        timetable.addCategory(night);

        TimetableAdapter adapter = new TimetableAdapter(RuntimeEnvironment.getApplication());
        adapter.setData(timetable);
        // The count covers items only, 3, with no extra positions for headers. View type 1 marks a
        // row that opens a category (positions 0 and 2), and 0 marks a row that follows one.
        assertEquals(3, adapter.getCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals(1, adapter.getItemViewType(2));
        // Sections are categories: section 1, the night category, starts at position 2, and
        // position 2 maps back to section 1.
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(1, adapter.getSectionForPosition(2));
        // A new adapter treats itself as offline, so its rows stay disabled until
        // setConnected(true).
        assertFalse(adapter.isEnabled(0));
        adapter.setConnected(true);
        assertTrue(adapter.isEnabled(0));

        // Upper-case "ČRNOMEREC" matches routes 2 and 31 regardless of case. Filtering completes
        // later, so the count is awaited, and route 31 at position 1 now opens its category.
        adapter.getFilter().query("ČRNOMEREC");
        waitFor(() -> adapter.getCount() == 2);
        assertEquals(1, adapter.getItemViewType(1));
        // An empty query restores all three rows.
        adapter.getFilter().query("");
        waitFor(() -> adapter.getCount() == 3);
        // Null data empties the adapter instead of failing.
        adapter.setData(null);
        assertEquals(0, adapter.getCount());
    }
}
