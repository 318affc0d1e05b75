/*
 * Runs plugin modules from a plain-text script under Robolectric, standing in for the page host.
 * The constructor builds the Activity, grants permissions, switches BLE on, resets both stub scale
 * classes and reads the module registry. run() then handles one script line at a time: it either
 * steers the simulated phone (wait, bluetooth, permissions, scale, lefu, main) or goes through
 * call(), which gets a module from module() and converts the JSON arguments. Every callback and
 * global event goes through print(), which appends one JSON line to lines; answers() reads those
 * lines back. main() passes the script path to the nested Script test through a system property,
 * so the host is built inside the Robolectric runner.
 */
package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.lefu.LefuScales;
import stubs.scales.Scales;

/**
 * The example that plays the uni-app host's part, run under Robolectric (Android's host here).
 * It builds an Activity as the page's context, grants the modules' permissions, gives the phone
 * BLE with its adapter on, creates the modules named in dcloud_uniplugins.json, hands each its
 * mUniSDKInstance, converts a call's JSON arguments to the method's parameter types with fastjson
 * and prints each callback answer and each global event as one JSON line.
 * Run a script: mvn -q test-compile exec:exec -Dscript=FILE (see README for the script lines).
 */
public class UniHost {
    /**
     * The constructor grants these permissions, and "permissions denied" revokes them.
     * "permissions granted" instead grants the list from the Activity's last permission request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    /** Every printed line: {"callback":"Module.method","data":..} or {"event":"Name","data":..}. */
    public final List<String> lines = new ArrayList<>();
    public final Activity activity;
    private final AbsSDKInstance instance;
    /**
     * Maps each module name to its class name, taken from the registry file. If a name is
     * registered twice, the later entry wins.
     */
    private final Map<String, String> registered = new HashMap<>();
    /**
     * Caches created modules, so repeated calls by one name reach the same object and its state.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    /**
     * Only Script sets this, so lines reach stdout only during a script run. Tests that build a
     * host directly collect lines silently.
     */
    private boolean echo;

