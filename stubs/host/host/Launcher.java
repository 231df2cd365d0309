/*
 * Stand-in for the Android device that starts OnTrack (see README): it does the host's part and
 * no more. It starts the user-log stand-in on a free local port, points the JVM's HTTPS proxy at
 * it and trusts its certificate, launches the app's launcher activity in Robolectric as Android
 * does, lets the START entry reach the user log, and prints what the start screen shows and what
 * the server stored.
 * Run: mvn -q test-compile exec:exec
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import userlog.UserLogServer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Path rows = Files.createTempFile("userlog", ".tsv");
        UserLogServer userLog = UserLogServer.start(0, rows);
        userLog.proxyThisJvm();

        // The launcher's tap: the activity that answers MAIN / LAUNCHER for this package
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity screen = Robolectric.buildActivity(activity, main).setup().get();

        CountDownLatch logged = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(logged::countDown);
        logged.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + launcher.activityInfo.name + ": " + screen.getTitle());
        print((ViewGroup) screen.findViewById(android.R.id.content));
        Intent next = shadowOf(screen).getNextStartedActivity();
        System.out.println("It opened " + (next == null ? "nothing" : next.getComponent().getClassName())
                + " and started " + shadowOf(screen.getApplication()).getNextStartedService().getComponent().getClassName());
        System.out.println("The user log stored: " + String.join(" | ", Files.readAllLines(rows)));
        userLog.stop();
    }

    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view instanceof TextView) {
                System.out.println("  [" + ((TextView) view).getText() + "]");
            } else if (view instanceof ViewGroup) {
                print((ViewGroup) view);
            }
        }
    }
}
