package com.fennenix.antiporn.noroot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(MainActivity.clock);
        assertNotNull(MainActivity.appGrid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_browser).getVisibility());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(StatusBarService.class.getName(), service.getComponent().getClassName());
    }
}
