/*
 * Runs the station's live stream in a single ExoPlayer and publishes it through a media library
 * session that browsing and search clients can use. onCreate builds the player, the session and
 * the song metadata helper, and onDestroy tears them down in reverse. Clients browse a root that
 * holds exactly one playable item, and searches return that item only when the query matches.
 * Playback errors schedule delayed re-prepares on the main looper, and the retry counter is shared
 * with the listener that resets it once playback reaches the ready state.
 */
package fr.evvafen.radio;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EvvaFenMediaService extends MediaLibraryService {

    public static final String ROOT_ID = "evvafen_root";
    public static final String STATION_ID = "evvafen_live";

    /**
     * The single playable item. Browsing, item lookup, search results and added items all return
     * this same instance, so its id and URI are the only ones the player ever gets.
     */
    public static final MediaItem LIVE = new MediaItem.Builder()
            .setMediaId(STATION_ID)
            .setUri("https://stream.example/live/stream.mp3")
            .setMediaMetadata(new MediaMetadata.Builder()
                    .setTitle("TÜRKVOX RADIO")
                    .setArtist("7/24 Türkçe Mix · Test Yayını")
                    .setAlbumTitle("TÜRKVOX RADIO")
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setArtworkUri(Uri.parse("https://stream.example/app/icon-512.png"))
                    .build())
            .build();

    private ExoPlayer player;
    private MediaLibrarySession session;
    private LiveSongMetadata songMetadata;

    /**
     * Bound to the main looper so that retries run on the thread the player is used from;
     * onDestroy clears it before releasing the player.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of retries scheduled since playback was last ready. It is incremented by the error
     * listener and reset to zero on STATE_READY.
     */
    private int retryCount = 0;

    private final Player.Listener streamListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                retryCount = 0;
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (player == null) return;
            // No retry is made after the user has paused or stopped, or once six retries have been
            // scheduled without reaching the ready state.
            if (!player.getPlayWhenReady()) return;
            if (retryCount >= 6) return;
            // Exponential backoff, capped at 30 seconds
            long delay = Math.min(30_000L, (1L << retryCount++) * 2_000L);
            reconnectHandler.postDelayed(() -> {
                // The state is checked again when the retry fires, because the service may have
                // been destroyed or playback paused during the delay.
                if (player != null && player.getPlayWhenReady()) {
                    player.prepare();
                    player.play();
                }
            }, delay);
        }
    };

    private final MediaLibrarySession.Callback callback = new MediaLibrarySession.Callback() {
        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession librarySession, MediaSession.ControllerInfo browser,
                LibraryParams params) {
            // Built fresh on each call; it is browsable but not playable, so clients have to ask
            // onGetChildren for the station.
            MediaItem root = new MediaItem.Builder()
                    .setMediaId(ROOT_ID)
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle("TürkVox Radio")
                            .setIsBrowsable(true)
                            .setIsPlayable(false)
                            .build())
                    .build();
            return Futures.immediateFuture(LibraryResult.ofItem(root, params));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession librarySession, MediaSession.ControllerInfo browser,
                String parentId, int page, int pageSize, LibraryParams params) {
            if (ROOT_ID.equals(parentId)) {
                return Futures.immediateFuture(
                        LibraryResult.ofItemList(ImmutableList.of(LIVE), params));
            }
            // Any parent other than the root returns an empty list rather than an error.
            return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession librarySession, MediaSession.ControllerInfo browser,
                String mediaId) {
            return Futures.immediateFuture(STATION_ID.equals(mediaId)
                    ? LibraryResult.ofItem(LIVE, null)
                    : LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
        }

        // Lowercases the query with Locale.ROOT and trims it. Some keywords match anywhere in the
        // query and others only as the whole query, so "Radio " matches but "radio live" does not;
        // a null query never matches.
        private boolean stationMatches(String query) {
            if (query == null) return false;
            String q = query.toLowerCase(Locale.ROOT).trim();
            return q.contains("evvafen") || q.contains("türkvox") || q.contains("türk pop")
                    || q.contains("turk pop") || q.equals("radio") || q.equals("radyo") ||  q.equals("türkçe mix");
        }

        @Override
        public ListenableFuture<LibraryResult<Void>> onSearch(
                MediaLibrarySession librarySession, MediaSession.ControllerInfo browser,
                String query, LibraryParams params) {
            int count = stationMatches(query) ? 1 : 0;
            // The result count (0 or 1) is announced to the searching client before the call
            // completes, and the client then fetches the items through onGetSearchResult.
            librarySession.notifySearchResultChanged(browser, query, count, params);
            return Futures.immediateFuture(LibraryResult.ofVoid(params));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                MediaLibrarySession librarySession, MediaSession.ControllerInfo browser,
                String query, int page, int pageSize, LibraryParams params) {
            // Only page 0 holds the single result, so any later page is empty.
            if (page == 0 && stationMatches(query)) {
                return Futures.immediateFuture(
                        LibraryResult.ofItemList(ImmutableList.of(LIVE), params));
            }
            return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession mediaSession, MediaSession.ControllerInfo controller,
                List<MediaItem> mediaItems) {
            // Items from the controller are swapped for the service's own LIVE instance, and any
            // other id is dropped, so the list can come back empty.
            List<MediaItem> resolved = new ArrayList<>();
            for (MediaItem item : mediaItems) {
                if (STATION_ID.equals(item.mediaId)) resolved.add(LIVE);
            }
            return Futures.immediateFuture(resolved);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();

        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                true);
        // Holds a network wake lock during playback, so the stream keeps buffering while the
        // screen is off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setMediaItem(LIVE);
        player.addListener(streamListener);
        // The stream is prepared here but not started; playback begins only when a controller
        // calls play.
        player.prepare();

        session = new MediaLibrarySession.Builder(this, player, callback).build();
        // The helper is given the player and started after the session is built.
        songMetadata = new LiveSongMetadata(player);
        songMetadata.start();
    }

    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onDestroy() {
        // Pending reconnect tasks are removed first, so none can run against a released player.
        reconnectHandler.removeCallbacksAndMessages(null);
        if (songMetadata != null) {
            songMetadata.stop();
            songMetadata = null;
        }
        if (session != null) {
            // The listener is detached before release, so an error raised during release cannot
            // schedule a retry.
            player.removeListener(streamListener);
            session.getPlayer().release();
            session.release();
            session = null;
        }
        player = null;
        super.onDestroy();
    }
}
