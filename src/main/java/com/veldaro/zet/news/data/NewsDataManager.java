/*
 * Loads the RSS feed over OkHttp, parses it with Simple XML and keeps the item list in memory in
 * one process-wide instance. Each successful parse marks items published after the previous load
 * as new, then stores the load time in memory and in CommonStorage, so the cutoff survives
 * restarts. Article pages are fetched on demand for a list position, and the pageContent element
 * of the HTML is kept on the item. Network results reach listeners on the main thread through a
 * Handler, while an already cached list is handed back at once on the calling thread.
 */
package com.veldaro.zet.news.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.veldaro.zet.R;
import com.veldaro.zet.utils.CommonStorage;
import com.veldaro.zet.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

public class NewsDataManager {

	private static NewsDataManager sInstance;

	private List<Item> mItems;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final OkHttpClient mClient;
	private WeakReference<Context> mContextRef;
	private long mLastUpdated;

	private NewsDataManager(Context context) {
		// Held weakly, so the singleton does not keep an activity alive; once the context is
		// collected, network loads are skipped.
		mContextRef = new WeakReference<>(context);
		mLastUpdated = CommonStorage.getNewsLastUpdated(context);

		Cache cache = null;
		// 64 MiB (67,108,864 bytes) of HTTP cache in the app cache directory; if creating it
		// fails, the client runs without a cache.
		int cacheSize = 64 * 1024 * 1024;
		try {
			cache = new Cache(context.getCacheDir(), cacheSize);
		} catch (IOException ignored) {
		}

		mClient = new OkHttpClient();
		if (cache != null) {
			mClient.setCache(cache);
		}
	}

	public static NewsDataManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NewsDataManager(context);
		}
		return sInstance;
	}

	public void getItems(final Listener<List<Item>> listener, final boolean forceNetwork) {
		if (mItems == null || forceNetwork) {
			final Context context = mContextRef.get();
			// With no live context the request is never made and the listener gets no callback.
			if (context != null) {
				String url = context.getString(R.string.url_rss);
				Request request = new Request.Builder()
						.addHeader("Cache-Control", Utils.getCacheControlHeader(context, forceNetwork))
						.url(url)
						.build();
				mClient.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Request request, final IOException e) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onError(e);
							}
						});
					}

					@Override
					public void onResponse(Response response) throws IOException {
						ResponseBody body = response.body();
						InputStream is = body.byteStream();
						Strategy strategy = new AnnotationStrategy();
						// AnnotationStrategy is what makes the @Convert date converter on Item
						// take effect.
						Serializer serializer = new Persister(strategy);
						try {
							// Non-strict read, so elements the classes do not map are skipped.
							Rss rss = serializer.read(Rss.class, is, false);
							List<Item> items = rss.getChannel().getItems();
							for (Item item : items) {
								// An item counts as new when published after the previous
								// successful update; a null pubDate throws here and is reported
								// below as an error.
								item.setNew(mLastUpdated < item.getPubDate().getTime());
							}
							mItems = items;
							// Set only after every item has been compared with the old value.
							mLastUpdated = Calendar.getInstance().getTimeInMillis();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onSuccess(mItems);
								}
							});

							Context context = mContextRef.get();
							if (context != null) {
								CommonStorage.setNewsLastUpdated(context, mLastUpdated);
							}
						} catch (final Exception e) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(e);
								}
							});
						} finally {
							if (is != null) {
								is.close();
							}
							body.close();
						}
					}
				});
			}
		}
		else {
			listener.onSuccess(mItems);
		}
	}

	public void newItemsExist(final Listener<Boolean> listener) {
		// Always forces a network load; since each success moves the cutoff to the current time,
		// items counted now are not counted as new again on the next call.
		getItems(new Listener<List<Item>>() {
			@Override
			public void onSuccess(List<Item> data) {
				if (data == null || data.isEmpty()) {
					listener.onSuccess(false);
					return;
				}
				for (Item item : data) {
					if (item.isNew()) {
						listener.onSuccess(true);
						return;
					}
				}
				listener.onSuccess(false);
			}

			// Any failure is reported as no new items rather than as an error.
			@Override
			public void onError(Object error) {
				listener.onSuccess(false);
			}
		}, true);
	}

	public void getItem(final int position, final Listener<Item> listener) {
		getItems(new Listener<List<Item>>() {
			@Override
			public void onSuccess(List<Item> data) {
				// Uses the cached list when present; position must be within it or get throws.
				final Item item = data.get(position);
				Request request = new Request.Builder()
						.url(item.getLink())
						.build();
				mClient.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Request request, final IOException e) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onError(e);
							}
						});
					}

					@Override
					public void onResponse(Response response) throws IOException {
						ResponseBody body = response.body();
						Document doc = Jsoup.parse(body.string());
						Elements contents = doc.getElementsByClass("pageContent");
						if (!contents.isEmpty()) {
							// Stored on the shared item, so the list entry carries the content
							// afterward; a page without that class leaves the content as it was.
							item.setContent(contents.first().html());
						}
						body.close();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onSuccess(item);
							}
						});
					}
				});
			}

			@Override
			public void onError(Object error) {
				listener.onError(error);
			}
		}, false);
	}

	public interface Listener<T> {
		void onSuccess(T data);
		void onError(Object error);
	}
}
