package io.live4.camera.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;

import com.vg.live.video.AVFrame;

import io.live4.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The parser test screen started as the app starts an activity: it parses the two bundled Pilot recordings (720p60,
 * 2 s and 1 s, laid out as the camera writes them) as one stream and logs what it makes of them (the run's output
 * shows the log: a frame line per parsed video frame, the audio chunks, the file boundaries).
 */
@RunWith(RobolectricTestRunner.class)
public class TestRoviParserActivityTest {
    private final Logger screenLog = (Logger) LoggerFactory.getLogger(TestRoviParserActivity.class);
    private final ListAppender<ILoggingEvent> logged = new ListAppender<>();

    @Before
    public void listen() {
        logged.start();
        screenLog.addAppender(logged);
        screenLog.setLevel(Level.DEBUG);
    }

    @After
    public void stopListening() {
        screenLog.detachAppender(logged);
        screenLog.setLevel(null);
    }

    @Test
    public void parsesBothBundledRecordings() {
        TestRoviParserActivity activity = Robolectric.buildActivity(TestRoviParserActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.textureView) instanceof TextureView);

        List<AVFrame> frames = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (ILoggingEvent e : logged.list) {
            if (e.getMessage().equals("frame {}")) {
                frames.add((AVFrame) e.getArgumentArray()[0]);
            } else {
                messages.add(e.getFormattedMessage());
            }
        }

        // 60 frames a second, 3 seconds over the two files, one IDR a second, one clock from 0
        assertEquals(180, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            AVFrame f = frames.get(i);
            assertTrue(f.isVideo());
            assertEquals(i % 60 == 0, f.iframe);
            assertEquals(i * 1000L, f.pts);
            assertEquals(60000, f.timescale);
            assertEquals(f.iframe ? 6004 : 1504, f.dataSize);
            assertEquals(1280, f.getVideoDimension().width);
        }
        assertEquals(3, messages.stream().filter("audio buffer size 64000"::equals).count());
        assertEquals(2, messages.stream().filter(m -> m.endsWith("new file to start")).count());
        assertTrue(messages.stream().noneMatch(m -> m.startsWith("weird")));
    }
}
