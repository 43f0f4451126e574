/*
 * Builds a single-screen radio player whose layout is computed in code from the current screen
 * size, and drives playback through a media controller that connects asynchronously. onCreate
 * builds the views, starts a countdown that repeats every second on a main-thread handler, and
 * requests the controller. Once the controller is connected, each player event runs refresh, which
 * derives the play icon, status line and now-playing labels from controller state. The visible
 * flag, set in onResume and cleared in onPause, combines with isPlaying to decide the
 * keep-screen-on window flag and the rhythm bars' foreground state.
 */
package fr.evvafen.radio;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Single-screen player that builds its whole view tree in code and drives playback through a
 * MediaController bound to EvvaFenMediaService. The ticker, the window flag and the controller
 * started here are all torn down in onDestroy.
 */
public final class MainActivity extends Activity {
    /**
     * Palette shared by the system bars, the backgrounds and the text. DARK is also the end colour
     * of the root gradient.
     */
    private static final int DARK = Color.rgb(12, 7, 13);
    private static final int RED = Color.rgb(227, 10, 23);
    private static final int TEXT = Color.WHITE;
    private static final int MUTED = Color.rgb(196, 169, 177);
    /**
     * Countdown deadline in epoch milliseconds. It is compared with System.currentTimeMillis, so
     * changing the device clock changes what the countdown shows.
     */
    private static final long TEST_END_MS = 1800731096204L;

    /**
     * Kept so that onDestroy can release the connection whether or not it has completed.
     */
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * Null until the future completes on the main executor. Every method that uses it checks for
     * null first.
     */
    private MediaController controller;
    private ImageButton playButton;
    private ImageButton connectButton;
    private ImageView stationIcon;
    private RhythmBarsView rhythmBars;
    private TextView trackTitle;
    private TextView artistName;
    private TextView statusText;
    /**
     * Created in exactly one of two places in buildPlayer: the top row when compactHeight is true,
     * otherwise the bottom bar.
     */
    private TextView testTime;
    private AudioManager audioManager;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True only between onResume and onPause. It gates the keep-screen-on flag and the rhythm
     * bars' foreground state.
     */
    private boolean visible = false;
    /**
     * Reposts itself every second, even while testTime is null, until onDestroy removes it. Each
     * tick recomputes from the clock, so a late tick does not accumulate error.
     */
    private final Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            if (testTime != null) {
                // Clamped at zero, so any time past the deadline shows the ended text instead of
                // negative values.
                long remaining = Math.max(0L, TEST_END_MS - System.currentTimeMillis());
                if (remaining == 0L) {
                    testTime.setText(R.string.test_period_ended);
                } else {
                    // Example: 90,061,000 ms remaining gives 1 day; 25 hours mod 24 gives 1 hour;
                    // 1501 minutes mod 60 gives 1 minute; 90061 seconds mod 60 gives 1 second.
                    long days = remaining / 86_400_000L;
                    long hours = (remaining / 3_600_000L) % 24L;
                    long minutes = (remaining / 60_000L) % 60L;
                    long seconds = (remaining / 1_000L) % 60L;
                    testTime.setText(getString(R.string.time_remaining, days, hours, minutes, seconds));
                }
            }
            ui.postDelayed(this, 1_000L);
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(DARK);
        getWindow().setNavigationBarColor(DARK);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Makes the hardware volume keys adjust the music stream, which is the same stream the
        // seek bar writes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Must run before anything touches playButton, statusText or testTime, because buildPlayer
        // creates all of them.
        buildPlayer();
        // Posted rather than called, so the first update runs after onCreate returns, once the
        // views exist.
        ui.post(countdownTicker);
        // The token names the media service component, and buildAsync binds to it without blocking
        // the UI thread.
        SessionToken token = new SessionToken(this, new ComponentName(this, EvvaFenMediaService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        // Runs on the main executor, so the controller field is set and refresh() runs on the UI
        // thread. If the connection fails, the play button stays disabled and the status shows the
        // error. A future that onDestroy cancelled has no controller, and nothing is left to show.
        controllerFuture.addListener(() -> {
            if (controllerFuture.isCancelled()) return;
            try {
                controller = controllerFuture.get();
                controller.addListener(listener);
                refresh();
            } catch (ExecutionException | InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                showConnectionError();
            }
        }, getMainExecutor());
    }

    /**
     * Scales dp by the display density and rounds. For example, at density 2.75, dp(7) is 19.25,
     * which becomes 19 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Sizes are in sp, so they follow the user's font scale. Text that is not bold keeps the
     * default typeface.
     */
    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setFontFeatureSettings("kern");
        if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private TextView textRes(int res, int sizeSp, int color, boolean bold) {
        return text(getString(res), sizeSp, color, bold);
    }

    private GradientDrawable shape(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Diagonal gradient from the top-left corner to the bottom-right corner. A radius of 0 gives
     * square corners, as used for the root.
     */
    private GradientDrawable gradient(int start, int end, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {start, end});
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private LinearLayout.LayoutParams lp(int width, int height) {
        // Negative sizes pass through unconverted as MATCH_PARENT or WRAP_CONTENT. So
        // lp(MATCH_PARENT, 22) fills the width and is 22dp tall.
        return new LinearLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height));
    }

