/*
 * Draws a row of twelve rounded bars in red with every fourth bar white. While playing and in the
 * foreground it animates their heights from two sine waves over uptime and redraws itself every 75
 * ms. Otherwise it draws a fixed stepped pattern, and the redraw loop stops until a setter calls
 * invalidate again.
 */
package fr.evvafen.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class RhythmBarsView extends View {
    private static final int COUNT = 12;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private boolean playing;
    private boolean inForeground;

    public RhythmBarsView(Context context) {
        super(context);
        playing = false;
        inForeground = false;
        setContentDescription("Hareketli TürkVox ritim çubukları, 3 kırmızı 1 beyaz");
    }

    public void setPlaying(boolean value) {
        // Repeated calls with the same value are ignored, so they never add extra redraws.
        if (playing == value) return;
        playing = value;
        invalidate();
    }

    public void setForegroundActive(boolean active) {
        inForeground = active;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Views 8 pixels or smaller in either dimension are left blank.
        if (width <= 8 || height <= 8) return;

        float available = width * 0.93f;
        // Bars take up 93% of the width. For a width of 200, available is 186, barWidth is max(3,
        // 186 / 18.6) = 10, gap is (186 − 120) / 11 = 6 and left is 7.
        float barWidth = Math.max(3f, available / (COUNT * 1.55f));
        float gap = (available - COUNT * barWidth) / (COUNT - 1f);
        float left = (width - available) * 0.5f;
        float bottom = height * 0.93f;
        float maxHeight = height * 0.82f;
        double phase = SystemClock.uptimeMillis() / 260.0;

        for (int i = 0; i < COUNT; i++) {
            // Animated levels while playing in the foreground, a static red/red/red/white pattern otherwise
            float level = playing && inForeground
                    ? 0.20f + (float) (Math.abs(Math.sin(phase + i * 0.81)) * 0.64 + Math.abs(Math.sin(phase * 0.49 + i * 1.37)) * 0.36) * 0.78f
                    : 0.19f + ((i % 4) * 0.095f);
            // The animated level falls between 0.20 and 0.98, and the static one steps 0.19,
            // 0.285, 0.38, 0.475 across each group of four. The 5 pixel floor keeps every bar
            // visible.
            float barHeight = Math.max(5f, maxHeight * level);
            float x1 = left + i * (barWidth + gap);
            rect.set(x1, bottom - barHeight, x1 + barWidth, bottom);
            pen.setStyle(Paint.Style.FILL);
            pen.setColor(i % 4 == 3 ? Color.WHITE : Color.rgb(0xE3, 0x0A, 0x17));
            canvas.drawRoundRect(rect, barWidth * 0.5f, barWidth * 0.5f, pen);
        }
        // This self-scheduled redraw drives the animation. It stops as soon as one condition
        // fails, and a later setter call restarts it.
        if (playing && inForeground && getWindowVisibility() == VISIBLE) postInvalidateDelayed(75);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag means any draw still pending after detach will not schedule another
        // redraw.
        inForeground = false;
        super.onDetachedFromWindow();
    }
}
