/*
 * Polls a now-playing JSON endpoint while the player is set to play, and rewrites the first media
 * item's title, artist and artwork to match. A Runnable on the main looper fires 1.5 s after start
 * and then every 15 s, handing each fetch to a single background thread. The parsed result is
 * posted back to the main thread, which is where the player is touched. stop sets a flag checked
 * on both sides, cancels the tick and shuts the executor down; after that, start has no effect.
 */
package fr.evvafen.radio;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Çalma sürerken sunucudan o an çalan şarkıyı periyodik olarak sorgular
 * ve oynatıcıdaki canlı yayın öğesinin metadata'sını günceller.
 */
final class LiveSongMetadata {
  private final ExoPlayer player;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single worker thread means fetches never overlap.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private boolean stopped = false;
  /**
   * Holds the key of the last metadata applied, so identical results are skipped instead of
   * replacing the item every 15 s.
   */
  private String previousKey = "";

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (stopped) return;
      // A fetch runs only when playback is wanted, but the tick always reschedules itself, so
      // polling picks up on the next cycle after play starts.
      if (player.getPlayWhenReady() && !executor.isShutdown()) {
        executor.execute(LiveSongMetadata.this::loadSong);
      }
      handler.postDelayed(this, 15000);
    }
  };

  LiveSongMetadata(ExoPlayer player) { this.player = player; }

  void start() { handler.postDelayed(tick, 1500); }

  void stop() {
    stopped = true;
    handler.removeCallbacks(tick);
    // Interrupts any fetch that is still in progress.
    executor.shutdownNow();
  }

  private void loadSong() {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL("https://radio.example/api/azuracast-nowplaying").openConnection();
      conn.setConnectTimeout(4500);
      conn.setReadTimeout(4500);
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
      byte[] buffer = new byte[32768];
      int total = 0;
      try (InputStream in = conn.getInputStream()) {
        int read;
        while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) >= 0) total += read;
      }
      JSONObject root = new JSONObject(new String(buffer, 0, total, StandardCharsets.UTF_8));
      if (!root.optBoolean("is_online")) return;
      JSONObject current = root.optJSONObject("now_playing");
      if (current == null) return;
      JSONObject song = current.optJSONObject("song");
      // The top-level title and artist take priority, and the nested song object only fills
      // whichever of them is blank.
      String title = current.optString("title", "").trim();
      String artist = current.optString("artist", "").trim();
      if (title.isEmpty() && song != null) title = song.optString("title", "").trim();
      if (artist.isEmpty() && song != null) artist = song.optString("artist", "").trim();
      if (title.isEmpty()) return;

      String source = current.optString("playlist_source", "songs");
      int duration = current.optInt("duration", 180);
      String lower = (title + " " + artist).toLowerCase(Locale.ROOT);
      // An item counts as a break if its title or artist contains one of these words, or if it
      // lasts under 70 s and does not come from the songs source. For example, a 45 s entry with
      // source "playlist" counts, but a 45 s song does not. A missing duration defaults to 180, so
      // length alone never makes it a break.
      boolean calculatedBreak =
        lower.contains("jingle") || lower.contains("anons") || lower.contains("reklam")
        || lower.contains("publicité") || lower.contains("petitannonces")
        || lower.contains("club dj") || lower.contains("evvafen radio")
        || lower.contains("türkvox radio")
        || (duration < 70 && !"songs".equalsIgnoreCase(source));

      if (calculatedBreak) {
        title = "TÜRKVOX RADIO";
        artist = "Avrupa’nın En Yeni Türkçe Radyosu";
      }
      // This fallback runs after the break override, so it only fills an artist that is still
      // blank.
      if (artist.isEmpty()) artist = "7/24 Türkçe Mix";
      if (title.length() > 100) title = title.substring(0, 100);
      if (artist.length() > 100) artist = artist.substring(0, 100);

      // Default artwork, replaced only for non-break items whose art URL is on this same host,
      // uses http or https with no explicit port, and is then forced to https.
      Uri art = Uri.parse("https://radio.example/app/approved-icon-512.png");
      if (!calculatedBreak && song != null) {
        try {
          Uri candidate = Uri.parse(song.optString("art", "").trim());
          boolean allowedHost = "radio.example".equalsIgnoreCase(candidate.getHost());
          boolean validScheme = (("https".equalsIgnoreCase(candidate.getScheme()) || "http".equalsIgnoreCase(candidate.getScheme())) && candidate.getPort() <= 0);
          if (allowedHost && validScheme) art = candidate.buildUpon().scheme("https").build();
        } catch (Exception ignored) {}
      }

      // Title, artist and art URL together decide whether anything has changed.
      final String key = title + "|" + artist + "|" + art;
      final Uri artFinal = art;
      final String titleFinal = title;
      final String artistFinal = artist;
      handler.post(() -> {
        // Checked again on the main thread, because stop may have been called or the queue emptied
        // while the fetch ran.
        if (stopped || player.getMediaItemCount() == 0 || key.equals(previousKey)) return;
        // Keeps the live item's media ID and stream URI, so only the metadata differs.
        MediaItem item = new MediaItem.Builder()
          .setMediaId(EvvaFenMediaService.STATION_ID)
          .setUri(EvvaFenMediaService.LIVE.localConfiguration.uri)
          .setMediaMetadata(new MediaMetadata.Builder()
            .setTitle(titleFinal)
            .setArtist(artistFinal)
            .setAlbumTitle("TÜRKVOX RADIO · TEST YAYINI")
            .setArtworkUri(artFinal)
            .setIsPlayable(true)
            .build())
          .build();
        player.replaceMediaItem(0, item);
        // The key is recorded only after the replacement has been made.
        previousKey = key;
      });
    } catch (Exception ignored) {
      // Çevrim dışı/hatalı durumda mevcut metadata korunur.
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
