package fr.evvafen.radio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: the station stand-in, the service bound as the system does, and MainActivity
 * launched, run for -Dlaunch.seconds (20 by default) with the screen's texts printed as they
 * change, then a picture of the screen in target/screen.png. It presses nothing.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.getLong("launch.seconds", 20);
        try (Host host = new Host(StationServer.DEFAULT_NOW_PLAYING)) {
            Activity activity = host.screen.get();
            List<String> shown = new ArrayList<>();
            Host.idleUntil(() -> {
                List<String> now = new ArrayList<>();
                for (String field : new String[] {"statusText", "trackTitle", "artistName", "testTime"}) {
                    now.add(ReflectionHelpers.<TextView>getField(activity, field).getText().toString());
                }
                if (!now.equals(shown)) {
                    shown.clear();
                    shown.addAll(now);
                    View play = ReflectionHelpers.getField(activity, "playButton");
                    System.out.println(String.join(" | ", now) + (play.isEnabled() ? " | play enabled" : ""));
                }
                return System.currentTimeMillis() > end;
            }, Long.MAX_VALUE);
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
        }
    }
}
