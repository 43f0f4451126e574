// Stand-in for what Android gives the app around its own code, under Robolectric: the system's
// binding of EvvaFenMediaService for controllers, the device's audio/mpeg decoder (it gives
// silence), and the network route from the app's https://…example addresses to StationServer.
package fr.evvafen.radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.session.MediaLibraryService;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class Host implements AutoCloseable {
    private static final String DECODER = "stand-in.audio.mpeg.decoder";

    /**
     * Sends https requests to http://127.0.0.1:port with the same path. The factory can be set
     * once a JVM, so it reads the port from a property that each call sets.
     */
    public static void route(int port) {
        System.setProperty("station.port", String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("station.port") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier call in this JVM; it reads the new port.
        }
    }

    public final StationServer station;
    public final EvvaFenMediaService service;
    public final ActivityController<MainActivity> screen;

    /**
     * Starts the station with the given now-playing document and routes to it, creates the
     * service, binds it as the system does for controllers, and launches the screen.
     */
    public Host(Path nowPlaying) throws IOException {
        station = new StationServer(nowPlaying);
        route(station.port());
        installDecoder();
        service = Robolectric.buildService(EvvaFenMediaService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, EvvaFenMediaService.class),
                service.onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Override
    public void close() {
        screen.close();
        service.onDestroy();
        station.close();
    }

    /**
     * Steps the main looper's clock by 50 ms with 5 ms of real sleep, so that the player's own
     * threads run too, until the condition holds or that much looper time is out. The countdown
     * posts again every second, so the looper never runs dry.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 50) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** The decoder: each MP3 frame in, 1152 samples of 16-bit silence a channel out. */
    private static void installDecoder() {
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(DECODER)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
                .build());
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(8192, 1152 * 2 * 8,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private int channels = 2;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put(new byte[1152 * 2 * channels]);
                    }
                }));
    }
}
