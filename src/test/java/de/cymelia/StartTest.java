package de.cymelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.lorvenix.R;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity5;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void splashOpensMainScreenWithTheMenuOfTheBackend() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent[] main = new Intent[1];
        await(() -> (main[0] = nextStartedActivity()) != null);
        assertEquals(MainActivity5.class.getName(), main[0].getComponent().getClassName());
        assertNotNull(main[0].getSerializableExtra("projectSpec"));

        MainActivity5 activity = Robolectric.buildActivity(MainActivity5.class, main[0]).setup().get();
        LinearLayout menu = activity.findViewById(R.id.navigationDrawer).findViewById(R.id.nav_menu_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.menu_title)).getText().toString());
        }
        System.out.println("MENU " + titles + " title " + activity.getTitle());
    }
}
