/*
 * Tests the filter method channel by calling it as Dart would, through the stub DartExecutor, and
 * by checking what a track's processors do to real images. Each test builds its own activity and
 * plugin. call() posts one request and idles the main looper until a reply comes back. Frame tests
 * first run attached(), which probes the device, sets the "filter" policy, registers a
 * LocalVideoTrack and attaches the filter. push() then converts a PNG to I420, runs it through the
 * track's processFrame and returns the output Y plane for comparison with changed().
 */
package com.velnorio.app.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import com.velnorio.app.MainActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

// The filter channel as MainActivity registers it, with frames pushed through the attached track.
@RunWith(RobolectricTestRunner.class)
public class FrameFilterChannelTest {
    /**
     * setup() runs onCreate, where the FlutterActivity stub creates the engine and passes it to
     * configureFlutterEngine. JUnit makes a new test instance for each test method, so every test
     * gets a fresh activity and channel.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Constructing the stub plugin makes it the shared instance, so each test's tracks go into a
     * fresh registry.
     */
    private final FlutterWebRTCPlugin plugin = new FlutterWebRTCPlugin();

    /**
     * Waits for the first reply for up to 100 rounds of 50 ms, about 5 s. Error replies come back
     * as the string "error <message>" and notImplemented as "notImplemented", so assertions
     * compare them like results. If no reply arrives, replies.get(0) throws
     * IndexOutOfBoundsException.
     */
    private Object call(String method, Object args) {
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().invokeMethod("velnorio/filters", new MethodCall(method, args),
                new MethodChannel.Result() {
                    @Override public void success(Object result) { replies.add(result); }
                    @Override public void error(String code, String message, Object details) { replies.add("error " + message); }
                    @Override public void notImplemented() { replies.add("notImplemented"); }
                });
        for (int n = 0; n < 100 && replies.isEmpty(); n++) idle(50);
        return replies.get(0);
    }

