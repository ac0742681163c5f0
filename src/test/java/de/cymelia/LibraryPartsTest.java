/*
 * Tests library-level parts directly, without the menu: GeoJSON styling, the DialogHelper dialogs,
 * the image slider's adapter and the GraphQL client. Each test builds its part, drives it as a
 * user or server would, and collects what the callbacks report. Asynchronous results are gathered
 * in thread-safe lists or maps and awaited before asserting. The GraphQL tests use login tokens
 * such as login-cymelia against the backend, and stop the backend once to cause network failures.
 */
package de.cymelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.apollographql.apollo3.api.Error;
import com.google.maps.android.data.geojson.GeoJsonFeature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import de.lorvenix.gba.activities.ListDetailActivity;
import de.lorvenix.gba.component.imageupload.ImageItem;
import de.lorvenix.gba.component.imageupload.ImagePagerAdapter;
import de.lorvenix.gba.component.map.GeoJSONUtil;
import de.tellavio.DialogHelper;
import de.tellavio.api.TellavioGraphQLAPI;
import de.tellavio.api.graphql.CreateTemporaryUserMutation;
import de.tellavio.api.graphql.GetProjectSpecificationQuery;
import de.tellavio.api.graphql.WhoamiQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.util.Arrays.asList;

public class LibraryPartsTest extends AppTest {

    @Test
    public void geoJsonFeaturesAreStyledFromTheirProperties() throws Exception {
        // no map: Play services are missing here, so known marker symbols (BitmapDescriptorFactory) cannot be made
        Map<String, GeoJsonFeature> f = new HashMap<>();
        // createLayer accepts the lenient JSON, with unquoted keys and single quotes, and returns
        // features styled from their properties; each feature is keyed by its id property.
        new GeoJSONUtil(null).createLayer("{type:'FeatureCollection',features:["
                + "{type:'Feature',properties:{id:'l',stroke:'#ff0000','stroke-width':3},geometry:{type:'LineString',coordinates:[[13.4,52.5],[13.5,52.6]]}},"
                + "{type:'Feature',properties:{id:'p',stroke:'#00ff00','stroke-width':2,fill:'#0000ff','fill-opacity':0.5},geometry:{type:'Polygon',coordinates:[[[13.4,52.5],[13.5,52.6],[13.6,52.5],[13.4,52.5]]]}},"
                + "{type:'Feature',properties:{id:'w'},geometry:{type:'LineString',coordinates:[[13.4,52.5],[13.5,52.6]]}},"
                + "{type:'Feature',properties:{id:'m','marker-symbol':'stern','marker-text':'Praxis'},geometry:{type:'Point',coordinates:[13.4,52.5]}}]}")
                .getFeatures().forEach(x -> f.put(x.getProperty("id"), x));
        // The hex stroke #ff0000 becomes Color.RED, and stroke-width 3 becomes the line width.
        assertEquals(Color.RED, f.get("l").getLineStringStyle().getColor());
        assertEquals(3f, f.get("l").getLineStringStyle().getWidth(), 0);
        assertEquals(10f, f.get("w").getLineStringStyle().getWidth(), 0); // no stroke-width: the map's default
        assertEquals(Color.GREEN, f.get("p").getPolygonStyle().getStrokeColor());
        assertEquals(2f, f.get("p").getPolygonStyle().getStrokeWidth(), 0);
        // fill-opacity 0.5 gives an alpha of 0.5 × 255 = 127.5, kept as 127, over the fill colour
        // #0000ff.
        assertEquals(Color.argb(127, 0, 0, 255), f.get("p").getPolygonStyle().getFillColor());
        // marker-text becomes the point's title.
        assertEquals("Praxis", f.get("m").getPointStyle().getTitle());
    }