    /**
     * A 1dp-wide empty view whose height is the spacing inside a vertical parent.
     */
    private void addGap(LinearLayout parent, int heightDp) {
        View gap = new View(this);
        parent.addView(gap, lp(1, heightDp));
    }

    /**
     * Padding is a quarter of the size on each side, and the corner radius is half the size, so a
     * square button becomes a circle. For size 68 the padding is 17dp and the radius 34dp. For 57,
     * integer division gives 14dp padding.
     */
    private ImageButton iconButton(int icon, int background, int sizeDp) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setColorFilter(TEXT);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(sizeDp / 4), dp(sizeDp / 4), dp(sizeDp / 4), dp(sizeDp / 4));
        button.setBackground(shape(background, sizeDp / 2f));
        button.setFocusable(true);
        return button;
    }

    /**
     * Every decision here uses the screen size in dp. Example, portrait 360x640: compactHeight is
     * false; compactWidth is true because 640 < 670; the card is stacked and compactStacked
     * because 640 < 690. The content padding is 13, the card padding 12, the play button 57, the
     * side buttons 37, and the gap 7.
     */
    private void buildPlayer() {
        Configuration configuration = getResources().getConfiguration();
        int width = configuration.screenWidthDp;
        int height = configuration.screenHeightDp;
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only landscape can be compactHeight. Portrait screens use compactStacked instead.
        boolean compactHeight = landscape && height < 470;
        boolean compactWidth = width < 380 || height < 670;
        boolean stackedCard = !landscape;
        boolean compactStacked = stackedCard && height < 690;
        // Clamped between 13 and 24 at or above 360dp wide. For example, 600dp gives 20, and 900dp
        // would give 30, capped to 24.
        int contentPaddingDp = width < 360 ? 10 : Math.min(24, Math.max(13, width / 30));
        int cardPaddingDp = width < 360 ? 9 : Math.min(18, Math.max(12, width / 33));
        // Checked in order: compactHeight first, then under 350dp wide, then compactWidth, then
        // the full size.
        int playSizeDp = compactHeight ? 47 : width < 350 ? 52 : compactWidth ? 57 : 68;
        int sideSizeDp = compactHeight ? 31 : width < 350 ? 33 : compactWidth ? 37 : 42;
        int playGapDp = width < 350 ? 3 : compactHeight ? 5 : 7;

        LinearLayout root = vertical();
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(contentPaddingDp), dp(compactHeight ? 3 : 9), dp(contentPaddingDp), dp(compactHeight ? 3 : 9));
        root.setBackground(gradient(Color.rgb(29, 8, 18), DARK, 0));
        setContentView(root);

        LinearLayout card = horizontal();
        // Portrait stacks the art above the text. Landscape places them side by side.
        card.setOrientation(stackedCard ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER);
        int cardVerticalDp = stackedCard ? 6 : compactHeight ? 5 : 12;
        card.setPadding(dp(cardPaddingDp), dp(cardVerticalDp), dp(cardPaddingDp), dp(cardVerticalDp));
        card.setBackground(gradient(Color.rgb(56, 17, 32), Color.rgb(26, 10, 23), 23));
        // Zero height with weight 1, so the card takes whatever height the optional bottom bar
        // leaves.
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        cardLp.topMargin = dp(compactHeight ? 3 : 5);
        cardLp.bottomMargin = dp(compactHeight ? 3 : 6);
        root.addView(card, cardLp);

        LinearLayout left = vertical();
        left.setGravity(Gravity.CENTER_VERTICAL);
        // In landscape the weights are 1.48 here and 1 on the art column, so this column gets
        // 1.48/2.48 of the width. cardInnerWidth/2.48 below assumes the same split.
        LinearLayout.LayoutParams leftLp = stackedCard ? new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f) : new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.48f);
        // The same 5 or 9 dp that is subtracted when computing cardInnerWidth.
        leftLp.rightMargin = stackedCard ? 0 : dp(width < 350 ? 5 : 9);
        card.addView(left, leftLp);

        LinearLayout top = horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(this);
        dot.setBackground(shape(RED, 4));
        top.addView(dot, lp(7, 7));
        statusText = textRes(R.string.status_ready, compactHeight ? 10 : compactWidth ? 11 : 12, Color.rgb(255, 185, 191), true);
        statusText.setSingleLine(true);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 with zero width lets the status text shrink and ellipsize instead of pushing
        // the timer off the row.
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(0, dp(22), 1f);
        statusLp.leftMargin = dp(6);
        top.addView(statusText, statusLp);
        // With compactHeight the bottom bar is skipped, so the countdown moves into this row.
        if (compactHeight) {
            testTime = textRes(R.string.loading, 10, TEXT, true);
            testTime.setSingleLine(true);
            testTime.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            top.addView(testTime, lp(WRAP_CONTENT, 22));
        }
        left.addView(top, lp(MATCH_PARENT, 22));
        addGap(left, compactHeight ? 6 : compactStacked ? 3 : compactWidth ? 10 : 15);

        if (!compactStacked) {
            TextView label = textRes(R.string.nowplaying_label, compactWidth ? 9 : 11, Color.rgb(235, 116, 128), true);
            label.setSingleLine(true);
            left.addView(label, lp(MATCH_PARENT, 20));
        }

        trackTitle = textRes(R.string.nowplaying_wait, compactWidth ? 18 : 23, TEXT, true);
        trackTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        trackTitle.setMaxLines(compactHeight || compactStacked ? 2 : 3);
        trackTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Shrinks in 1sp steps between the bounds to fit the fixed height set below.
        trackTitle.setAutoSizeTextTypeUniformWithConfiguration(
                compactHeight ? 13 : 15,
                compactHeight ? 20 : 26,
                1,
                TypedValue.COMPLEX_UNIT_SP
        );
        left.addView(trackTitle, lp(MATCH_PARENT, compactHeight || compactStacked ? 43 : compactWidth ? 76 : 98));

        artistName = textRes(R.string.station_subtitle, compactWidth ? 12 : 15, MUTED, false);
        artistName.setMaxLines(2);
        artistName.setEllipsize(TextUtils.TruncateAt.END);
        left.addView(artistName, lp(MATCH_PARENT, compactHeight ? 27 : compactStacked ? 25 : 43));
        addGap(left, compactHeight ? 9 : compactStacked ? 6 : compactWidth ? 15 : 26);

        LinearLayout controls = horizontal();
        controls.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        connectButton = iconButton(R.drawable.ic_refresh, Color.rgb(80, 35, 50), sideSizeDp);
        connectButton.setContentDescription(getString(R.string.reconnect));
        // Enabled from the start. reconnectStream does nothing until a controller exists.
        connectButton.setOnClickListener(view -> reconnectStream());
        controls.addView(connectButton, lp(sideSizeDp, sideSizeDp));
        controls.addView(new View(this), lp(playGapDp, 1));

        playButton = iconButton(R.drawable.ic_play, RED, playSizeDp);
        playButton.setContentDescription(getString(R.string.listen_live));
        // Stays disabled until refresh runs after the controller connects. refresh is the only
        // place that enables it.
        playButton.setEnabled(false);
        playButton.setOnClickListener(view -> togglePlayback());
        playButton.setElevation(dp(7));
        controls.addView(playButton, lp(playSizeDp, playSizeDp));
        controls.addView(new View(this), lp(playGapDp, 1));

        ImageButton share = iconButton(R.drawable.ic_share, Color.rgb(80, 35, 50), sideSizeDp);
        share.setContentDescription(getString(R.string.share));
        share.setOnClickListener(view -> share());
        controls.addView(share, lp(sideSizeDp, sideSizeDp));
        left.addView(controls, lp(MATCH_PARENT, playSizeDp + 5));

        // The volume row is shown only when neither compact layout applies.
        if (!compactHeight && !compactStacked) {
            addGap(left, compactWidth ? 8 : 19);
            LinearLayout volume = horizontal();
            View quietIcon = new View(this);
            quietIcon.setBackgroundResource(R.drawable.ic_volume);
            quietIcon.setBackgroundTintList(ColorStateList.valueOf(MUTED));
            volume.addView(quietIcon, lp(16, 16));

            SeekBar seek = new SeekBar(this);
            // The range matches the music stream's maximum. The current level is read once, when
            // the views are built.
            seek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            seek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            seek.setProgressTintList(ColorStateList.valueOf(RED));
            seek.setThumbTintList(ColorStateList.valueOf(TEXT));
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(90, 51, 64)));
            LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(0, dp(38), 1f);
            seekLp.leftMargin = dp(6);
            volume.addView(seek, seekLp);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are written, so the initial setProgress does not write back.
                    // Flags 0 show no system volume panel.
                    if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            left.addView(volume, lp(MATCH_PARENT, 39));
        }

        // All sizes below are in dp and converted only when building layout params.
        int cardInnerWidth = Math.max(70, width - contentPaddingDp * 2 - cardPaddingDp * 2 - (width < 350 ? 5 : 9));
        int artColumnWidth = Math.round(cardInnerWidth / 2.48f);
        // Scaled to 96% of the column, clamped to the range 88–184, and never wider than the
        // column. For 285: round(273.6) = 274, clamped to 184.
        int coverWidth = Math.min(artColumnWidth, Math.min(184, Math.max(88, Math.round(artColumnWidth * 0.96f))));
        // Doubles the cover, then caps it: when stacked, by the width inside the card minus 8; in
        // landscape, by the column width and by the height minus reserved space. Landscape
        // 800x400: min(368, 285, 305) = 285. Portrait 360x640: min(302, 232) = 232.
        coverWidth = stackedCard
                ? Math.min(width - (contentPaddingDp * 2) - (cardPaddingDp * 2) - 8, coverWidth * 2)
                : Math.min(coverWidth * 2, Math.min(artColumnWidth, height - (compactHeight ? 95 : 185)));
        int rhythmHeight = stackedCard
                ? (compactStacked ? 35 : compactWidth ? 44 : 52)
                : (compactHeight ? 40 : compactWidth ? 51 : 62);
        int artGap = stackedCard ? (compactStacked ? 7 : 10) : (compactHeight ? 8 : compactWidth ? 11 : 14);

        LinearLayout artColumn = vertical();
        artColumn.setGravity(Gravity.CENTER);
        // When stacked, the column has a fixed height that fits the cover, the gap, the bars and
        // 8dp of slack. In landscape it fills the height at weight 1.
        LinearLayout.LayoutParams artLp = stackedCard
                ? new LinearLayout.LayoutParams(MATCH_PARENT, dp(coverWidth + rhythmHeight + artGap + 8))
                : new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
        // Index 0 puts the art above the text in the stacked card.
        if (stackedCard) card.addView(artColumn, 0, artLp);
        else card.addView(artColumn, artLp);

        stationIcon = new ImageView(this);
        stationIcon.setImageResource(R.drawable.evvafen_icon);
        stationIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With adjustViewBounds off, the view keeps the square size set here, and FIT_CENTER
        // scales the image inside it.
        stationIcon.setAdjustViewBounds(false);
        stationIcon.setContentDescription(getString(R.string.cover_description));
        artColumn.addView(stationIcon, lp(coverWidth, coverWidth));

        addGap(artColumn, artGap);
        rhythmBars = new RhythmBarsView(this);
        // On first build visible is still false, because onResume has not run yet.
        rhythmBars.setForegroundActive(visible);
        LinearLayout.LayoutParams barsLp = stackedCard
                ? lp(Math.max(coverWidth, 130), rhythmHeight)
                : lp(MATCH_PARENT, rhythmHeight);
        artColumn.addView(rhythmBars, barsLp);

        // Holds the second possible location of testTime, which the ticker fills.
        if (!compactHeight) {
            LinearLayout bottom = horizontal();
            bottom.setPadding(dp(12), dp(6), dp(10), dp(6));
            bottom.setBackground(shape(Color.rgb(42, 20, 32), 14));
            LinearLayout timerBox = vertical();
            timerBox.setGravity(Gravity.CENTER_VERTICAL);
            TextView caption = textRes(R.string.countdown_caption, compactWidth ? 10 : 11, MUTED, true);
            timerBox.addView(caption, lp(MATCH_PARENT, 18));
            testTime = textRes(R.string.loading, compactWidth ? 13 : 16, TEXT, true);
            testTime.setSingleLine(true);
            timerBox.addView(testTime, lp(MATCH_PARENT, 24));
            bottom.addView(timerBox, new LinearLayout.LayoutParams(0, dp(44), 1f));
            TextView link = textRes(R.string.open_site, compactWidth ? 11 : 12, TEXT, true);
            link.setGravity(Gravity.CENTER);
            link.setPadding(dp(11), dp(11), dp(11), dp(11));
            link.setBackground(shape(Color.rgb(114, 23, 42), 11));
            // Opens the station site through ACTION_VIEW, so the system picks the handling app.
            link.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://station.example/app/"))));
            bottom.addView(link, lp(WRAP_CONTENT, WRAP_CONTENT));
            root.addView(bottom, lp(MATCH_PARENT, compactWidth ? 55 : 65));
        }
    }

    /**
     * Leaves the connect button's state unchanged.
     */
    private void showConnectionError() {
        if (playButton != null) playButton.setEnabled(false);
        if (statusText != null) statusText.setText(R.string.connection_error);
    }
    /**
     * Does not touch the UI. Icon and status changes arrive through the listener. Prepare is
     * called only from the idle state, such as the first play or after a stop or error.
     */
    private void togglePlayback() {
        if (controller == null) return;
        if (controller.isPlaying()) controller.pause();
        else {
            if (controller.getMediaItemCount() == 0) controller.setMediaItem(EvvaFenMediaService.LIVE);
            if (controller.getPlaybackState() == Player.STATE_IDLE) controller.prepare();
            controller.play();
        }
    }
    /**
     * stop returns the player to idle, so the following prepare starts a fresh load even if the
     * stream was playing. The connecting text is shown at once and is replaced when the listener
     * triggers refresh.
     */
    private void reconnectStream() {
        if (controller == null) return;
        controller.stop();
        if (controller.getMediaItemCount() == 0) controller.setMediaItem(EvvaFenMediaService.LIVE);
        controller.prepare();
        controller.play();
        if (statusText != null) statusText.setText(R.string.connecting);
    }
    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + "\nhttps://station.example/");
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
    /**
     * Every player event and every onResume funnels here, so the whole now-playing UI is rebuilt
     * from controller state each time. Example: the ready state while not playing shows paused,
     * with the play icon.
     */
    private void refresh() {
        if (controller == null || playButton == null) return;
        boolean playing = controller.isPlaying();
        playButton.setEnabled(true);
        playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        playButton.setContentDescription(getString(playing ? R.string.pause : R.string.listen_live));
        // Re-enables reconnect whenever controller state is shown.
        connectButton.setEnabled(true);
        int state = controller.getPlaybackState();
        if (statusText != null) {
            // Buffering takes precedence over playing. Idle after a player error keeps the connection
            // error. Any remaining non-idle state, including ended, shows as paused.
            statusText.setText(state == Player.STATE_BUFFERING ? R.string.connecting : playing ? R.string.playing : (state == Player.STATE_IDLE ? (controller.getPlayerError() != null ? R.string.connection_error : R.string.status_ready) : R.string.paused));
        }
        MediaMetadata metadata = controller.getMediaMetadata();
        // A null or blank title or artist falls back to the string resources below.
        String title = metadata.title == null ? "" : metadata.title.toString().trim();
        String subtitle = metadata.artist == null ? "" : metadata.artist.toString().trim();
        if (title.isEmpty()) title = getString(R.string.station_title);
        // One fixed subtitle literal is also treated as empty and replaced with the station
        // subtitle.
        if (subtitle.isEmpty() || subtitle.equals("7/24 Türkçe Mix")) subtitle = getString(R.string.station_subtitle);
        // When the reported title is only the fixed station-name literal, in either casing, no
        // track is known. A subtitle containing "ritim" shows the interlude text with a blank
        // artist line; any other subtitle shows the waiting text.
        if (title.equalsIgnoreCase("TürkVox Radio") || title.equalsIgnoreCase("TÜRKVOX RADIO")) {
            if (subtitle.contains("ritim")) {
                title = getString(R.string.interlude);
                subtitle = "";
            } else {
                title = getString(R.string.nowplaying_wait);
                subtitle = getString(R.string.station_subtitle);
            }
        }
        trackTitle.setText(title);
        artistName.setText(subtitle);
        if (rhythmBars != null) rhythmBars.setPlaying(playing);
        // Playing state may have changed, so the keep-screen-on flag is re-evaluated on every
        // refresh.
        updateScreenWake();
    }
    /**
     * Each callback is routed through runOnUiThread, which runs at once when already on the UI
     * thread. An error only sets the status, and the idle refresh that follows keeps it because
     * getPlayerError is non-null.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onIsPlayingChanged(boolean isPlaying) { runOnUiThread(MainActivity.this::refresh); }
        @Override public void onPlaybackStateChanged(int playbackState) { runOnUiThread(MainActivity.this::refresh); }
        @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) { runOnUiThread(MainActivity.this::refresh); }
        @Override public void onPlayerError(PlaybackException error) { runOnUiThread(() -> { if (statusText != null) statusText.setText(R.string.connection_error); }); }
    };
    private void updateScreenWake() {
        // The screen stays on only while the activity is visible and audio is playing. Background
        // playback never holds the screen.
        if (visible && controller != null && controller.isPlaying()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override protected void onResume() {
        super.onResume();
        visible = true;
        if (rhythmBars != null) rhythmBars.setForegroundActive(true);
        // Catches state and metadata changes made while the activity was not in the foreground.
        if (controller != null) refresh();
        updateScreenWake();
    }
    @Override protected void onPause() {
        // Cleared before updateScreenWake, so leaving the foreground always drops the
        // keep-screen-on flag.
        visible = false;
        if (rhythmBars != null) rhythmBars.setForegroundActive(false);
        updateScreenWake();
        super.onPause();
    }
    @Override protected void onDestroy() {
        // Without this the ticker would keep reposting itself and keep the destroyed activity
        // reachable through the handler.
        ui.removeCallbacks(countdownTicker);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (controller != null) controller.removeListener(listener);
        // releaseFuture cancels a connection still pending, or releases the controller if it has
        // connected. The cancelled case is what the isCancelled check in onCreate's listener
        // handles.
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        super.onDestroy();
    }
}
