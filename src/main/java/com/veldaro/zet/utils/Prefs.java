/*
 * Stores the line ids the user selected as one "#"-separated string in the "zetPrefs" file, and
 * reads three user settings from the default shared preferences, with defaults taken from
 * resources. toggleLine reads the list through getUserSelectedLines, flips one id and rewrites the
 * whole string.
 */
package com.veldaro.zet.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.veldaro.zet.R;

import java.util.ArrayList;
import java.util.List;

public class Prefs {
    public final static String PREFERENCES = "zetPrefs";
    public final static String PREFERENCES_LINES = "lines";
    public final static String PREFERENCES_SEPARATOR = "#";

    public static List<Long> getUserSelectedLines(Context context) {
        List<Long> selectedLines = new ArrayList<Long>();

        String prefLines = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PREFERENCES_LINES, null);
        // Null or empty stored text yields an empty list.
        if (!TextUtils.isEmpty(prefLines)) {
            String[] lines = prefLines.split(PREFERENCES_SEPARATOR);
            if (lines.length > 0) {
                for (int i = 0; i < lines.length; i++) {
                    try {
                        // Each part is parsed as a line id, so "3#12" gives [3, 12].
                        selectedLines.add(Long.valueOf(lines[i]));
                    } catch (Exception e) {
                        try {
                            // fallback: one boolean per line index
                            boolean selected = Boolean.parseBoolean(lines[i]);
                            if (selected) {
                                // A part that is not a number is read as a flag for the line at
                                // that index, so "false#true" gives [1]. Any text other than
                                // "true" parses as false and is skipped.
                                selectedLines.add(Long.valueOf(i));
                            }
                        } catch (Exception e1) {
                            //ignore
                        }

                    }
                }
            }
        }

        return selectedLines;
    }

    public static boolean toggleLine(Context context, Long id) {
        boolean visible = false;

        List<Long> selectedLines = getUserSelectedLines(context);
        if (selectedLines.contains(id)) {
            // id is a Long, so remove(Object) deletes by value instead of treating it as an index.
            selectedLines.remove(id);
        } else {
            selectedLines.add(id);
            visible = true;
        }

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        StringBuilder strBuilder = new StringBuilder();
        // Rejoins the ids without a trailing separator, so [3, 12] becomes "3#12". Flags read by
        // the fallback are written back as plain ids.
        for (int i = 0; i < selectedLines.size(); i++) {
            strBuilder.append(selectedLines.get(i));
            if (i < selectedLines.size() - 1) {
                strBuilder.append(PREFERENCES_SEPARATOR);
            }
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCES_LINES, strBuilder.toString());
        editor.commit();

        return visible;
    }

    public static void clearLines(Context context) {
        // Writing null removes the key, so getUserSelectedLines then returns an empty list.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(PREFERENCES_LINES, null)
                .commit();
    }


    public static boolean openTimetablePdfInApp(Context context) {
        // The settings key and its default both come from resources, and the default applies until
        // the user changes the setting.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_timetable_pdf),
                        context.getResources().getBoolean(R.bool.pref_default_timetable_pdf));
    }

    public static boolean isNewsCheckEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_news_check),
                        context.getResources().getBoolean(R.bool.pref_default_news_check));
    }

    public static boolean areShortcutsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_timetable_shortcuts),
                        context.getResources().getBoolean(R.bool.pref_default_timetable_shortcuts));
    }
}
