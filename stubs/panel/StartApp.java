/*
 * The start command with the stand-ins (README): Robolectric is the Android host here. Starts the
 * stand-in panel, launches MainActivity as the launcher does and prints its screen, presses
 * "TV AO VIVO", starts the screen that it opens and prints it, then prints what the stand-in
 * received and stops all of it. Surefire runs it only when named: mvn -B test -Dtest=StartApp.
 */
package panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jaltalio.player.Host;
import com.jaltalio.player.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        PanelStub stub = PanelStub.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
            Host.until("MainActivity to settle", () -> true);
            print("MainActivity", main.get());
            Host.find(main.get().getWindow().getDecorView(), "TV AO VIVO").performClick();
            Host.until("a screen to be started", () -> shadowOf(main.get()).peekNextStartedActivityForResult() != null
                    || Host.texts(main.get().getWindow().getDecorView()).contains("Falha"));
            Intent next = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next).setup();
            Host.until("the stream request", () -> !stub.received(".m3u8").isEmpty());
            print(cls.getSimpleName(), started.get());
            System.out.println("== the stand-in received:");
            synchronized (stub.requests) { for (String r : stub.requests) System.out.println("   " + r); }
            started.pause().stop().destroy();
            main.pause().stop().destroy();
        } finally {
            PanelStub.stop();
        }
    }

    static void print(String name, Activity a) {
        System.out.println("== " + name + " shows:");
        for (String line : Host.texts(a.getWindow().getDecorView()).split("\n")) if (!line.isEmpty()) System.out.println("   " + line);
    }
}