    @Test
    public void dialogsCallTheirCallbacks() {
        // A fully set-up activity gives the dialogs a window to attach to.
        Activity a = Robolectric.buildActivity(ListDetailActivity.class).setup().get();
        List<String> calls = new ArrayList<>();
        DialogHelper h = new DialogHelper();
        h.showYesNoDialog(a, "Frage", null, "Text", "Ja", "Nein", d -> calls.add("ja"), d -> calls.add("nein"));
        // Clicks No on the yes/no dialog, so only the no callback runs.
        click(WhichButton.NEGATIVE);
        h.showSingleChoiceDialogClassic(a, "Wahl", null, null, asList("A", "B"), (d, i, t) -> calls.add(i + t));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Three choices with index 1 (B) preselected.
        h.showMultiChoiceDialog(a, "Mehr", null, null, asList("A", "B", "C"), asList(1), "OK", (d, idx, items) -> calls.add(items.toString()));
        click(WhichButton.NEUTRAL); // Alle
        // After Alle has also selected A and C, the reported list is [B, A, C]: the preselected
        // item first, then the others in order.
        click(WhichButton.POSITIVE);
        // The positive click also closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A custom-view dialog works with no view given and still calls its OK callback.
        h.showCustomViewDialog(a, "Ohne Ansicht", null, null, null, "OK", "Abbrechen", d -> calls.add("ok"), d -> calls.add("abbrechen"));
        click(WhichButton.POSITIVE);
        h.showPinDialog(a, "PIN", null, null, (d, t) -> calls.add("PIN " + t));
        // Text typed into the input field is passed on when confirmed, recorded as PIN 1234.
        DialogInputExtKt.getInputField((MaterialDialog) ShadowDialog.getLatestDialog()).setText("1234");
        click(WhichButton.POSITIVE);
        // Each dialog called exactly one callback, in the order the dialogs were shown.
        assertEquals(asList("nein", "1B", "[B, A, C]", "ok", "PIN 1234"), calls);
    }

