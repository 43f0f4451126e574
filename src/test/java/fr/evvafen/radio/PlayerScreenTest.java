package fr.evvafen.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.session.MediaController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void opensAndConnects() throws Exception {
        try (Host host = new Host(StationServer.DEFAULT_NOW_PLAYING)) {
            Activity activity = host.screen.get();
            ImageButton play = button(activity, R.string.listen_live);
            assertTrue(Host.idleUntil(play::isEnabled, 5_000));
            assertEquals(activity.getString(R.string.nowplaying_wait), text(activity, "trackTitle"));
            assertTrue(text(activity, "testTime"), text(activity, "testTime").matches("\\d+ gün \\d+ sa \\d+ dk \\d+ sn"));
        }
    }

    @Test
    public void playsTheStreamAndShowsWhatIsPlaying() throws Exception {
        try (Host host = new Host(StationServer.DEFAULT_NOW_PLAYING)) {
            Activity activity = host.screen.get();
            play(host);
            assertEquals(activity.getString(R.string.playing), text(activity, "statusText"));
            assertEquals(activity.getString(R.string.pause), button(activity, R.string.pause).getContentDescription());
            assertTrue(Host.idleUntil(() -> text(activity, "trackTitle").equals("Ayrılık Şarkısı"), 10_000));
            assertEquals("Deniz Yılmaz", text(activity, "artistName"));
        }
    }

    /** Presses play once the controller is connected, and waits until the stream plays. */
    static MediaController play(Host host) {
        MainActivity activity = host.screen.get();
        ImageButton play = button(activity, R.string.listen_live);
        Host.idleUntil(play::isEnabled, 5_000);
        play.performClick();
        MediaController controller = ReflectionHelpers.getField(activity, "controller");
        assertTrue(Host.idleUntil(controller::isPlaying, 10_000));
        return controller;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static String text(Activity activity, String field) {
        return ReflectionHelpers.<TextView>getField(activity, field).getText().toString();
    }

    static ImageButton button(Activity activity, int description) {
        for (ImageButton b : views(activity.getWindow().getDecorView(), ImageButton.class)) {
            if (activity.getString(description).contentEquals(b.getContentDescription())) return b;
        }
        throw new AssertionError("no button " + activity.getString(description));
    }
}
