/*
 * Holds one timetable entry: its category, title and URL, plus an optional PDF link, details HTML
 * and favourite flag. Identity rests on the URL alone, as equals, hashCode and getId all derive
 * from it, so two items with the same URL count as one entry and share an id. The local PDF path
 * is built from the title.
 */
package com.veldaro.zet.timetable.data;

import android.content.Context;

import java.io.File;

public class Item {
    private long categoryId;

    private String title;

    private String url;

    private String pdfUrl;

    private String detailsHtml;

    private boolean favorite;

    public Item(long categoryId, String title, String url) {
        this.categoryId = categoryId;
        this.title = title;
        this.url = url;
    }

    /**
     * The id is the URL's hash code widened to long, so two different URLs can still produce the
     * same id.
     */
    public long getId() {
        return hashCode();
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public void setDetailsHtml(String detailsHtml) {
        this.detailsHtml = detailsHtml;
    }

    public String getDetailsHtml() {
        return detailsHtml;
    }

    /**
     * Resolves to a file named after the title inside a pdf folder of the app's private files
     * directory; nothing is created here.
     */
    public File getFile(Context c) {
        File dir = new File(c.getFilesDir(), "pdf");
        return new File(dir, title);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o != null && getClass() == o.getClass()) {
                Item item = (Item) o;
                if (!url.equals(item.url))
                    result = false;
            } else
                result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    public boolean fileExists(Context c) {
        return getFile(c).exists();
    }
}