    /**
     * Clicks a button of the most recent MaterialDialog, then idles the main looper so that work
     * posted by the click has run before the next step.
     */
    static void click(WhichButton which) {
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageSliderBindsUriFileOrPlaceholder() throws Exception {
        Activity a = Robolectric.buildActivity(ListDetailActivity.class).setup().get();
        // Two PNGs of different sizes and colours, so each bound image shows which source it came
        // from.
        File red = png(10, Color.RED), blue = png(20, Color.BLUE);
        RecyclerView slider = new RecyclerView(a);
        // Three columns lay out all three items at once, so children 0 to 2 exist together.
        slider.setLayoutManager(new GridLayoutManager(a, 3));
        // Items: a URI with a file, a file alone, and neither. The first binds the URI's red image
        // rather than the blue file, the second the blue file, and the third a placeholder.
        slider.setAdapter(new ImagePagerAdapter(asList(new ImageItem(Uri.fromFile(red), blue), new ImageItem(null, blue), new ImageItem(null, null))));
        a.setContentView(slider);
        int[] colors = new int[3];
        // Images load asynchronously; the check returns false until every child holds a bitmap,
        // keeping each top-left pixel.
        await(() -> {
            for (int i = 0; i < 3; i++) {
                ImageView image = (ImageView) slider.getChildAt(i);
                if (image == null || !(image.getDrawable() instanceof BitmapDrawable)) return false;
                colors[i] = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
            }
            return true;
        });
        assertEquals(Color.RED, colors[0]);
        assertEquals(Color.BLUE, colors[1]);
        assertEquals(0xffbdbdbd, colors[2]); // placeholder3
    }

    File png(int size, int color) throws Exception {
        // Named by size, so the 10 and 20 pixel images are separate files in the cache directory.
        File f = new File(app.getCacheDir(), size + ".png");
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Fills every pixel, so pixel (0,0) of the decoded image carries the colour.
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the colour survives the round trip whatever the quality
            // argument.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void graphQlReportsDataErrorsAndFailures() {
        TellavioGraphQLAPI api = new TellavioGraphQLAPI(app);
        // Listeners may report on other threads, so a copy-on-write list is used while the test
        // thread polls its size.
        List<Object> got = new CopyOnWriteArrayList<>();
        TellavioGraphQLAPI.QueryApolloResponseListener<GetProjectSpecificationQuery.Data> query = new TellavioGraphQLAPI.QueryApolloResponseListener<>() {
            public void onSuccess(GetProjectSpecificationQuery.Data data) { got.add(data.getGetProjectSpecification().getPortalAppName()); }
            public void onFailure(List<Error> errors) { got.add(errors.get(0).getMessage()); }
        };
        TellavioGraphQLAPI.MutationApolloResponseListener<CreateTemporaryUserMutation.Data> mutation = new TellavioGraphQLAPI.MutationApolloResponseListener<>() {
            public void onSuccess(CreateTemporaryUserMutation.Data data) { got.add(data.getSecurity_create_temporary_technical_user().getCurrentAppId()); }
            public void onFailure(List<Error> errors) { got.add(errors.get(0).getMessage()); }
        };
        // Each call is awaited before the next one starts, so the list order matches the call
        // order.
        api.executeQuery("login-cymelia", new GetProjectSpecificationQuery(), query);
        await(() -> got.size() == 1);
        // An unknown token comes back as a GraphQL error, passed to onFailure with the server's
        // message.
        api.executeQuery("falsch", new GetProjectSpecificationQuery(), query);
        await(() -> got.size() == 2);
        api.executeMutation("login-cymelia", new CreateTemporaryUserMutation(), mutation);
        await(() -> got.size() == 3);
        // With the backend stopped, the query and the mutation both fail at the network level, and
        // onFailure gets the same message for each.
        backend.stop();
        try {
            api.executeQuery("login-cymelia", new GetProjectSpecificationQuery(), query);
            await(() -> got.size() == 4);
            api.executeMutation("login-cymelia", new CreateTemporaryUserMutation(), mutation);
            await(() -> got.size() == 5);
        } finally {
            // Listening again in finally keeps the backend up for later tests even if an await
            // fails.
            backend.listen(BackendServer.DEFAULT_PORT);
        }
        String failed = "Failed to execute GraphQL http network request";
        assertEquals(asList("Zykluskalender", "Nicht angemeldet: ungültiges Login-Token", "cymelia", failed, failed), got);
    }

    @Test
    public void graphQlCallsAtTheSameTimeEachCarryTheirOwnToken() {
        TellavioGraphQLAPI api = new TellavioGraphQLAPI(app);
        Map<String, String> users = new java.util.concurrent.ConcurrentHashMap<>();
        // Both queries start before either is awaited, so they are in flight together.
        for (String token : asList("login-cymelia", "login-demo")) {
            api.executeQuery(token, new WhoamiQuery(), new TellavioGraphQLAPI.QueryApolloResponseListener<>() {
                public void onSuccess(WhoamiQuery.Data data) { users.put(token, data.getWhoami().getUser().getUsername()); }
                public void onFailure(List<Error> errors) { users.put(token, errors.get(0).getMessage()); }
            });
        }
        await(() -> users.size() == 2);
        // Each token's answer names its own admin user, so the tokens were not mixed between the
        // calls.
        assertEquals(Map.of("login-cymelia", "cymelia-admin", "login-demo", "demo-admin"), users);

        // a failure without a message still reaches the listener
        List<String> failures = new CopyOnWriteArrayList<>();
        api.executeQuery("login-demo", new WhoamiQuery(), new TellavioGraphQLAPI.QueryApolloResponseListener<>() {
            // Throwing in onSuccess turns the call into a failure.
            public void onSuccess(WhoamiQuery.Data data) { throw new IllegalStateException(); }
            public void onFailure(List<Error> errors) { failures.add(errors.get(0).getMessage()); }
        });
        await(() -> failures.size() == 1);
        // The exception has no message, so the error message is its class name, as
        // Throwable.toString gives it.
        assertEquals("java.lang.IllegalStateException", failures.get(0));
    }
}
