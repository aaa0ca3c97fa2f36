package com.gardelio.bassbooster3d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {
    @Test
    public void timesAreMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }

    @Test
    public void theBlinkTimerTicksTwiceASecondUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
    }
}
