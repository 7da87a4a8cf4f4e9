/*
 * The example app: builds MainActivity under Robolectric (the Android host) and plays the Dart
 * side from an input file, one command a line:
 *   call <channel> <method> [JSON arguments]   sends a method call, prints the reply
 *   (more commands below: track, frame, url, referrer, audio)
 * Run it with the README's start command.
 */
import com.velnorio.app.MainActivity;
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

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("example.input", args.length > 0 ? args[0] : "../example/input.txt");
        org.junit.runner.Result run = JUnitCore.runClasses(ExampleApp.class);
        run.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    private MainActivity activity;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String input = System.getProperty("example.input", "../example/input.txt");
        for (String line : Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 4);
            switch (parts[0]) {
                case "call":
                    call(parts[1], parts[2], parts.length > 3 ? parts[3] : null);
                    break;
                default:
                    System.out.println("  unknown command " + parts[0]);
            }
        }
    }

    private void call(String channel, String method, String json) throws Exception {
        Object arguments = json == null ? null : toJava(new JSONTokener(json).nextValue());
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
        if (!activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, new MethodCall(method, arguments), result)) {
            System.out.println("  no handler on " + channel);
            return;
        }
        // Some handlers reply later from a thread or a Handler: run the main looper until they do.
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("  " + (reply[0] == null ? "no reply" : reply[0]));
    }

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
