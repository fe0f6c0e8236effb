package io.live4.goprohacks;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

@RunWith(RobolectricTestRunner.class)
public class TestTranscoderActivityTest {
    @Test
    public void opens() throws Exception {
        ((Logger) LoggerFactory.getLogger("io.live4")).setLevel(Level.TRACE);
        ((Logger) LoggerFactory.getLogger("com.vg")).setLevel(Level.DEBUG);
        TestTranscoderActivity a = Robolectric.buildActivity(TestTranscoderActivity.class).setup().get();
        for (int i = 0; i < 50; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        System.out.println(java.util.Arrays.toString(a.getCacheDir().listFiles()));
    }
}
