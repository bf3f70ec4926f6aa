/*
 * Opens Settings and taps preference rows as a user would, checking that each value is stored in
 * the default shared preferences and seen by the matching Prefs reader. Map type goes through its
 * list dialog; the four switches flip from their defaults.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.veldaro.zet.activities.Settings;
import com.veldaro.zet.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestCase {

    @SuppressWarnings("deprecation")
    private static void tapPreference(Settings settings, String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail("no preference " + key);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsAreStoredWhereTheAppReadsThem() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idleFor(10);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        ListPreference mapType = (ListPreference) settings.findPreference("key_map_type");
        // The list offers four map types, and choosing entry 1 stores the value "satellite".
        assertEquals(4, mapType.getEntries().length);

        tapPreference(settings, "key_map_type");
        AlertDialog dialog = (AlertDialog) mapType.getDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        // The list posts its dismiss to the dialog's window, which Robolectric does not attach.
        dialog.dismiss();
        idleFor(10);
        assertEquals("satellite", prefs.getString("key_map_type", null));

        // Each tap flips a boolean from its default: traffic and shortcuts start off, while
        // PDF-in-app and the news check start on.
        assertFalse(prefs.getBoolean("key_map_traffic", false));
        tapPreference(settings, "key_map_traffic");
        assertTrue(prefs.getBoolean("key_map_traffic", false));

        assertTrue(Prefs.openTimetablePdfInApp(settings));
        tapPreference(settings, "key_timetable_pdf");
        assertFalse(Prefs.openTimetablePdfInApp(settings));

        assertTrue(Prefs.isNewsCheckEnabled(settings));
        tapPreference(settings, "key_news_check");
        assertFalse(Prefs.isNewsCheckEnabled(settings));

        assertFalse(Prefs.areShortcutsEnabled(settings));
        tapPreference(settings, "key_timetable_shortcuts");
        assertTrue(Prefs.areShortcutsEnabled(settings));
    }
}
