/*
 * Runs the help screen's QR login in an app that reports itself as a preview app. Each test opens
 * the menu's help entry, scans a code through HelpTest.scan and waits for the result. A code of
 * another app's admin stores that login and switches the app's id, name and icon to that app. It
 * then ends the process with status 0, and a restart through SplashScreen shows the other app's
 * menu. A code of this app's admin turns admin mode on, and a later preview login removes the
 * stored device data and starts SplashScreen.
 */
package de.cymelia;

import static de.cymelia.HelpTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity5;
import de.lorvenix.portal.dto.DeviceInfo;
import io.paperdb.Paper;

import java.security.Permission;
import java.util.Arrays;

/** The help screen in a preview app: the admin login by QR code switches to the app of the login, or resets the app. */
@Config(application = HelpPreviewTest.PreviewApp.class)
public class HelpPreviewTest extends AppTest {

    /** this app built as a preview app (a resource setting, false in this build) */
    public static class PreviewApp extends CustomApplication {
        @Override
        public boolean isPreviewApp() {
            return true;
        }
    }

    /** observes Runtime.exit without ending the test JVM */
    static class NoExit extends SecurityManager {
        /**
         * Set by checkExit on whatever thread calls exit; volatile so that the test thread's await
         * sees the write.
         */
        volatile Integer status;

        /**
         * Allows every other check, so installing this manager blocks nothing but exit.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Records the status, then throws so that Runtime.exit stops before the process ends.
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void loginOfAnotherAppsAdminSwitchesToThatAppAndRestarts() {
        MainActivity5 activity = start();
        NoExit noExit = new NoExit();
        // Installed only around the scan and the wait, and removed in finally even when either
        // throws, so later tests run without it.
        System.setSecurityManager(noExit);
        try {
            scan(activity, open(activity, "Hilfe").getView(), "login-demo");
            await(() -> noExit.status != null);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, (int) noExit.status);
        // The login's credentials are now stored as the portal user and password, and the backend
        // records demo as that user's current app.
        BackendServer.User user = backend.users().get(app.getPortalUserName());
        assertEquals(user.password, app.getPortalPassword());
        assertEquals("demo", user.currentAppId);
        assertEquals("demo", app.getAppId());
        assertEquals("Demo-App", app.getAppName());
        assertEquals("http://localhost:8089/cdn/demo/metadata/aosSplashScreenIcon.png", app.getAppIconUrl());
        assertTrue(app.isAppSwitchEnabled());

        Intent restart = nextStartedActivity(); // the last one started
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        while (nextStartedActivity() != null) ; // the scanner and the start's permission request
        // Starting from the captured SplashScreen intent plays out the restart the app asked for,
        // with the switched app settings.
        MainActivity5 restarted = start(restart);
        assertEquals(Arrays.asList("Start", "Hilfe"), menu(restarted));
    }

    @Test
    public void loginOfThisAppsAdminTurnsAdminModeOnAndOneOfThePreviewAppResetsIt() {
        MainActivity5 activity = start();
        scan(activity, open(activity, "Hilfe").getView(), "login-cymelia");
        // The stored deviceInfo flag and the menu's draft entry are awaited one after the other
        // before admin mode is asserted.
        await(() -> ((DeviceInfo) Paper.book().read("deviceInfo")).isAdminDevice());
        await(() -> menu(activity).contains("Entwurf"));
        assertTrue(app.isAdminMode());

        scan(activity, open(activity, "Hilfe").getView(), "login-preview");
        // peekNextStartedActivity leaves the intent queued, so repeated polling does not consume
        // it.
        await(() -> SplashScreen.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        assertEquals("Preview App wird zurückgesetzt...", ShadowToast.getTextOfLatestToast());
        // The reset removes the stored deviceInfo from Paper's default book.
        assertFalse(Paper.book().contains("deviceInfo"));
    }
}
