package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private static final String PKG = "com.mivorio.dev842139.app1004651.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void bindServices() {
        audioService = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
                new ServiceBinder<AudioService>(audioService));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                new ServiceBinder<AudioCacheService>(cacheService));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smoke299() throws Exception {
        Audio564299 a = Robolectric.buildActivity(Audio564299.class).setup().get();
        idle();
        RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
        assertEquals(4, r.getAdapter().getItemCount());
    }

    @Test
    public void smoke309() throws Exception {
        Audio564309 a = Robolectric.buildActivity(Audio564309.class).setup().get();
        idle();
    }
}
