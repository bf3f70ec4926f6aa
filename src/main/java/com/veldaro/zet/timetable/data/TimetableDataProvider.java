/*
 * Scrapes tram and bus timetable list pages from the timetable site into Timetable objects and
 * keeps one parsed Timetable per type in memory. It also resolves single entries by URL, pulls a
 * PDF link and trimmed HTML from an entry's details page, shows that HTML in a WebView, and
 * downloads PDFs into app storage. A single instance is built lazily, and building it starts a
 * background load for every type. AsyncTask results arrive on the main thread through
 * onPostExecute. OkHttp callbacks run on worker threads, so their results are posted to the main
 * thread through mHandler.
 */
package com.veldaro.zet.timetable.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.AtomicFile;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.veldaro.zet.timetable.data.Timetable.Type;
import com.veldaro.zet.utils.CommonStorage;
import com.veldaro.zet.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TimetableDataProvider {

    private static final String TAG = "TimetableDataProvider";

    /**
     * Built by the first getInstance call and shared after that.
     */
    private static TimetableDataProvider sInstance;
    /**
     * Bound to the main looper so that callbacks from OkHttp worker threads can reach listeners
     * and views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final OkHttpClient mClient;
    /**
     * Written only in getTimetable's success path, which runs from the task's onPostExecute on the
     * main thread.
     */
    private Map<Type, Timetable> mTimetables;
    /**
     * Each type has two list pages, and their categories are merged into one Timetable.
     */
    private Map<Type, List<String>> mTimetableUrls;

    private TimetableDataProvider(Context context) {
        mContext = context;
        mTimetables = new HashMap<>();

        mTimetableUrls = new HashMap<>();

        mTimetableUrls.put(Type.TRAM, Arrays.asList("http://www.zet.hr/default.aspx?id=291", "http://www.zet.hr/default.aspx?id=292"));
        mTimetableUrls.put(Type.BUS, Arrays.asList("http://www.zet.hr/default.aspx?id=294", "http://www.zet.hr/default.aspx?id=295"));

        Cache cache = null;
        // 64 * 1024 * 1024 = 67,108,864 bytes.
        int cacheSize = 64 * 1024 * 1024; // 64 MiB
        try {
            // The HTTP cache lives in its own folder of the app files directory, since a rebuilt
            // cache empties its folder; if it cannot be created the client runs without caching.
            cache = new Cache(new File(context.getFilesDir(), "http"), cacheSize);
        } catch (IOException ignore) {

        }

        mClient = new OkHttpClient();
        if (cache != null) {
            mClient.setCache(cache);
        }

        // Starts downloads for both types at once, so the in-memory map can fill before any caller
        // asks.
        loadTimetables();
    }

    /**
     * Double-checked lazy creation. The context from the first call is kept for the provider's
     * lifetime, and contexts passed later are ignored.
     */
    public static TimetableDataProvider getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TimetableDataProvider.class) {
                if (sInstance == null) {
                    sInstance = new TimetableDataProvider(context);
                }
            }
        }
        return sInstance;
    }

    private void loadTimetables() {
        // The listener is null, so each result is only stored in mTimetables.
        for (final Type type : mTimetableUrls.keySet()) {
            getTimetable(type, false, null);
        }
    }

    /**
     * The cached timetable is returned synchronously only when it exists, forceNetwork is false
     * and a listener is given. In every other case a download starts, so a null listener always
     * means a fetch. Downloaded results reach the listener later, on the main thread.
     */
    public void getTimetable(final Type type, boolean forceNetwork, final Listener<Timetable> listener) {
        Timetable timetable = mTimetables.get(type);
        if (null != timetable && !forceNetwork && listener != null) {
            listener.onSuccess(timetable);
        } else {
            // The type's URL list becomes the task's varargs, so both pages are fetched in one
            // background run.
            new TimetableDownloadTask(forceNetwork, new Listener<Timetable>() {
                @Override
                public void onError(Object data) {
                    if (listener != null) {
                        listener.onError(data);
                    }
                }

                @Override
                public void onSuccess(Timetable data) {
                    // An empty or null result is reported as an error with null data and never
                    // overwrites a timetable already cached for that type.
                    if (data == null || data.getCategories().isEmpty()) {
                        if (listener != null) {
                            listener.onError(null);
                        }
                    } else {
                        mTimetables.put(type, data);
                        if (listener != null) {
                            listener.onSuccess(data);
                        }
                    }
                }
            }).execute(mTimetableUrls.get(type).toArray(new String[]{}));
        }
    }

    /**
     * Looks only at timetables already in memory, so a type that has not finished loading
     * contributes nothing and the list can be empty early on.
     */
    public List<Item> getFavoriteTimetables() {
        Set<String> favoriteTimetables = CommonStorage.getFavoriteTimetableUrls(mContext);
        List<Item> result = new ArrayList<>();

        for (Entry<Type, Timetable> entry : mTimetables.entrySet()) {
            Timetable timetable = entry.getValue();
            for (Item item : timetable.flatItems()) {
                if (favoriteTimetables.contains(item.getUrl())) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    // Looks the url up in the tram timetable first and falls back to the bus timetable.
    public void getTimetableByUrl(final String url, final Listener<Item> listener) {
        // A failed tram load and a URL missing from the tram list both go through this onError,
        // which then searches the bus timetable. Either lookup may start a download first.
        getTimetable(Type.TRAM, false, new Listener<Timetable>() {
            @Override
            public void onError(Object data) {
                getTimetable(Type.BUS, false, new Listener<Timetable>() {
                    @Override
                    public void onError(Object data) {
                        listener.onError(data);
                    }

                    @Override
                    public void onSuccess(Timetable data) {
                        List<Item> items = data.flatItems();
                        if (items != null) {
                            for (Item item : items) {
                                // The match ignores case, so URLs that differ only in letter case
                                // still find the item.
                                if (item.getUrl().equalsIgnoreCase(url)) {
                                    listener.onSuccess(item);
                                    return;
                                }
                            }
                        }
                        listener.onError(null);
                    }
                });
            }

            @Override
            public void onSuccess(Timetable data) {
                List<Item> items = data.flatItems();
                if (items != null) {
                    for (Item item : items) {
                        if (item.getUrl().equalsIgnoreCase(url)) {
                            listener.onSuccess(item);
                            return;
                        }
                    }
                }
                // Calls this listener's own onError, so a URL not found among tram items falls
                // through to the bus search.
                onError(null);
            }
        });
    }

    /**
     * Resolves the item first, then fetches the page at the given url. It stores the PDF link and
     * details HTML on that same item object and posts success to the main thread. Errors from the
     * lookup and from the fetch are posted as well.
     */
    public void getTimetableDetailsByUrl(String url, Listener<Item> listener) {
        getTimetableByUrl(url, new Listener<Item>() {
            @Override
            public void onError(Object data) {
                // The lookup can answer synchronously or from onPostExecute. Posting makes every
                // error reach the listener as a later main-thread call.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(data);
                    }
                });
            }

            @Override
            public void onSuccess(final Item item) {
                Request request = new Request.Builder().url(url).build();
                mClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, final IOException exception) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        Document document;
                        try {
                            // string() reads the whole body. A read failure goes through
                            // onFailure, so the listener still hears about it on the main thread.
                            document = Jsoup.parse(response.body().string());
                        } catch (IOException e) {
                            onFailure(response.request(), e);
                            return;
                        }
                        // Only the first element with class "left" is scanned, in document order.
                        // The first link with visible text whose href ends in "pdf" wins, and the
                        // loop stops there. For example, href "files/x.pdf" becomes the site root
                        // plus "files/x.pdf". The endsWith test is case-sensitive.
                        Elements pageElements = document.getElementsByClass("left");
                        if (!pageElements.isEmpty()) {
                            Element pageElement = pageElements.first();
                            Elements allElements = pageElement.getAllElements();
                            for (final Element element : allElements) {
                                String string = element.ownText();
                                // The text must stay non-empty after trimming and be made of
                                // graphic characters, which skips whitespace-only nodes.
                                if (!TextUtils.isEmpty(string) && !TextUtils.isEmpty(string.trim()) && TextUtils.isGraphic(string.trim())) {
                                    if (element.tagName().equalsIgnoreCase("a")) {
                                        String link = element.attr("href");
                                        if (link.endsWith("pdf")) {
                                            if (!link.startsWith("http")) {
                                                link = "http://www.zet.hr/" + link;
                                            }
                                            item.setPdfUrl(link);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Must run after the "left" scan, because getDetailsHtmlFromDocument
                        // rewrites the document's body. The result is null when the page has no
                        // "main" element, and the item is still reported as a success.
                        item.setDetailsHtml(getDetailsHtmlFromDocument(document));

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(item);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fills the WebView with a details page. A network failure shows a blank page; otherwise the
     * view gets the trimmed HTML built from the "main" element.
     */
    public void handleTimetableDetailsWeb(final WebView view, String url) {
        Request request = new Request.Builder().url(url).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException exception) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl("about:blank");
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final Document document;
                try {
                    document = Jsoup.parse(response.body().string());
                } catch (IOException e) {
                    onFailure(response.request(), e);
                    return;
                }
                final String html = getDetailsHtmlFromDocument(document);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The base URL lets relative links and images resolve against the site.
                        // Clearing history afterwards drops earlier pages from the view's back
                        // stack.
                        view.loadDataWithBaseURL("http://www.zet.hr", html, "text/html", "utf-8", null);
                        view.clearHistory();
                    }
                });
            }
        });
    }

    /**
     * Changes the document in place: it adds a padding style to the head, makes the first "main"
     * element the body's only child and returns the serialized page. When there is no "main"
     * element, the document is left as it was and null is returned.
     */
    private static String getDetailsHtmlFromDocument(Document document) {
        String result = null;
        Elements elements = document.getElementsByClass("main");
        if (!elements.isEmpty()) {
            Element body = elements.first();
            document.head().append("<style>body {padding:1em;}</style>");
            // empty() detaches the old body children, including the main element's old position.
            // appendChild then puts that element back as the body's sole content.
            document.body().empty().appendChild(body);
            result = document.outerHtml();
        }
        return result;
    }

    /**
     * Writes the item's PDF through an AtomicFile so that an unfinished download does not replace
     * the file already there. The listener's onSuccess always receives the outcome: the File, or
     * null on a failed response, an I/O error or cancellation. onError is never called.
     */
    public void downloadFile(final Item item, final Listener<File> listener) {
        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                File pdfDir = new File(mContext.getFilesDir(), "pdf");
                // The "pdf" directory that Item.getFile uses is created on demand.
                if (!pdfDir.exists()) {
                    pdfDir.mkdirs();
                }

                File pdf = item.getFile(mContext);
                AtomicFile atomicFile = new AtomicFile(pdf);
                InputStream input = null;
                FileOutputStream output = null;

                try {
                    // Only spaces are escaped before building the request; for example, "a b.pdf"
                    // becomes "a%20b.pdf".
                    Request request = new Request.Builder().url(item.getPdfUrl().replaceAll(" ", "%20")).build();
                    Response response = mClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        input = response.body().byteStream();
                        if (!pdf.exists()) {
                            pdf.createNewFile();
                        }
                        output = atomicFile.startWrite();
                        // Copies in 4096-byte chunks and checks for cancellation before each
                        // write.
                        byte data[] = new byte[4096];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            if (isCancelled()) {
                                // A null pdf marks the download as abandoned. The commit step and
                                // the finally block both check it.
                                pdf = null;
                                break;
                            }
                            output.write(data, 0, count);
                        }
                        // A cancelled download is not committed
                        if (pdf != null) {
                            output.flush();
                            atomicFile.finishWrite(output);
                        }

                    } else {
                        pdf = null;
                    }
                } catch (IOException e) {
                    // Any I/O error, including one from the network call, ends in a null result.
                    Log.e(TAG, e.getMessage());
                    pdf = null;
                } finally {
                    // Output is closed here even after finishWrite; a write that was not finished
                    // is failed, which puts the previous file back.
                    if (null != output && null == pdf) {
                        atomicFile.failWrite(output);
                    }
                    if (null != output) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (null != input) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                // Null after a non-success response, an I/O error or cancellation, and the written
                // file otherwise.
                return pdf;
            }

            @Override
            protected void onPostExecute(File result) {
                // Success is reported even for a null result, so callers must check for null
                // rather than wait for onError.
                listener.onSuccess(result);
            }
        };

        task.execute();
    }

    /**
     * onError carries untyped detail: null, an IOException, or whatever an inner listener passed
     * on.
     */
    public static interface Listener<T> {
        public void onSuccess(T data);

        public void onError(Object data);
    }

    /**
     * Fetches every URL it is given, parses each page into categories and appends them in order to
     * one Timetable. A page that throws IOException is skipped, so a partial result still counts
     * as success as long as some category was found.
     */
    private class TimetableDownloadTask extends AsyncTask<String, Void, Timetable> {
        private final Listener<Timetable> mListener;
        private final boolean mForceNetwork;

        public TimetableDownloadTask(boolean forceNetwork, Listener<Timetable> listener) {
            this.mListener = listener;
            this.mForceNetwork = forceNetwork;
        }

        @Override
        protected Timetable doInBackground(String... params) {
            Timetable result = new Timetable();

            for (String urlString : params) {
                // The Cache-Control value comes from Utils and depends on the force flag, so each
                // download decides whether the HTTP cache may answer.
                Request request = new Request.Builder()
                        .addHeader("Cache-Control", Utils.getCacheControlHeader(mContext, mForceNetwork))
                        .url(urlString).build();

                try {
                    Response response = mClient.newCall(request).execute();
                    // The body is parsed whatever the response status. A page without a "main"
                    // element adds no categories.
                    Document document = Jsoup.parse(response.body().string());
                    Timetable t = getTimetableFromDocument(document);
                    result.addCategories(t.getCategories());
                } catch (IOException ignore) {
                }
            }

            // Never null; at worst it holds no categories, which onPostExecute reports as an
            // error.
            return result;
        }

        @Override
        protected void onPostExecute(Timetable result) {
            if (result == null || result.getCategories().isEmpty()) {
                mListener.onError(null);
            } else {
                mListener.onSuccess(result);
            }
        }

        /**
         * Walks every element under the first "main" element in document order. Non-link text
         * starts a new category, and links with text become items of the current category. For
         * example, heading "Day", links "1" and "2", then heading "Night" gives category "Day"
         * with two items. A category is kept only if it has at least one item.
         */
        private Timetable getTimetableFromDocument(Document document) {
            Timetable timetable = new Timetable();
            Elements elements = document.getElementsByClass("main");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                Elements allElements = element.getAllElements();
                // Starts with an unnamed category so that links appearing before any heading are
                // still collected.
                Category category = new Category("");

                for (Element child : allElements) {
                    String string = child.ownText();
                    if (!TextUtils.isEmpty(string) && !TextUtils.isEmpty(string.trim()) && TextUtils.isGraphic(string.trim())) {
                        if (child.tagName().equalsIgnoreCase("a")) {
                            String url = child.attr("href");
                            if (!url.startsWith("http")) {
                                url = "http://www.zet.hr/" + url;
                            }
                            // Two kinds of links that are not timetable entries are dropped: a
                            // reader-download link and the print page.
                            if (url.contains("foxit-pdf-reader.softonic.de") || url.contains("print.aspx")) {
                                continue;
                            }

                            Item item = new Item(category.getId(), string.trim(), url);

                            // An item already in the current category is skipped, using Item's own
                            // equality.
                            if (!category.getItems().contains(item)) {
                                // A link that ends in "pdf" is its own PDF URL, so downloadFile
                                // can use it without a details lookup.
                                if (item.getUrl().endsWith("pdf")) {
                                    item.setPdfUrl(item.getUrl());
                                }

                                category.addItem(item);
                            }
                        } else {
                            // ownText covers only an element's direct text, so a wrapper around a
                            // link does not start an empty category. A heading only closes the
                            // previous category if that category has items.
                            if (!category.getItems().isEmpty()) {
                                timetable.addCategory(category);
                            }
                            category = new Category(string.trim());
                        }
                    }
                }

                // Keeps the last category, which no following heading would otherwise close.
                if (!category.getItems().isEmpty()) {
                    timetable.addCategory(category);
                }
            }

            return timetable;
        }
    }
}