    /**
     * Robolectric's main looper runs posted tasks only when idled. Sleeping first lets background
     * threads finish and post to it, and idling then runs what they posted.
     */
    private static void idle(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the app starts the filter: the device probe sets the cap, the policy allows every tier. */
    private LocalVideoTrack attached(String id) {
        call("capability", Map.of("refresh", true));
        call("setPolicy", Map.of("maxTier", "filter"));
        LocalVideoTrack track = new LocalVideoTrack(id);
        // With a null capturer, no capturer info is stored for the track.
        plugin.addLocalTrack(track, null);
        assertEquals(true, call("attach", Map.of("trackId", id)));
        return track;
    }

    /** Pushes the image as an I420 frame `times` times, a face-finder's moment apart; returns the last Y plane out. */
    private static byte[] push(LocalVideoTrack track, BufferedImage image, int times) {
        // Clearing the low bit rounds each side down to an even number, because I420 keeps one
        // chroma sample per 2×2 block; a 101×75 image is read as 100×74.
        int w = image.getWidth() & ~1, h = image.getHeight() & ~1;
        byte[] luma = null;
        for (int n = 0; n < times; n++) {
            JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int p = image.getRGB(i, j), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                    // Integer BT.601 limited-range luma. White gives ((66+129+25)·255+128)>>8 =
                    // 219, plus 16 is 235; black gives 16.
                    buffer.getDataY().put(j * buffer.getStrideY() + i, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    // Chroma comes from the top-left pixel of each 2×2 block, not from an average.
                    // For white, -38-74+112 = 0, so U is (128>>8)+128 = 128, which is neutral.
                    if ((i & 1) == 0 && (j & 1) == 0) {
                        buffer.getDataU().put(j / 2 * buffer.getStrideU() + i / 2, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                        buffer.getDataV().put(j / 2 * buffer.getStrideV() + i / 2, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    }
                }
            }
            VideoFrame in = new VideoFrame(buffer, 0, System.nanoTime());
            VideoFrame.I420Buffer out = track.processFrame(in).getBuffer().toI420();
            luma = new byte[w * h];
            ByteBuffer y = out.getDataY();
            // The copy goes row by row because the plane's stride can be wider than w, so luma
            // holds exactly w·h packed bytes.
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) luma[j * w + i] = y.get(j * out.getStrideY() + i);
            // The pause after each frame gives asynchronous work time to post its results before
            // the next frame goes in.
            idle(150);
        }
        return luma;
    }

    private static BufferedImage png(String name) throws Exception {
        return ImageIO.read(new File("../example/" + name));
    }

    /**
     * Counts bytes that differ by more than 2 levels, so rounding noise is ignored. It walks a's
     * length, so both arrays must come from pushes of the same image.
     */
    private static int changed(byte[] a, byte[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) if (Math.abs((a[i] & 255) - (b[i] & 255)) > 2) n++;
        return n;
    }

    @Test
    public void setPolicyWordsSetTheTierCap() {
        // Each pair is the word sent and the policy that stats reports back. An unknown word such
        // as "anything" is reported as "filter", and setPolicy still answers true.
        String[][] words = {{"full", "full"}, {"color", "color"}, {"off", "off"}, {"anything", "filter"}};
        for (String[] word : words) {
            assertEquals(true, call("setPolicy", Map.of("maxTier", word[0])));
            assertEquals(word[1], ((Map<?, ?>) call("stats", null)).get("policy"));
        }
    }

    @Test
    public void settingsFilterAttachedFramesClearLeavesThemAndStatsCountThem() throws Exception {
        LocalVideoTrack track = attached("cam1");
        BufferedImage plain = png("plain.png");
        // A track with no processors returns its input frame, so this is the converted image as it
        // went in.
        byte[] untouched = push(new LocalVideoTrack("none"), plain, 1);
        call("setParams", Map.of("smoothing", 0.6, "whitening", 0.5, "brightness", 0.3));
        // The count is read before pushing, so frames counted by earlier calls don't affect the +2
        // check below.
        long before = (Long) ((Map<?, ?>) call("stats", null)).get("frames");
        // More than half of the luma bytes must move by over 2 levels once smoothing, whitening
        // and brightness apply.
        assertTrue(changed(untouched, push(track, plain, 2)) > untouched.length / 2);
        Map<?, ?> stats = (Map<?, ?>) call("stats", null);
        assertEquals(before + 2, stats.get("frames"));
        assertEquals("filter", stats.get("tier"));
        assertEquals(9, ((List<?>) stats.get("timing")).size());
        assertEquals(true, call("clear", null));
        // After clear, every byte must stay within 2 levels of the unfiltered image.
        assertEquals(0, changed(untouched, push(track, plain, 1)));
        assertEquals(false, call("attach", Map.of("trackId", "missing")));
    }

    @Test
    public void faceShapeSettingsWarpTheFaceOnlyAtTheFilterTier() throws Exception {
        LocalVideoTrack track = attached("cam2");
        BufferedImage face = png("face.png");
        call("setParams", Map.of("faceSlim", 0.8, "eyeEnlarge", 0.8, "smoothing", 0.3));
        // Eight pushes, each followed by 150 ms, give the face finder time to place the face
        // before the last frame.
        byte[] warped = push(track, face, 8);
        call("setPolicy", Map.of("maxTier", "full"));
        // Lowering the cap to "full" is expected to drop the shape warp, so these planes must
        // differ from the warped ones.
        byte[] flat = push(track, face, 2);
        assertTrue(changed(warped, flat) > 0);
    }

    @Test
    public void faceWatchReportsAFaceThenItsAbsence() throws Exception {
        LocalVideoTrack track = new LocalVideoTrack("cam3");
        plugin.addLocalTrack(track, null);
        // The track is never attached. The first faceWatch starts watching, and its reply is
        // ignored; later calls report under "by".
        call("faceWatch", Map.of("trackId", "cam3"));
        push(track, png("face.png"), 3);
        assertEquals("face", ((Map<?, ?>) call("faceWatch", Map.of("trackId", "cam3"))).get("by"));
        // Thirty plain frames, about 4.5 s of pauses, must be enough for the report to go from
        // "face" to "none".
        push(track, png("plain.png"), 30);
        assertEquals("none", ((Map<?, ?>) call("faceWatch", Map.of("trackId", "cam3"))).get("by"));
        assertEquals(true, call("faceWatchStop", null));
    }

    @Test
    public void attachSetsTheCameraFrameRateOnceThroughTheRetries() throws Exception {
        com.velnorio.app.CameraHost camera = com.velnorio.app.CameraHost.add(activity, "front");
        assertEquals(true, call("attach", Map.of("trackId", "front")));
        // Advances the main looper's clock by 4 s so that attach's retries all run. A single 30–30
        // entry in ranges means the rate was set once.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4000));
        assertEquals(List.of(android.util.Range.create(30, 30)), camera.ranges);
    }

    @Test
    public void engineIsRefusedAndCapabilityProbesATier() throws Exception {
        com.velnorio.app.BundledAssets.install(activity);
        assertEquals(false, call("engine", Map.of("facebetter", true)));
        assertEquals(false, call("engine", Map.of("active", true)));
        Object tier = ((Map<?, ?>) call("capability", Map.of())).get("tier");
        // The tier depends on the probed device, so any of the four policy words is accepted.
        assertTrue(Arrays.asList("off", "color", "full", "filter").contains(tier));
    }
}
