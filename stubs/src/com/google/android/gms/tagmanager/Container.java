/*
 * Stand-in for Tag Manager's Container: the values of a container, read by key.
 */
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final JSONObject mValues;

    Container(JSONObject values) {
        mValues = values;
    }

    /**
     * 0 for a key that the container lacks, as Tag Manager answers.
     */
    public double getDouble(String key) {
        return mValues.optDouble(key, 0);
    }
}
