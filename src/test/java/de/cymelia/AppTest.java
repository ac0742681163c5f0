package de.cymelia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import io.paperdb.Paper;

import java.lang.reflect.Field;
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
        backend = BackendServer.start(8089);
    }

    @Before
    public void freshState() throws Exception {
        backend.reset();
        // Paper keeps its books of the previous test's app; this test's app gets its own
        Field books = Paper.class.getDeclaredField("mBookMap");
        books.setAccessible(true);
        ((Map<?, ?>) books.get(null)).clear();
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
}
