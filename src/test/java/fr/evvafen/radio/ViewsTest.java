/*
 * Renders the rhythm-bar and flag views into bitmaps under Robolectric's native graphics, then
 * checks pixel colours and whether the picture changes over time. A view counts as animated when
 * two drawings taken 100 ms of main-looper time apart differ. The first test drives play and pause
 * through a Host-backed screen; the second toggles playing directly and through attaching and
 * detaching the view.
 */
package fr.evvafen.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * Pixels are compared to this exact colour, so any change to the views' red must be mirrored
     * here.
     */
    private static final int RED = Color.rgb(227, 10, 23);

    @Test
    public void rhythmBarsAnimateOnlyWhilePlayingOnScreen() throws Exception {
        try (Host host = new Host(StationServer.DEFAULT_NOW_PLAYING)) {
            RhythmBarsView bars = ReflectionHelpers.getField(host.screen.get(), "rhythmBars");
            assertFalse(animated(bars));
            PlayerScreenTest.play(host);
            assertTrue(animated(bars));
            // Pausing the activity takes the bars off screen, so they must stop changing.
            host.screen.pause();
            assertFalse(animated(bars));
        }

        RhythmBarsView bars = new RhythmBarsView(RuntimeEnvironment.getApplication());
        bars.layout(0, 0, 200, 100);
        Bitmap still = draw(bars);
        // Bar i spans 7 + 16 i to 17 + 16 i; every fourth is white.
        for (int i = 0; i < 12; i++) assertEquals("bar " + i, i % 4 == 3 ? Color.WHITE : RED, still.getPixel(12 + 16 * i, 90));
        // At 8 pixels wide not even bar 0 (7 to 17) fits, so the drawing must match a fresh, fully
        // transparent bitmap.
        bars.layout(0, 0, 8, 100);
        assertTrue(draw(bars).sameAs(Bitmap.createBitmap(8, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void flagShowsCrescentStarAndBars() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FlagRhythmView flag = new FlagRhythmView(activity);
        flag.layout(0, 0, 500, 500);
        Bitmap still = draw(flag);
        assertEquals(RED, still.getPixel(250, 56));
        assertEquals(Color.WHITE, still.getPixel(161, 172));
        assertEquals(Color.WHITE, still.getPixel(308, 172));
        // Bar i is sampled at x = 39 + round(i × 38.36); for example, bar 3 is at 154 and must be
        // white.
        for (int i = 0; i < 12; i++) assertEquals("bar " + i, i % 4 == 3 ? Color.WHITE : RED, still.getPixel(39 + Math.round(i * 38.36f), 458));
        assertFalse(animated(flag));

        flag.setPlaying(true);
        assertTrue(animated(flag));
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(flag);
        content.removeView(flag);
        // Detaching the view from its window must clear the playing flag.
        assertFalse(flag.isPlaying());
    }

    /**
     * Advances the main looper's clock as a side effect, so every call moves animation time
     * forward.
     */
    private static boolean animated(View view) {
        Bitmap before = draw(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return !draw(view).sameAs(before);
    }

    /**
     * The bitmap takes the view's current size, so the view must already be laid out with a
     * nonzero width and height.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
