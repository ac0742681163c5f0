package de.cymelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import de.lorvenix.R;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity5;
import io.paperdb.Paper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the app as Android starts it (CustomApplication), the backend replacement on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer backend;
    protected CustomApplication app;

    @BeforeClass
    public static void startBackend() {
        backend = BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @Before
    public void freshState() throws Exception {
        backend.reset();
        // Paper keeps its books of the previous test's app; this test's app gets its own
        Field books = Paper.class.getDeclaredField("mBookMap");
        books.setAccessible(true);
        ((Map<?, ?>) books.get(null)).clear();
        // so does FileProvider with the folders of its paths
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
    }

    /** runs the main looper until the condition holds (network and bus work happen on other threads) */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** the launcher SplashScreen (with the given extras) as Android starts it; returns the intent it opens the main screen with */
    protected Intent splash(Intent splash) {
        Robolectric.buildActivity(SplashScreen.class, splash).setup();
        Intent[] main = new Intent[1];
        await(() -> (main[0] = nextStartedActivity()) != null);
        return main[0];
    }

    protected Intent splash() {
        return splash(new Intent(app, SplashScreen.class));
    }

    /** the start as Android does it: the launcher SplashScreen (with the given extras), then the main screen it opens */
    protected MainActivity5 start(Intent splash) {
        MainActivity5 activity = Robolectric.buildActivity(MainActivity5.class, splash(splash)).setup().get();
        await(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        return activity;
    }

    protected MainActivity5 start() {
        return start(new Intent(app, SplashScreen.class));
    }

    protected static List<String> menu(MainActivity5 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.navMenuContainer.getChildCount(); i++) {
            titles.add(((TextView) activity.navMenuContainer.getChildAt(i).findViewById(R.id.menu_title)).getText().toString());
        }
        return titles;
    }

    /** taps the menu entry with that title and waits for its component to be shown */
    protected static Fragment open(MainActivity5 activity, String title) {
        activity.navMenuContainer.getChildAt(menu(activity).indexOf(title)).performClick();
        await(() -> title.contentEquals(activity.getTitle()));
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
