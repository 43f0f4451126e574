package fr.evvafen.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private static final long TEST_END_MS = 1800731096204L;
    private Host host;
    private MainActivity activity;
    private ExoPlayer player;

    @Before
    public void start() throws Exception {
        host = new Host(StationServer.DEFAULT_NOW_PLAYING);
        activity = host.screen.get();
        player = ReflectionHelpers.getField(host.service, "player");
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensAndConnects() {
        assertTrue(Host.idleUntil(button(activity, R.string.listen_live)::isEnabled, 30_000));
        assertEquals(string(R.string.nowplaying_wait), text(activity, "trackTitle"));
        assertTrue(text(activity, "testTime"), text(activity, "testTime").matches("\\d+ gün \\d+ sa \\d+ dk \\d+ sn"));
    }

    @Test
    public void aFailedConnectionShowsTheError() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("androidx.media3.session.MediaSessionService");
        try (ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertTrue(Host.idleUntil(() -> text(screen.get(), "statusText").equals(string(R.string.connection_error)), 30_000));
            assertFalse(button(screen.get(), R.string.listen_live).isEnabled());
        }
    }

    @Test
    public void playsTheStreamAndShowsWhatIsPlaying() {
        MediaController controller = play(host);
        assertEquals(string(R.string.playing), text(activity, "statusText"));
        assertTrue(Host.idleUntil(() -> text(activity, "trackTitle").equals("Ayrılık Şarkısı"), 30_000));
        assertEquals("Deniz Yılmaz", text(activity, "artistName"));

        button(activity, R.string.pause).performClick();
        assertTrue(Host.idleUntil(() -> !controller.isPlaying(), 30_000));
        assertEquals(string(R.string.paused), text(activity, "statusText"));
        assertTrue(button(activity, R.string.listen_live).isEnabled());
    }

    @Test
    public void reconnectReopensTheStream() {
        MediaController controller = play(host);
        List<Integer> states = new ArrayList<>();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) { states.add(state); }
        });
        int streams = host.station.streamRequests.get();
        button(activity, R.string.reconnect).performClick();
        assertEquals(string(R.string.connecting), text(activity, "statusText"));
        assertTrue(Host.idleUntil(controller::isPlaying, 30_000));
        assertEquals(List.of(Player.STATE_IDLE, Player.STATE_BUFFERING, Player.STATE_READY), states);
        assertEquals(streams + 1, host.station.streamRequests.get());
    }

    @Test
    public void sharesTheStation() {
        button(activity, R.string.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(string(R.string.share_text) + "\nhttps://station.example/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensTheStationSite() {
        withText(activity, R.string.open_site).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://station.example/app/"), view.getData());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void volumeBarFollowsAndSetsMusicVolume() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        SeekBar seek = views(activity.getWindow().getDecorView(), SeekBar.class).get(0);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seek.getMax());
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), seek.getProgress());
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        seek.setProgress(9);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** MainActivity is instrumented here, so that its clock is Robolectric's and can be set. */
    @Test
    @Config(instrumentedPackages = "fr.evvafen.radio.MainActivity")
    public void countsDownToTheEndOfTheTestBroadcast() {
        // Each tick comes up to one second after the clock is set.
        long[] before = {1_123_200_000L, 90_062_000L, 0};
        String[] shown = {"12 gün 23 sa 59 dk 59 sn", "1 gün 1 sa 1 dk 1 sn", string(R.string.test_period_ended)};
        for (int i = 0; i < before.length; i++) {
            SystemClock.setCurrentTimeMillis(TEST_END_MS - before[i]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(shown[i], text(activity, "testTime"));
        }
    }

    @Test
    public void showsThePlayersState() {
        String wait = string(R.string.nowplaying_wait);
        String subtitle = string(R.string.station_subtitle);
        assertShows("", "", wait, subtitle);
        assertShows("Sarı Gelin", "7/24 Türkçe Mix", "Sarı Gelin", subtitle);
        assertShows("TürkVox Radio", "Sanatçı", wait, subtitle);
        assertShows("TÜRKVOX RADIO", "ritim arası", string(R.string.interlude), "");
        assertShows("Sarı Gelin", "Sanatçı", "Sarı Gelin", "Sanatçı");

        MediaController controller = ReflectionHelpers.getField(activity, "controller");
        List<String> shown = new ArrayList<>();
        ReflectionHelpers.<TextView>getField(activity, "statusText").addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (shown.isEmpty() || !shown.get(shown.size() - 1).contentEquals(s)) shown.add(s.toString());
            }
        });
        controller.stop();
        controller.prepare();
        assertTrue(Host.idleUntil(() -> text(activity, "statusText").equals(string(R.string.paused)), 30_000));
        controller.play();
        assertTrue(Host.idleUntil(controller::isPlaying, 30_000));
        // With the station unreachable, a reconnect ends in a player error.
        Host.route(0);
        button(activity, R.string.reconnect).performClick();
        assertTrue(Host.idleUntil(() -> player.getPlayerError() != null, 30_000));
        Host.idleUntil(() -> false, 500);
        List<String> expected = new ArrayList<>();
        for (int id : new int[] {R.string.status_ready, R.string.connecting, R.string.paused, R.string.playing,
                R.string.status_ready, R.string.connecting, R.string.connection_error}) expected.add(string(id));
        assertEquals(expected, shown);
        assertTrue(button(activity, R.string.listen_live).isEnabled());
    }

    @Test
    public void keepsTheScreenOnOnlyWhileVisibleAndPlaying() {
        MediaController controller = play(host);
        assertTrue(keptOn());
        host.screen.pause();
        assertFalse(keptOn());
        host.screen.resume();
        assertTrue(keptOn());
        controller.pause();
        assertTrue(Host.idleUntil(() -> !keptOn(), 30_000));

        host.screen.close();
        assertFalse(controller.isConnected());
        TextView testTime = ReflectionHelpers.getField(activity, "testTime");
        testTime.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", testTime.getText().toString());

        // destroyed, as by a rotation, before its controller connects
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void layoutFollowsTheScreenSize() {
        // qualifiers, then: now-playing label, volume bar, bottom bar, countdown in the status row
        Object[][] sizes = {
            {"w411dp-h891dp-port", true, true, true, false},
            {"w400dp-h640dp-port", false, false, true, false},
            {"w960dp-h540dp-land", true, true, true, false},
            {"w800dp-h400dp-land", true, false, false, true},
        };
        for (Object[] size : sizes) {
            RuntimeEnvironment.setQualifiers((String) size[0]);
            try (ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup()) {
                View status = ReflectionHelpers.getField(screen.get(), "statusText");
                View testTime = ReflectionHelpers.getField(screen.get(), "testTime");
                assertEquals(List.of(size).subList(1, 5), List.of(withText(screen.get(), R.string.nowplaying_label) != null,
                        !views(status.getRootView(), SeekBar.class).isEmpty(), withText(screen.get(), R.string.open_site) != null,
                        status.getParent() == testTime.getParent()));
            }
        }
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private boolean keptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void assertShows(String title, String artist, String shownTitle, String shownArtist) {
        player.replaceMediaItem(0, EvvaFenMediaService.LIVE.buildUpon()
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).setArtist(artist).build())
                .build());
        Host.idleUntil(() -> text(activity, "trackTitle").equals(shownTitle) && text(activity, "artistName").equals(shownArtist), 30_000);
        assertEquals(List.of(shownTitle, shownArtist), List.of(text(activity, "trackTitle"), text(activity, "artistName")));
    }

    /** Presses play once the controller is connected, and waits until the stream plays. */
    static MediaController play(Host host) {
        MainActivity activity = host.screen.get();
        ImageButton play = button(activity, R.string.listen_live);
        Host.idleUntil(play::isEnabled, 30_000);
        play.performClick();
        MediaController controller = ReflectionHelpers.getField(activity, "controller");
        assertTrue(Host.idleUntil(controller::isPlaying, 30_000));
        return controller;
    }

    static String text(Activity activity, String field) {
        return ReflectionHelpers.<TextView>getField(activity, field).getText().toString();
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static TextView withText(Activity activity, int text) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (activity.getString(text).contentEquals(view.getText())) return view;
        }
        return null;
    }

    private static ImageButton button(Activity activity, int description) {
        for (ImageButton button : views(activity.getWindow().getDecorView(), ImageButton.class)) {
            if (activity.getString(description).contentEquals(button.getContentDescription())) return button;
        }
        throw new AssertionError("no button " + activity.getString(description));
    }
}
