// Start launcher for runs (not a test): plays the Android host's part under Robolectric. It starts the backend
// replacement, launches the app's launcher activity SplashScreen as Android would, follows it to the main screen
// and prints what that screen shows (title, menu entries with their badges, the component shown). Run: mvn -q test -Dtest=StartApp (see README).
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.lorvenix.R;
import de.lorvenix.gba.component.SplashScreen;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(BackendServer.DEFAULT_PORT);
        System.out.println("backend replacement at " + backend.url());
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent main = null;
        for (int i = 0; i < 500 && main == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        if (main == null) {
            System.out.println("the splash screen did not open the main screen");
            return;
        }
        Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        LinearLayout menu = activity.findViewById(R.id.nav_menu_container);
        // the badges arrive after the token (GraphQL)
        for (int i = 0; i < 250 && !hasBadge(menu); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("main screen: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView badge = menu.getChildAt(i).findViewById(R.id.menu_badge);
            System.out.println("  menu entry: " + ((TextView) menu.getChildAt(i).findViewById(R.id.menu_title)).getText()
                    + (badge.getVisibility() == View.VISIBLE ? " (" + badge.getText() + ")" : ""));
        }
        System.out.println("component shown: " + activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass().getName());
    }

    private static boolean hasBadge(LinearLayout menu) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).findViewById(R.id.menu_badge).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
