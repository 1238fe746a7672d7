/*
 * Starts an activity under Robolectric the way a launcher would, using the first launcher entry
 * unless a class name is given. It then idles the main looper for the requested number of seconds,
 * prints the visible text in the view tree, and lists any activities that were started. main
 * passes its arguments through system properties, runs the test through JUnitCore and exits with 0
 * only on success.
 */
package net.ai.mt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would, keeps it running, and prints what the screen shows.
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=net.ai.mt.StartApp -Dexec.args="[seconds] [activity class]"
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        // the test runs in Robolectric's own class loader: hand the arguments on as system properties
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "3");
        System.setProperty("start.activity", args.length > 1 ? args[1] : "");
        // Running the class through JUnitCore makes RobolectricTestRunner execute run().
        Result r = JUnitCore.runClasses(StartApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // A non-numeric value makes parseInt throw, which fails the test.
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "3"));
        String activity = System.getProperty("start.activity", "");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (activity.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            // the first launcher entry in the manifest's order, as a launcher lists the app
            List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
            // Walking the manifest's activities in outer order, together with the isEmpty guard,
            // keeps the first activity in manifest order that also resolved as a launcher. If
            // nothing matches, activity stays "" and Class.forName fails.
            for (ActivityInfo ai : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
                for (ResolveInfo ri : found) if (activity.isEmpty() && ri.activityInfo.name.equals(ai.name)) activity = ai.name;
            }
        }
        // A leading "." is treated as relative to the package, so ".MainActivity" becomes pkg +
        // ".MainActivity". asSubclass throws if the class is not an Activity.
        Class<? extends Activity> cls = Class.forName(activity.startsWith(".") ? pkg + activity : activity).asSubclass(Activity.class);
        intent.setClassName(pkg, cls.getName());
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Idling every 100 ms runs main-looper tasks that are due while real time passes. With
        // seconds = 3 that is roughly 30 rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== " + cls.getName());
        print(a.getWindow().getDecorView());
        Intent next;
        // Drains every recorded start. Intents without a component are printed whole.
        while ((next = shadowOf(a).getNextStartedActivity()) != null) {
            System.out.println("-> started " + (next.getComponent() != null ? next.getComponent().getClassName() : next.toString()));
        }
    }

    private static void print(View v) {
        // A view that is not visible is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty text falls back to the hint. Views with neither print nothing.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
