// The host's part of the Flutter stand-in, not a test: it starts the app under Robolectric as
// Android would (the application class and the launcher activity that the manifest names) and plays
// the Dart side from a script file, one line at a time, printing what happens. Syntax: README.md.
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    public static void main(String[] args) {
        System.setProperty("script", args[0]);
        org.junit.runner.Result result = JUnitCore.runClasses(RunApp.class);
        result.getFailures().forEach(f -> System.out.println("!! " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest names no launcher activity yet");
        }
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        FlutterActivity activity = (FlutterActivity) Robolectric.buildActivity(main, launch).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartSide((channel, call, reply) -> {
            System.out.println("<- " + channel + " " + call.method + " " + show(call.arguments));
            reply.success(null);
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println(line);
            String[] word = line.split("\\s+", 3);
            if (word[0].equals("wait")) {
                pass(Long.parseLong(word[1]));
                continue;
            }
            if (word[0].equals("download")) {
                File from = new File(word[1]);
                File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                Files.copy(from.toPath(), new File(downloads, from.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            if (word[0].equals("ble")) {
                String[] ble = line.split("\\s+");
                if (ble[1].equals("ring")) {
                    RingHost.ring(ble[2], ble[3], ble[4]);
                } else if (ble[1].equals("drop")) {
                    RingHost.drop();
                } else {
                    RingHost.notify(ble[2], ble[3], ble[4]);
                }
                pass(0);
                continue;
            }
            Object args = word.length > 2 ? fromJson(new JSONTokener(word[2]).nextValue()) : null;
            boolean[] answered = {false};
            dart.handleMessageFromDart(word[0], new MethodCall(word[1], args), new MethodChannel.Result() {
                private void print(String what) {
                    answered[0] = true;
                    System.out.println("-> " + what);
                }

                @Override
                public void success(Object result) {
                    print("success " + show(result));
                }

                @Override
                public void error(String code, String message, Object details) {
                    print("error " + code + " " + message);
                }

                @Override
                public void notImplemented() {
                    print("notImplemented");
                }
            });
            pass(0);
            if (!answered[0]) {
                System.out.println("-> (no reply)");
            }
        }
    }

    /** Runs the main looper and lets background work go on for ms milliseconds. */
    private static void pass(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            long step = Math.min(10, Math.max(0, end - System.currentTimeMillis()));
            Thread.sleep(step);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
    }

    private static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static String show(Object value) {
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(JSONObject.wrap(value));
    }
}
