package com.veldaro.zet;

import static org.junit.Assert.*;

import com.veldaro.zet.activities.Main;
import com.veldaro.zet.map.fragments.MapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTestCase {
    @Test
    public void launchShowsMenuAndMap() throws Exception {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        Main main = c.get();
        idleFor(500);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.main_menu));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MapFragment);
    }
}
