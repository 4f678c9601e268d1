// The host's part of the Flutter stand-in, not a test: it starts the app under Robolectric as
// Android would (the application class and the launcher activity that the manifest names) and plays
// the Dart side from a script file, one line at a time, printing what happens. Syntax: README.md.
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import com.google.gson.Gson;
import com.mivarex.gswellness.hardware.composer.huadu.HDBleService;
import java.io.Serializable;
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
import util.ByteUtil2;

/**
 * Drives the app under Robolectric from a script. main stores the script path and runs run() as a
 * JUnit test. run() grants permissions, starts the loopback clouds, creates the providers, the
 * bound BLE service and the launcher activity, then reads the script one line at a time. Each line
 * waits, installs another package, delivers an intent, copies a download, plays the ring, or sends
 * a method call to the app and prints its reply. After most lines the main looper runs and the
 * intents the app sent are printed.
 */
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
        // Android grants what the manifest asks for; the analytics cloud runs on loopback
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        System.setProperty("bs.analytics.url", new AnalyticsCloud().url());
        // Android creates the manifest's content providers when the app starts
        for (android.content.pm.ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Providers are created here after the Application already exists, whereas Android
            // creates a manifest's content providers before Application.onCreate runs.
            Robolectric.buildContentProvider(Class.forName(provider.name)
                    .asSubclass(android.content.ContentProvider.class)).create(provider);
        }
        // Android creates a bound service when the app binds it: the "huadu" rings' BLE service,
        // with the vendor cloud stand-in it asks on this machine
        keepfit.cloud.KeepfitCloud.start(new java.io.File(System.getProperty("keepfit.cloud.dir", "target/keepfit-cloud")));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context, HDBleService.class),
                Robolectric.buildService(HDBleService.class).create().get().onBind(new Intent()));
        // the "aizo" ring maker's OTA query service on loopback, holding the packages listed in the
        // JSON file -Dobdevex.ota.packs (none without it), trusted as the default SSL context
        String packs = System.getProperty("obdevex.ota.packs");
        cloud.OtaQueryServer ota = new cloud.OtaQueryServer(packs == null ? new ArrayList<>()
                : new Gson().fromJson(new String(Files.readAllBytes(Paths.get(packs))), List.class));
        System.setProperty("obdevex.ota.url", ota.url());
        javax.net.ssl.SSLContext.setDefault(ota.clientContext());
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
                sent(context);
                continue;
            }
            if (word[0].equals("app")) {
                install(context, line.substring(4).trim().split("\\s+"));
                continue;
            }
            if (word[0].equals("intent")) {
                deliver(context, line.substring(7).trim().split("\\s+"));
                pass(0);
                sent(context);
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
                } else if (ble[1].equals("refuse")) {
                    RingHost.refuse();
                } else {
                    RingHost.notify(ble[2], ble[3], ble[4]);
                }
                pass(0);
                continue;
            }
            Object args = word.length > 2 ? fromJson(new JSONTokener(word[2]).nextValue()) : null;
            // answered[1]: the line is over, so a later answer names its call
            boolean[] answered = {false, false};
            String call = word[0] + " " + word[1];
            dart.handleMessageFromDart(word[0], new MethodCall(word[1], args), new MethodChannel.Result() {
                private void print(String what) {
                    answered[0] = true;
                    System.out.println("-> " + (answered[1] ? "(" + call + ") " : "") + what);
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
            answered[1] = true;
            sent(context);
        }
    }

    /** app PACKAGE [ACTION…]: another app on the device (a system app), whose one activity answers each ACTION. */
    private static void install(Context context, String[] word) {
        PackageInfo info = new PackageInfo();
        info.packageName = word[0];
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = word[0];
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(word[0], word[0] + ".Main");
        for (int i = 1; i < word.length; i++) {
            Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
            IntentFilter filter = new IntentFilter(word[i]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
        if (word[0].equals(AccountAppProvider.PACKAGE)) {
            Robolectric.setupContentProvider(AccountAppProvider.class, AccountAppProvider.AUTHORITY);
        }
    }

    /**
     * intent activity COMPONENT [ACTION] [{extras}] starts one of this app's activities (an alias is
     * followed); intent receiver ACTION [{extras}] broadcasts to this app's receivers.
     */
    private static void deliver(Context context, String[] word) throws Exception {
        boolean activity = word[0].equals("activity");
        Intent intent = new Intent().setPackage(context.getPackageName());
        int next = 1;
        if (activity) {
            intent.setComponent(new ComponentName(context.getPackageName(), word[next++]));
        }
        if (word.length > next && !word[next].startsWith("{")) {
            intent.setAction(word[next++]);
        }
        if (word.length > next) {
            JSONObject extras = new JSONObject(String.join(" ", java.util.Arrays.copyOfRange(word, next, word.length)));
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                putExtra(intent, key, extras.get(key));
            }
        }
        if (activity) {
            ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            String target = info.targetActivity != null ? info.targetActivity : info.name;
            Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup();
        } else {
            context.sendBroadcast(intent);
            broadcasts++;
        }
    }

    /** A JSON value as an extra: "hex:…" is bytes, an object naming its "class" is that Serializable. */
    private static void putExtra(Intent intent, String key, Object value) throws Exception {
        if (value instanceof String && ((String) value).startsWith("hex:")) {
            intent.putExtra(key, ByteUtil2.hexToBytes(((String) value).substring(4)));
        } else if (value instanceof JSONObject) {
            Class<?> type = Class.forName(((JSONObject) value).getString("class"));
            intent.putExtra(key, (Serializable) new Gson().fromJson(value.toString(), type));
        } else if (value instanceof Integer) {
            intent.putExtra(key, (int) (Integer) value);
        } else if (value instanceof Long) {
            intent.putExtra(key, (long) (Long) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(key, (boolean) (Boolean) value);
        } else if (value instanceof Double) {
            intent.putExtra(key, (double) (Double) value);
        } else {
            intent.putExtra(key, String.valueOf(value));
        }
    }

    private static int broadcasts;

    /** Prints each intent the app sent since the last look, in order; this app's own activities and services are started. */
    private static void sent(Context context) throws Exception {
        org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> activities = new ArrayList<>();
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            activities.add(0, intent);
        }
        for (Intent intent : activities) {
            System.out.println("=> activity " + describe(intent));
            if (own(context, intent)) {
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup();
            }
        }
        List<Intent> services = new ArrayList<>(app.getAllStartedServices());
        app.clearStartedServices();
        for (Intent intent : services) {
            System.out.println("=> service " + describe(intent));
            // the bound HDBleService is created once, at the start
            if (own(context, intent) && !intent.getComponent().getClassName().equals(HDBleService.class.getName())) {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            }
        }
        List<Intent> all = app.getBroadcastIntents();
        for (; broadcasts < all.size(); broadcasts++) {
            System.out.println("=> broadcast " + describe(all.get(broadcasts)));
        }
    }

    private static boolean own(Context context, Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(context.getPackageName());
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) {
            text.append(intent.getAction()).append(' ');
        }
        if (intent.getComponent() != null) {
            text.append(intent.getComponent().flattenToShortString()).append(' ');
        } else if (intent.getPackage() != null) {
            text.append(intent.getPackage()).append(' ');
        }
        Map<String, Object> extras = new java.util.TreeMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof byte[]) {
                    value = "hex:" + RingHost.hex((byte[]) value);
                }
                extras.put(key, value);
            }
        }
        return text + show(extras);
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
