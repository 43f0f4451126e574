package fr.evvafen.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveSongMetadataTest {

    static String nowPlaying(String title, String artist) {
        return "{\"is_online\":true,\"now_playing\":{\"title\":\"" + title + "\",\"artist\":\"" + artist + "\"}}";
    }

    @Test
    public void aNewSongChangesOnlyTheMetadata() throws Exception {
        Path doc = Files.createTempFile("nowplaying", ".json");
        Files.writeString(doc, nowPlaying("İlk Şarkı", "Birinci"));
        try (Host host = new Host(doc)) {
            PlayerScreenTest.play(host);
            MainActivity activity = host.screen.get();
            assertTrue(Host.idleUntil(() -> PlayerScreenTest.text(activity, "trackTitle").equals("İlk Şarkı"), 10_000));
            ExoPlayer player = ReflectionHelpers.getField(host.service, "player");
            List<String> events = new ArrayList<>();
            player.addListener(new Player.Listener() {
                @Override public void onIsPlayingChanged(boolean isPlaying) { events.add("isPlaying " + isPlaying); }
                @Override public void onMediaItemTransition(MediaItem item, int reason) { events.add("transition"); }
            });
            int streams = host.station.streamRequests.get();

            Files.writeString(doc, nowPlaying("İkinci Şarkı", "İkinci"));
            assertTrue(Host.idleUntil(() -> PlayerScreenTest.text(activity, "trackTitle").equals("İkinci Şarkı"), 20_000));
            assertEquals("İkinci", PlayerScreenTest.text(activity, "artistName"));
            assertEquals(EvvaFenMediaService.LIVE.localConfiguration.uri, player.getCurrentMediaItem().localConfiguration.uri);
            assertEquals(List.of(), events);
            assertEquals(streams, host.station.streamRequests.get());
            assertTrue(player.isPlaying());
        }
    }
}
