/*
 * Checks how the app reaches its main screen in four ways: built directly from spec and device
 * info extras, through the splash screen against the running backend, with a componentId to open,
 * and with the backend stopped. The backend-down test restarts the backend on its default port in
 * finally, so the following tests find it listening again.
 */
package de.cymelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.settings.SinglePageHelpFragment;
import de.lorvenix.gba.navigation.MainActivity5;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void mainScreenShowsTheComponentsOfSpecAndDeviceInfo() {
        String components = "[{name:'Neuigkeiten',ref:'n',type:'TextImage',title:'Neuigkeiten',state:'PUBLIC'},"
                + "{name:'Hilfe',ref:'h',type:'Help',title:'Hilfe',state:'PUBLIC'}]";
        // The same component list goes into both the spec and the device info, and the menu lists
        // them in that order.
        DeviceInfo deviceInfo = new Gson().fromJson("{deviceId:'d',components:" + components + "}", DeviceInfo.class);
        Intent intent = new Intent(app, MainActivity5.class)
                .putExtra("projectSpec", new Gson().fromJson("{name:'cymelia',appColor:{r:1,g:2,b:3},components:" + components + "}", ProjectSpecification.class))
                .putExtra("deviceConfig", deviceInfo);
        MainActivity5 activity = Robolectric.buildActivity(MainActivity5.class, intent).setup().get();
        assertEquals(Arrays.asList("Neuigkeiten", "Hilfe"), menu(activity));
    }

    @Test
    public void splashRegistersTheDeviceAndOpensTheMenuOfTheBackend() {
        MainActivity5 activity = start();
        assertEquals(Arrays.asList("Kalender", "Portal", "Dokumente", "Hilfe", "Neuigkeiten"), menu(activity));
        // The first menu entry, Kalender, is opened and titles the screen.
        assertEquals("Kalender", activity.getTitle());
        assertTrue(activity.getFragmentManager().findFragmentById(de.lorvenix.R.id.content_frame) instanceof Zykluskalender);
        // The splash registered the device: the backend stores the app's secret under its device
        // id and knows the JWT the app holds.
        assertEquals(app.getSecret(), backend.device(app.getTellavioDeviceId()).secret);
        assertTrue(backend.tokens().containsKey(app.getJwtToken().getToken()));
    }

    @Test
    public void componentIdOfTheStartIsOpened() {
        // The componentId given to SplashScreen reaches the main screen as selectedComponentId and
        // opens Hilfe as a single-page help fragment.
        MainActivity5 activity = start(new Intent(app, SplashScreen.class).putExtra("componentId", "Hilfe"));
        assertEquals("Hilfe", activity.getIntent().getStringExtra("selectedComponentId"));
        assertTrue(activity.getFragmentManager().findFragmentById(de.lorvenix.R.id.content_frame) instanceof SinglePageHelpFragment);
    }

    @Test
    public void withoutBackendTheKeptDataOrAMessageIsShown() {
        backend.stop();
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            // With no backend, the splash replaces its content with a TextView message.
            await(() -> shadowOf(splash).getContentView() instanceof TextView);
            assertTrue(((TextView) shadowOf(splash).getContentView()).getText().toString().startsWith("Keine Verbindung"));

            Paper.book("global").write("ProjectSpecification", new Gson().fromJson("{name:'cymelia',appColor:{},components:[{name:'Hilfe',type:'Help'}]}", ProjectSpecification.class));
            Paper.book().write("deviceInfo", new Gson().fromJson("{components:[{name:'Hilfe',type:'Help',state:'PUBLIC'}]}", DeviceInfo.class));
            // Once a spec and device info are kept in Paper, splash() resolves to MainActivity5
            // even though the backend is stopped.
            assertEquals(MainActivity5.class.getName(), splash().getComponent().getClassName());
        } finally {
            backend.listen(BackendServer.DEFAULT_PORT);
        }
    }
}
