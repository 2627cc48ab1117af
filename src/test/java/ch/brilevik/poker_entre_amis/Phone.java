/*
 * Wraps one Robolectric MainActivity as a phone whose UI side the tests drive. The call method
 * turns key-value pairs into a method call on the activity's call channel and returns an Answer
 * that records the reply. A listener on the event channel collects every event map in order.
 * Everything is printed with the phone's label. The static helpers act on the shared Robolectric
 * environment, so they affect every phone at once.
 */
package ch.brilevik.poker_entre_amis;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import unnamed.CallResult;
import unnamed.ChannelCall;
import unnamed.PlayServicesVersion;

// The UI side of one phone, for the tests and the example: its activity, its calls' answers and
// its events, each printed.
final class Phone {
    final String label;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Every event in arrival order; last scans the whole list, and tests may clear it.
     */
    final List<Map<?, ?>> events = new ArrayList<>();

    Phone(String label) {
        this.label = label;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.eventChannel.listen(event -> {
            events.add((Map<?, ?>) event);
            System.out.println(label + " event " + event);
        });
    }

    Answer call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        // The label carries the method and its arguments for the printed log.
        Answer answer = new Answer(label + " " + method + map);
        activity.callChannel.invoke(new ChannelCall(method, map), answer);
        return answer;
    }

    // The last event of that type, or null.
    Map<?, ?> last(String type) {
        Map<?, ?> found = null;
        for (Map<?, ?> event : events) {
            if (event.get("type").equals(type)) found = event;
        }
        return found;
    }

    // Answers the activity's permission request as a user would: all granted, or all refused.
    void answerPermissions(boolean granted) {
        // Replies to the most recent permission request. The results array starts all zero, which
        // is PERMISSION_GRANTED, so the granted case only adds the grant on the application for
        // later permission checks.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.setLongVersionCode(PlayServicesVersion.MINIMUM);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void idle() {
        // Runs only work that is due now on the main looper; delayed work such as the 30-second
        // pairing timeout needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final class Answer implements CallResult {
        final String call;
        /**
         * Null until the activity answers; then it holds success, notImplemented or the error
         * code.
         */
        String value;

        Answer(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            answer("success", "");
        }

        @Override
        public void error(String code, String message, Object details) {
            answer(code, ": " + message + (details == null ? "" : " " + details));
        }

        @Override
        public void notImplemented() {
            answer("notImplemented", "");
        }

        private void answer(String value, String detail) {
            this.value = value;
            System.out.println(call + " -> " + value + detail);
        }
    }
}