    public UniHost() {
        // setup() takes the Activity through create, start and resume, so modules get a live
        // context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Both stub scale classes are reset before any module is created.
        Scales.reset();
        LefuScales.reset();
        instance = new AbsSDKInstance(activity);
        // Global events fired through the instance are recorded as "event" lines.
        instance.addGlobalEventListener((name, params) -> print("event", name, params));
        // A missing resource leaves in null, and the call on it throws. That exception, like a
        // parse failure, is rethrown naming the file.
        try (InputStream in = UniHost.class.getResourceAsStream("/dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : registration.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject p = (JSONObject) plugin;
                    // Registry entries of any other type are skipped.
                    if ("module".equals(p.getString("type"))) {
                        registered.put(p.getString("name"), p.getString("class"));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("dcloud_uniplugins.json", e);
        }
    }

    /** The module the page requires by name; one instance per page. */
    public UniModule module(String name) throws ReflectiveOperationException {
        UniModule module = modules.get(name);
        if (module == null) {
            if (!registered.containsKey(name)) {
                throw new IllegalArgumentException("no module registered as " + name);
            }
            // The class needs a reachable no-argument constructor. The instance field is set
            // before any method runs, so the module sees the page's Activity.
            module = (UniModule) Class.forName(registered.get(name)).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = instance;
            modules.put(name, module);
        }
        return module;
    }

    /** The data of every printed line whose callback or event has this name, in order. */
    public List<JSONObject> answers(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (String line : lines) {
            // Each stored line is parsed again. A name matches either a callback or an event, so
            // the caller must not reuse one name for both.
            JSONObject o = JSON.parseObject(line);
            if (name.equals(o.getString("callback")) || name.equals(o.getString("event"))) {
                found.add(o.getJSONObject("data"));
            }
        }
        return found;
    }

    /** Runs one script line, then what is due on the main looper now. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // Splits at the first whitespace run: "Scales.connect [\"AA\"]" gives word
        // "Scales.connect" and rest "[\"AA\"]".
        String[] parts = line.split("\\s+", 2);
        String word = parts[0];
        String rest = parts.length > 1 ? parts[1].trim() : "";
        if (word.equals("wait")) {
            // "wait 500" advances the main looper's clock by 500 ms and runs delayed posts, such
            // as operation timeouts, that fall due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
        } else if (word.equals("bluetooth")) {
            // Any word other than "on" switches Bluetooth off.
            boolean on = rest.equals("on");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
            // The phone announces the switch, as Robolectric's adapter does not.
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        } else if (word.equals("permissions")) {
            permissions(rest.equals("granted"));
        } else if (word.equals("scale")) {
            // "scale M1 weight=60 unit=kg" gives model "M1" and options {weight=60, unit=kg}.
            // Without options, an empty map is passed.
            String[] model = rest.split("\\s+", 2);
            Scales.inRange(model[0], options(model.length > 1 ? model[1] : ""));
        } else if (word.equals("lefu")) {
            LefuScales.inRange(options(rest));
        } else if (word.equals("main")) {
            // Invokes the named class's static main with an empty argument array.
            Class.forName(rest).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } else if (word.contains(".")) {
            call(word.substring(0, word.indexOf('.')), word.substring(word.indexOf('.') + 1),
                    rest.isEmpty() ? new JSONArray() : JSON.parseArray(rest));
        } else {
            throw new IllegalArgumentException("unknown script line: " + line);
        }
        // idle() runs only tasks due now; delayed tasks wait for a "wait" line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Denied: the modules' permissions are taken back. Granted: the user grants what a module last
     * asked for, and the page's Activity hands the answer to each module, as the runtime does.
     */
    private void permissions(boolean granted) {
        if (!granted) {
            shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
            return;
        }
        // The shadow remembers the last request, so a second "granted" answers the same request
        // again.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no module asked for a permission");
        }
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Every created module receives the result, not just the module that asked.
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * Tokens without '=' are dropped, and each value starts after the first '=': "a=b=c" gives a →
     * "b=c". A repeated key keeps its first position but takes the last value.
     */
    private static Map<String, String> options(String text) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String pair : text.split("\\s+")) {
            if (pair.contains("=")) {
                options.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return options;
    }

    private void call(String moduleName, String methodName, JSONArray args) throws Exception {
        UniModule module = module(moduleName);
        // Overloads are tried in the order getMethods returns them. The first annotated method
        // whose non-callback parameter count equals the argument count is called.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                // Callback parameters use up no argument. Each becomes a printer labelled
                // "Module.method".
                if (types[i] == JSCallback.class) {
                    String name = moduleName + "." + methodName;
                    values[i] = (JSCallback) data -> print("callback", name, data);
                } else {
                    // Round-tripping through a JSON string lets fastjson convert to generic types
                    // such as List<String>, not just to raw maps.
                    values[i] = JSON.parseObject(JSON.toJSONString(args.get(next++)), types[i]);
                }
            }
            // If arguments are left over, this method does not fit, and the loop tries the next
            // one.
            if (next == args.size()) {
                method.invoke(module, values);
                return;
            }
        }
        throw new IllegalArgumentException(moduleName + " has no method " + methodName + " taking " + args);
    }

    private void print(String kind, String name, Object data) {
        // Reordering copies the map; the module's own map is left as it was.
        if (data instanceof Map && ((Map<?, ?>) data).containsKey("status")) {
            // Every answer leads with its status, as the page reads it first.
            Map<Object, Object> ordered = new LinkedHashMap<>();
            ordered.put("status", ((Map<?, ?>) data).get("status"));
            ordered.putAll((Map<?, ?>) data);
            data = ordered;
        }
        // true makes the object keep insertion order, so the kind key is printed before data.
        JSONObject line = new JSONObject(true);
        line.put(kind, name);
        line.put("data", data);
        String text = JSON.toJSONString(line);
        lines.add(text);
        if (echo) {
            System.out.println(text);
        }
    }

    /** Runs the script file given on the command line inside Robolectric. */
    public static void main(String[] args) {
        // JUnitCore creates Script itself, so the path can only reach it through global state such
        // as this property.
        System.setProperty("unihost.script", args[0]);
        Result result = new JUnitCore().run(Script.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only if the script ran without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The Robolectric runner supplies the Android environment, so the host must be created inside
     * the test, not in main.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Script {
        @Test
        public void run() throws Exception {
            UniHost host = new UniHost();
            host.echo = true;
            // Lines run in file order. The first line that throws fails the test and skips the
            // rest.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("unihost.script")))) {
                host.run(line);
            }
        }
    }
}
