/*
 * Stand-in for Tag Manager (no Google server here): loadContainerPreferNonDefault reads the
 * default container from the raw resource it is given, a JSON object of values by key.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TagManager {
    private final Context mContext;

    private TagManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static TagManager getInstance(Context context) {
        // A new instance per call; the real getInstance returns a singleton.
        return new TagManager(context);
    }

    /**
     * Loaded on the calling thread before returning; the real load is asynchronous.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        ContainerHolder holder;
        try {
            InputStream is = mContext.getResources().openRawResource(defaultContainerResourceId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            is.close();
            holder = new ContainerHolder(new Container(new JSONObject(out.toString("UTF-8"))), new Status(true));
        } catch (Exception e) {
            holder = new ContainerHolder(new Container(new JSONObject()), new Status(false));
        }
        return new PendingResult<ContainerHolder>(holder);
    }
}
