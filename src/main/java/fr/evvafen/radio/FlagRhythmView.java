/*
 * Draws a red disc holding a white crescent and star, with a row of twelve rounded bars below it.
 * When idle the bars follow a fixed pattern; when playing, their heights come from two summed sine
 * waves. setPlaying switches the state and asks for a redraw. While playing, each onDraw schedules
 * the next frame itself. A single Paint, Path and RectF are reused for every shape.
 */
package fr.evvafen.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/** Visuel natif : bayrak (ay yıldız) et barres rythmiques animées. */
public final class FlagRhythmView extends View {
  private static final int BARS = 12;
  private static final int RED = Color.rgb(227, 10, 23);
  private static final int WHITE = Color.WHITE;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path star = new Path();
  private final RectF rect = new RectF();
  private boolean playing;

  public FlagRhythmView(Context context) {
    super(context);
    setContentDescription("Türk bayrağı ay yıldızı ve hareketli ritim çubukları");
  }

  public void setPlaying(boolean value) {
    if (playing == value) return;
    playing = value;
    invalidate();
  }

  public boolean isPlaying() { return playing; }

  /**
   * Resets the shared Paint before each colour change so that no style from an earlier shape
   * carries into the next one.
   */
  private void color(int value) { paint.reset(); paint.setAntiAlias(true); paint.setColor(value); paint.setStyle(Paint.Style.FILL); }

  private void drawStar(Canvas canvas, float cx, float cy, float radius) {
    star.reset();
    // Ten vertices are placed every 36 degrees, with even ones on the outer radius and odd ones at
    // .38 of it, which gives a five-pointed star whose first point aims right.
    for (int i = 0; i < 10; i++) {
      double angle = Math.toRadians(i * 36);
      float r = i % 2 == 0 ? radius : radius * .38f;
      float x = cx + (float) Math.cos(angle) * r;
      float y = cy + (float) Math.sin(angle) * r;
      if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
    }
    star.close();
    color(WHITE); canvas.drawPath(star, paint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float w = getWidth(), h = getHeight();
    if (w < 4 || h < 4) return;

    float cx = w * .500f;
    float cy = h * .345f;
    float radius = Math.max(8f, Math.min(w * .435f, h * .258f));

    color(RED); canvas.drawCircle(cx, cy, radius, paint);
    float moonX = cx - radius * .225f;
    color(WHITE); canvas.drawCircle(moonX, cy, radius * .540f, paint);
    // This red disc is centred at cx again, since moonX + .225r equals cx, so it cuts the white
    // disc into a crescent that opens to the right.
    color(RED); canvas.drawCircle(moonX + radius * .225f, cy, radius * .445f, paint);
    drawStar(canvas, cx + radius * .455f, cy, radius * .210f);

    // Çubukları yatayda ortalanmış olarak, ay yıldızın altına dağıt.
    float innerWidth = w * .880f;
    // Twelve bars of .8 unit use 9.6 of the 19.56 units, which leaves about .905 unit for each
    // gap. At w = 400 that gives bars of 14.4 px and gaps of about 16.3 px, starting 24 px from
    // the left.
    float unit = innerWidth / 19.56f;
    float barW = Math.max(2f, unit * .8f);
    float gap = (innerWidth - barW * BARS) / (BARS - 1);
    float left = (w - innerWidth) * .5f;
    float bottom = h * .925f;
    // Bars fill the space from the disc's bottom down to the baseline, minus a small margin,
    // capped at .265 of the height and never below 8 px.
    float maxHeight = Math.max(8f, Math.min(h * .265f, bottom - (cy + radius) - h * .045f));
    float corner = barW * .5f;

    double t = playing ? SystemClock.uptimeMillis() / 225.0 : 0.0;
    for (int i = 0; i < BARS; i++) {
      float ratio;
      if (playing) {
        double a = Math.sin(t + i * .8);
        double b = Math.sin(t * .51 + i * 1.41);
        // The ratio stays between .20 and .98, while the idle pattern below repeats .17, .25, .33,
        // .41, .49.
        ratio = (float) (.20 + .78 * Math.min(1.0, Math.abs(a) * .70 + Math.abs(b) * .55));
      } else {
        ratio = .17f + (i % 5) * .08f;
      }
      float bh = Math.max(6f, maxHeight * ratio);
      float x = left + i * (barW + gap);
      rect.set(x, bottom - bh, x + barW, bottom);
      // Bars 3, 7 and 11 are white.
      color(i % 4 == 3 ? WHITE : RED);
      canvas.drawRoundRect(rect, corner, corner, paint);
    }

    // Frames come about 65 ms apart, and once playback stops or the window is hidden no frame is
    // scheduled, which ends the loop.
    if (playing && getWindowVisibility() == VISIBLE) postInvalidateDelayed(65);
  }

  /**
   * Clearing playing means a later draw cannot restart the frame loop.
   */
  @Override protected void onDetachedFromWindow() { playing = false; super.onDetachedFromWindow(); }
}
