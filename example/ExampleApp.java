/*
 * The example app: builds MainActivity under Robolectric (the Android host) and plays the Dart
 * side from an input file, one command a line:
 *   call <channel> <method> [JSON arguments]   sends a method call, prints the reply
 *   track <id> [camera]                        gives the flutter_webrtc stand-in a local video track (with a camera2 capturer)
 *   frame <trackId> <in.png> <out.png> [n]     pushes an I420 frame made from the PNG n times, writes the last output
 *   texture <trackId>                          pushes an OES texture frame, prints the output buffer kind
 *   compare <a.png> <b.png>                    prints the share of pixels that differ (warp on against off)
 *   wait <ms>                                  runs the main looper's clock on (delayed retries)
 *   sleep <ms>                                 waits in real time (the camera's light checks time themselves)
 *   light <trackId> <sensitivity> <count>      hands the camera's repeating request count capture results
 *   url <url> [range]                          asks GameAssetWebViewClient for a URL
 *   referrer <text>                            installs the store's referrer service stand-in
 *   audio <speaker|headset>                    adds an output device to Robolectric's AudioManager
 *   device <androidId> <simCountry>            sets the ANDROID_ID and SIM country the device reports
 *   secureflag                                 prints whether the window has FLAG_SECURE
 * Run it with the README's start command.
 */
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Matrix;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import app.webview.GameAssetWebViewClientTest;
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.velnorio.app.MainActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.robolectric.Shadows;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.webrtc.JavaI420Buffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The session's Android environment and activity live in this one test method, so every command in
 * the input file shares the same state.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    public static void main(String[] args) {
        // This is set before JUnit starts, so Robolectric instruments its Android classes itself
        // instead of using its preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnit creates the test instance itself, so the input path reaches run through a system
        // property; with no argument, the relative default path is used.
        System.setProperty("example.input", args.length > 0 ? args[0] : "../example/input.txt");
        org.junit.runner.Result run = JUnitCore.runClasses(ExampleApp.class);
        // Each failure's stack trace goes to standard output, and the exit status is 0 only when
        // the run passed, 1 otherwise.
        run.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    private MainActivity activity;
    /**
     * Camera hosts are kept by track id, filled only by track commands that carry a third word;
     * the light command looks its track up here.
     */
    private final Map<String, com.velnorio.app.CameraHost> cameras = new HashMap<>();

    @Test
    public void run() throws Exception {
        // setup drives the activity through its lifecycle, so the method channels MainActivity
        // registers in configureFlutterEngine exist before the first command.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.velnorio.app.BundledAssets.install(activity);
        String input = System.getProperty("example.input", "../example/input.txt");
        for (String line : Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Each command is echoed with a leading "> ", and its results follow indented by two
            // spaces.
            System.out.println("> " + line);
            // The line is split into at most four parts, so the last keeps its spaces: call ch m
            // {"a": 1, "b": 2} gives parts[3] = {"a": 1, "b": 2}.
            String[] parts = line.split("\\s+", 4);
            switch (parts[0]) {
                case "call":
                    call(parts[1], parts[2], parts.length > 3 ? parts[3] : null);
                    break;
                case "track":
                    // Any third word, not just camera, picks the camera path, and such a track is
                    // only recorded in cameras here.
                    if (parts.length > 2) {
                        cameras.put(parts[1], com.velnorio.app.CameraHost.add(activity, parts[1]));
                        // The frame rates and ISO range printed are fixed text, not read back from
                        // the camera host.
                        System.out.println("  track " + parts[1] + " added with a camera: 15-15, 15-20, 24-30, 30-30 fps, ISO 100-400");
                        break;
                    }
                    // The plugin is constructed only when none exists; the next line relies on
                    // construction having filled sharedSingleton.
                    if (FlutterWebRTCPlugin.sharedSingleton == null) new FlutterWebRTCPlugin();
                    FlutterWebRTCPlugin.sharedSingleton.addLocalTrack(new LocalVideoTrack(parts[1]), null);
                    System.out.println("  track " + parts[1] + " added");
                    break;
                case "sleep":
                    // This blocks the thread for the given milliseconds; unlike wait, it runs no
                    // main-looper tasks.
                    Thread.sleep(Long.parseLong(parts[1]));
                    System.out.println("  slept " + parts[1] + " ms");
                    break;
                case "light":
                    // This needs an earlier track command with a camera word for this id; the two
                    // numbers are parsed as ints, sensitivity first.
                    cameras.get(parts[1]).light(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                    System.out.println("  " + parts[3] + " capture results at ISO " + parts[2]);
                    break;
                case "frame":
                    // parts[3] holds the output path and an optional repeat count, split again
                    // here.
                    frame(parts[1], parts[2], parts[3].split("\\s+"));
                    break;
                case "texture":
                    // The frame is a 64x48 OES texture buffer with an identity transform and null
                    // handler, converter and release callback; the printed class and size show
                    // what processFrame made of it.
                    VideoFrame in = new VideoFrame(new TextureBufferImpl(64, 48, VideoFrame.TextureBuffer.Type.OES, 7,
                            new Matrix(), null, null, null), 0, System.nanoTime());
                    // This goes through the plugin's shared instance, so a track command for this
                    // id must come first.
                    VideoFrame out = FlutterWebRTCPlugin.sharedSingleton.getLocalTrack(parts[1]).processFrame(in);
                    System.out.println("  out " + out.getBuffer().getClass().getSimpleName() + " "
                            + out.getBuffer().getWidth() + "x" + out.getBuffer().getHeight());
                    if (out != in) out.release();
                    break;
                case "compare":
                    // Pixels are compared over a's size, so b must be at least as wide and as
                    // tall.
                    BufferedImage a = ImageIO.read(new File(parts[1])), b = ImageIO.read(new File(parts[2]));
                    int differ = 0;
                    // The comparison is exact ARGB equality per pixel, with no tolerance, unlike
                    // the summed difference of 12 that frame allows.
                    for (int j = 0; j < a.getHeight(); j++)
                        for (int i = 0; i < a.getWidth(); i++)
                            if (a.getRGB(i, j) != b.getRGB(i, j)) differ++;
                    // 100.0 makes the division floating-point: 1,536 differing pixels of a 640x480
                    // image print 0.5%.
                    System.out.printf("  %.1f%% of pixels differ%n", 100.0 * differ / (a.getWidth() * a.getHeight()));
                    break;
                case "wait":
                    // This advances the main looper's clock by the given milliseconds and runs the
                    // tasks that fall due in that span.
                    ShadowLooper.idleMainLooper(Long.parseLong(parts[1]), java.util.concurrent.TimeUnit.MILLISECONDS);
                    System.out.println("  waited " + parts[1] + " ms");
                    break;
                case "url":
                    url(parts[1], parts.length > 2 ? parts[2] : null);
                    break;
                case "referrer":
                    // The rest of the line is taken rather than parts[1], so a referrer containing
                    // spaces is kept whole.
                    referrer(line.substring("referrer".length()).trim());
                    break;
                case "audio":
                    audio(parts[1]);
                    break;
                case "device":
                    android.provider.Settings.Secure.putString(activity.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID, parts[1]);
                    // The SIM country is set through the TelephonyManager shadow, since the
                    // platform class offers no setter for it.
                    Shadows.shadowOf((android.telephony.TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                            .setSimCountryIso(parts[2]);
                    System.out.println("  device id " + parts[1] + ", SIM country " + parts[2]);
                    break;
                case "secureflag":
                    int flags = activity.getWindow().getAttributes().flags;
                    System.out.println("  FLAG_SECURE " + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0 ? "set" : "clear"));
                    break;
                default:
                    System.out.println("  unknown command " + parts[0]);
            }
        }
    }

    private void call(String channel, String method, String json) throws Exception {
        // nextValue accepts any JSON value, not only objects; toJava turns it into HashMap,
        // ArrayList and plain values, with JSON null becoming Java null.
        Object arguments = json == null ? null : toJava(new JSONTokener(json).nextValue());
        // This is a one-element array because the anonymous Result can only capture effectively
        // final locals, yet it must store the reply.
        final String[] reply = {null};
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply[0] = "success " + value;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = "error " + code + ": " + message;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        };
        // A false return means nothing is registered on that channel; the call then prints a
        // notice and returns without waiting.
        if (!activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, new MethodCall(method, arguments), result)) {
            System.out.println("  no handler on " + channel);
            return;
        }
        // Some handlers reply later from a thread or a Handler: run the main looper until they do.
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            // Each round runs the tasks due on the main looper, then sleeps 50 ms for other
            // threads; after 100 rounds, about 5 seconds, it gives up and prints no reply.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("  " + (reply[0] == null ? "no reply" : reply[0]));
    }

    /** Pushes an I420 frame made from a PNG through the track's processors; writes the last output as a PNG. */
    private void frame(String trackId, String inPng, String[] rest) throws Exception {
        BufferedImage image = ImageIO.read(new File(inPng));
        // Width and height are rounded down to even, e.g. 641x481 becomes 640x480, so every 2x2
        // block has one U and one V sample and an odd last row or column is dropped.
        int w = image.getWidth() & ~1, h = image.getHeight() & ~1;
        int times = rest.length > 1 ? Integer.parseInt(rest[1]) : 1;
        LocalVideoTrack track = FlutterWebRTCPlugin.sharedSingleton.getLocalTrack(trackId);
        VideoFrame.I420Buffer last = null;
        for (int n = 0; n < times; n++) {
            JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
            ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int p = image.getRGB(i, j), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                    // This is the BT.601 studio-range integer form: white (255,255,255) gives (220
                    // × 255 + 128) >> 8 = 219, plus 16 = 235.
                    y.put(j * buffer.getStrideY() + i, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    // Chroma comes from the top-left pixel of each 2x2 block alone, not from an
                    // average of the four.
                    if ((i & 1) == 0 && (j & 1) == 0) {
                        // For any grey, where r = g = b, the U and V weights each sum to 0, so
                        // both come out as 128.
                        u.put(j / 2 * buffer.getStrideU() + i / 2, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                        v.put(j / 2 * buffer.getStrideV() + i / 2, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    }
                }
            }
            VideoFrame in = new VideoFrame(buffer, 0, System.nanoTime());
            // The frame runs through the track's processors, and the result may be the input frame
            // itself.
            VideoFrame out = track.processFrame(in);
            // Only the latest output is kept: the previous copy is released before it is replaced.
            if (last != null) last.release();
            // toI420 gives readable planes whatever buffer kind the processors returned.
            last = out.getBuffer().toI420();
            if (out != in) out.release();
            in.release();
            // The face finder answers on its own thread; give it a moment between frames.
            Thread.sleep(150);
            // Main-looper tasks posted during the pause then run, so work handed to the main
            // thread takes effect before the next frame.
            ShadowLooper.idleMainLooper();
        }
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int changed = 0;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // This is the inverse BT.601 in 8-bit fixed point: Y 235 with U and V 128 gives
                // (298 × 219 + 128) >> 8 = 255 for each channel, so white survives the round trip.
                int c = (last.getDataY().get(j * last.getStrideY() + i) & 255) - 16;
                int d = (last.getDataU().get(j / 2 * last.getStrideU() + i / 2) & 255) - 128;
                int e = (last.getDataV().get(j / 2 * last.getStrideV() + i / 2) & 255) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8), g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8),
                        b = clamp((298 * c + 516 * d + 128) >> 8);
                result.setRGB(i, j, r << 16 | g << 8 | b);
                int p = image.getRGB(i, j);
                // A pixel counts as changed when its summed RGB difference from the input exceeds
                // 12; a pixel off by 4 in every channel sums to 12 and does not count.
                if (Math.abs((p >> 16 & 255) - r) + Math.abs((p >> 8 & 255) - g) + Math.abs((p & 255) - b) > 12) changed++;
            }
        }
        last.release();
        ImageIO.write(result, "png", new File(rest[0]));
        // The share is taken over the even-sized area w × h, not the PNG's full size.
        System.out.printf("  wrote %s: %.1f%% of pixels changed%n", rest[0], 100.0 * changed / (w * h));
    }

    /**
     * This keeps a channel in 0..255 so that shifting it into the packed RGB int cannot spill into
     * a neighbour: 300 becomes 255 and -20 becomes 0.
     */
    private static int clamp(int x) {
        return Math.max(0, Math.min(255, x));
    }

    /** Asks GameAssetWebViewClient, as the WebView's host would, whether it serves the URL from the bundle. */
    private void url(String address, String range) throws Exception {
        WebResourceResponse response = GameAssetWebViewClientTest.ask(activity, address, range);
        // null means the client leaves the URL to the network; the byte count is what the response
        // stream's available() reports.
        System.out.println(response == null ? "  not served (network)"
                : "  served " + response.getMimeType() + ", " + response.getData().available() + " bytes");
    }

    /** Registers the store's referrer service stand-in, answering the given referrer. */
    private void referrer(String text) {
        // These are the store's package and the referrer service class inside it, as the bind
        // intent names them.
        ComponentName store = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = store.getPackageName();
        info.serviceInfo.name = store.getClassName();
        Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store);
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        Shadows.shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, store, new GetInstallReferrerService(text));
        System.out.println("  store referrer service answers " + text);
    }

    /** Adds a speaker or a wired headset to Robolectric's AudioManager. */
    private void audio(String kind) {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Any word other than headset adds a built-in speaker.
        int type = kind.equals("headset") ? AudioDeviceInfo.TYPE_WIRED_HEADSET : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The list is copied and then extended, so repeated audio commands add up: speaker then
        // headset leaves two devices.
        List<AudioDeviceInfo> devices = new ArrayList<>(am.getAvailableCommunicationDevices());
        devices.add(device);
        Shadows.shadowOf(am).setAvailableCommunicationDevices(devices);
        // Only a headset also becomes an output device, which is what
        // MainActivity.hasHeadsetOutput looks for through getDevices.
        if (kind.equals("headset")) Shadows.shadowOf(am).addOutputDevice(device, false);
        System.out.println("  " + kind + " added");
    }

    /**
     * Conversion is recursive: {"a": [1, null]} becomes a HashMap whose a is an ArrayList holding
     * 1 and null; other values pass through as org.json parsed them.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
