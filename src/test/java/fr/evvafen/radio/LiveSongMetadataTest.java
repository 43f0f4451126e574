package fr.evvafen.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Proxy;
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

    private static final String DEFAULT_ART = "https://radio.example/app/approved-icon-512.png";
    private static final List<String> LIVE = List.of("TÜRKVOX RADIO", "7/24 Türkçe Mix · Test Yayını", "https://stream.example/app/icon-512.png");
    private static final List<String> BREAK = List.of("TÜRKVOX RADIO", "Avrupa’nın En Yeni Türkçe Radyosu", DEFAULT_ART);

    static String nowPlaying(String title, String artist) {
        return "{\"is_online\":true,\"now_playing\":{\"title\":\"" + title + "\",\"artist\":\"" + artist + "\"}}";
    }

    private static String song(String title, String artist, String art, int duration, String source) {
        return "{\"is_online\":true,\"now_playing\":{\"duration\":" + duration + ",\"playlist_source\":\"" + source
                + "\",\"song\":{\"title\":\"" + title + "\",\"artist\":\"" + artist + "\",\"art\":\"" + art + "\"}}}";
    }

    @Test
    public void readsTheNowPlayingDocument() throws Exception {
        Path doc = Files.createTempFile(Path.of("target"), "nowplaying", ".json");
        Files.writeString(doc, nowPlaying("Şarkı", "Sanatçı"));
        try (Host host = new Host(doc)) {
            // No polling while playback is not wanted.
            Host.idleUntil(() -> false, 20_000);
            assertEquals(LIVE, shown(host));

            // Offline, nothing playing, or no title: nothing changes.
            assertEquals(LIVE, load(host, doc, "{\"is_online\":false,\"now_playing\":{\"title\":\"A\",\"artist\":\"B\"}}"));
            assertEquals(LIVE, load(host, doc, "{\"is_online\":true}"));
            assertEquals(LIVE, load(host, doc, song("", "B", "", 200, "songs")));

            // Title and artist from the song; artwork only from the station host over http(s) with no port.
            assertEquals(List.of("A", "B", "https://radio.example/a.jpg"), load(host, doc, song("A", "B", "http://radio.example/a.jpg", 200, "songs")));
            for (String art : new String[] {"https://evil.example/a.jpg", "ftp://radio.example/a.jpg", "https://radio.example:8443/a.jpg", "not a uri"}) {
                assertEquals(art, List.of("A", "B", DEFAULT_ART), load(host, doc, song("A", "B", art, 200, "songs")));
            }
            assertEquals(List.of("A", "7/24 Türkçe Mix", DEFAULT_ART), load(host, doc, song("A", "", "", 200, "songs")));
            String longText = "x".repeat(150);
            assertEquals(List.of("x".repeat(100), "x".repeat(100), DEFAULT_ART), load(host, doc, song(longText, longText, "", 200, "songs")));

            // Breaks show the station texts and the default artwork, whether the word is in the title or the artist.
            String[] words = {"jingle", "ANONS", "reklam", "publicité", "petitannonces", "Club DJ", "evvafen radio", "TürkVox Radio"};
            for (int i = 0; i < words.length; i++) {
                assertEquals(List.of("A", "B", DEFAULT_ART), load(host, doc, song("A", "B", "", 200, "songs")));
                String title = i % 2 == 0 ? "A " + words[i] : "A";
                String artist = i % 2 == 0 ? "B" : words[i];
                assertEquals(words[i], BREAK, load(host, doc, song(title, artist, "https://radio.example/a.jpg", 200, "songs")));
            }
            assertEquals(List.of("A", "B", DEFAULT_ART), load(host, doc, song("A", "B", "", 69, "SONGS")));
            assertEquals(BREAK, load(host, doc, song("A", "B", "", 69, "playlist")));
            assertEquals(List.of("A", "B", DEFAULT_ART), load(host, doc, song("A", "B", "", 70, "playlist")));

            // A failed request and a stopped poller keep the metadata.
            Files.delete(doc);
            assertEquals(List.of("A", "B", DEFAULT_ART), load(host, doc, null));
            ReflectionHelpers.<LiveSongMetadata>getField(host.service, "songMetadata").stop();
            assertEquals(List.of("A", "B", DEFAULT_ART), load(host, doc, song("C", "D", "", 200, "songs")));
        }
    }

    @Test
    public void anUnchangedDocumentReplacesNothing() throws Exception {
        try (Host host = new Host(StationServer.DEFAULT_NOW_PLAYING)) {
            ExoPlayer player = ReflectionHelpers.getField(host.service, "player");
            List<Object> replaced = new ArrayList<>();
            LiveSongMetadata poller = new LiveSongMetadata((ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(),
                    new Class<?>[] {ExoPlayer.class}, (proxy, method, args) -> {
                        if (method.getName().equals("replaceMediaItem")) replaced.add(args[1]);
                        return method.invoke(player, args);
                    }));
            for (int i = 0; i < 2; i++) {
                ReflectionHelpers.callInstanceMethod(poller, "loadSong");
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, replaced.size());
            poller.stop();
        }
    }

    /** Writes the document (null keeps it), has the poller read it once, and returns title, artist and artwork. */
    private static List<String> load(Host host, Path doc, String json) throws Exception {
        if (json != null) Files.writeString(doc, json);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(host.service, "songMetadata"), "loadSong");
        shadowOf(Looper.getMainLooper()).idle();
        return shown(host);
    }

    private static List<String> shown(Host host) {
        ExoPlayer player = ReflectionHelpers.getField(host.service, "player");
        MediaMetadata metadata = player.getCurrentMediaItem().mediaMetadata;
        return List.of(String.valueOf(metadata.title), String.valueOf(metadata.artist), String.valueOf(metadata.artworkUri));
    }

    @Test
    public void aNewSongChangesOnlyTheMetadata() throws Exception {
        Path doc = Files.createTempFile(Path.of("target"), "nowplaying", ".json");
        Files.writeString(doc, nowPlaying("İlk Şarkı", "Birinci"));
        try (Host host = new Host(doc)) {
            PlayerScreenTest.play(host);
            MainActivity activity = host.screen.get();
            assertTrue(Host.idleUntil(() -> PlayerScreenTest.text(activity, "trackTitle").equals("İlk Şarkı"), 30_000));
            ExoPlayer player = ReflectionHelpers.getField(host.service, "player");
            List<String> events = new ArrayList<>();
            player.addListener(new Player.Listener() {
                @Override public void onIsPlayingChanged(boolean isPlaying) { events.add("isPlaying " + isPlaying); }
                @Override public void onMediaItemTransition(MediaItem item, int reason) { events.add("transition"); }
            });
            int streams = host.station.streamRequests.get();

            Files.writeString(doc, nowPlaying("İkinci Şarkı", "İkinci"));
            assertTrue(Host.idleUntil(() -> PlayerScreenTest.text(activity, "trackTitle").equals("İkinci Şarkı"), 30_000));
            assertEquals("İkinci", PlayerScreenTest.text(activity, "artistName"));
            assertEquals(EvvaFenMediaService.LIVE.localConfiguration.uri, player.getCurrentMediaItem().localConfiguration.uri);
            assertEquals(List.of(), events);
            assertEquals(streams, host.station.streamRequests.get());
            assertTrue(player.isPlaying());
        }
    }
}
