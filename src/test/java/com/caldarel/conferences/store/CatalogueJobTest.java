/*
 * Tests the catalogue screen against the test backend. It covers listing, text and category
 * filters, advanced search around a picked place, the Near tab with its map, and the extra tabs
 * and lists a logged-in user gets. Screens the store opens for a result are started by hand from
 * the intent the store recorded, clicked, and then given back to the caller with
 * Host.returnResult. seedWith builds data files for Backend.start that extend the seed, and
 * shows() looks for a text anywhere in the window.
 */
package com.caldarel.conferences.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.AdvancedSearchStoreMainActivity_;
import com.caldarel.conferences.CategoriesFilterActivity;
import com.caldarel.conferences.LocationPickerActivity_;
import com.caldarel.conferences.MapActivity;
import com.caldarel.conferences.R;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The catalogue (StoreMainActivity) with its tabs, filters, advanced search and map, and the user's own lists. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobTest {

    static final String SUMMIT = "Sample Events Summit";

    public static boolean shows(Activity a, String text) {
        return Host.shownText(a.getWindow().getDecorView(), text) != null;
    }

    /**
     * Returns the pager's page titles in order; String.valueOf turns a missing title into "null".
     */
    static List<String> tabs(Activity a) {
        PagerAdapter pages = ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++)
            out.add(String.valueOf(pages.getPageTitle(i)));
        return out;
    }

    /** The seed with the arrays of the given JSON object added to its own: a data file for Backend.start. */
    public static Path seedWith(String extra) throws IOException {
        // This reads the seed from a fixed path relative to the working directory.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // The extra is written as lenient JSON (unquoted keys, single quotes), which
        // JsonParser.parseString accepts.
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(extra).getAsJsonObject().entrySet()) {
            // An existing array is extended and a missing key gets a new one. For example, extra
            // purchases are appended after the seed's own purchases.
            JsonArray into = seed.has(e.getKey()) ? seed.getAsJsonArray(e.getKey()) : new JsonArray();
            // Every value in the extra object must be an array, or getAsJsonArray throws.
            into.addAll(e.getValue().getAsJsonArray());
            seed.add(e.getKey(), into);
        }
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void catalogueListsFiltersAndOpensTheEventsOfTheServer() {
        Backend.start();
        StoreMainActivity store = Host.start(StoreMainActivity.class, null);
        assertTrue(Host.settleUntil(20000, () -> shows(store, SUMMIT)));
        assertEquals(List.of("Near", "Future", "Past"), tabs(store));
        EditText search = store.findViewById(R.id.searchACET);
        search.setText("cloud");
        // The pause lets the text filter apply before the list is checked.
        Host.settle(500);
        assertTrue(shows(store, SUMMIT));
        search.setText("gardening");
        Host.settle(500);
        assertFalse(shows(store, SUMMIT));

        for (String category : new String[]{"Arts", "Technology"}) {
            store.findViewById(R.id.categoriesButton).performClick();
            Intent pick = shadowOf(store).getNextStartedActivityForResult().intent;
            Activity categories = Host.start(CategoriesFilterActivity.class, pick);
            ((View) Host.shownText(categories.getWindow().getDecorView(), category).getParent()).performClick();
            assertTrue(categories.isFinishing());
            Host.returnResult(categories, store, pick);
            Host.settle(500);
            // Picking a category writes "category:" followed by its name into the search box.
            assertEquals("category:" + category, search.getText().toString());
            // The summit is listed under Technology only.
            assertEquals(category.equals("Technology"), shows(store, SUMMIT));
        }

        Host.clickRow(Host.shownText(store.getWindow().getDecorView(), SUMMIT));
        Intent page = Host.nextStarted();
        assertEquals(StoreItemActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(321, ((WSMap._Data) page.getSerializableExtra("BUNDLE_ITEM_DETAILS")).id);
    }

    @Test
    public void advancedSearchFindsTheEventsAroundAPlace() throws Exception {
        // a city, whose viewport (as Places gives it) is wide: the app searches half its diagonal around it
        Backend.start(seedWith("{places: [{name: 'Sintra', formatted_address: 'Sintra, Portugal', lat: 38.8029, lng: -9.3817, span: 0.2}]}"));
        StoreMainActivity store = Host.start(StoreMainActivity.class, null);
        Host.settle(1000);
        // one match ends the picker at once; several are listed to choose from. A venue's small viewport searches 0 km.
        for (String place : new String[]{"Sintra", "Lisbon Airport Hotel"}) {
            store.findViewById(R.id.advacedsearch).performClick();
            Intent advIntent = shadowOf(store).getNextStartedActivityForResult().intent;
            Activity adv = Host.start(AdvancedSearchStoreMainActivity_.class, advIntent);
            adv.findViewById(R.id.change_location_button).performClick();
            Intent pickIntent = shadowOf(adv).getNextStartedActivityForResult().intent;
            Activity picker = Host.start(LocationPickerActivity_.class, pickIntent);
            ((EditText) picker.findViewById(R.id.location_text)).setText(place.split(" ")[0]);
            picker.findViewById(R.id.check_location).performClick();
            ListView places = picker.findViewById(R.id.places_listview);
            // Either the picker has already finished on a single match, or the wanted place has
            // appeared in its list.
            assertTrue(Host.settleUntil(10000, () -> picker.isFinishing() || Host.shownText(places, place) != null));
            if (!picker.isFinishing())
                Host.clickRow(Host.shownText(places, place));
            assertTrue(picker.isFinishing());
            Host.returnResult(picker, adv, pickIntent);
            assertTrue(shows(adv, place));
            adv.findViewById(R.id.okButton).performClick();
            Host.returnResult(adv, store, advIntent);
            // This wait is not asserted: it only gives the results time to arrive before the tab
            // check.
            Host.settleUntil(10000, () -> shows(store, SUMMIT) || shows(store, "Nothing to see here"));
            assertEquals(List.of("Results"), tabs(store));
            // Only the Sintra search finds the summit, since the venue searches 0 km.
            assertEquals(place.equals("Sintra"), shows(store, SUMMIT));
        }
    }

    @Test
    public void nearTabAndMapShowTheEventsAroundTheUser() {
        Backend.start();
        StoreMainActivity store = Host.start(StoreMainActivity.class, null);
        Host.settle(1000);
        // Before any location arrives, the Near tab shows its empty text.
        assertTrue(shows(store, "No events near you"));
        Location lisbon = new Location("gps");
        lisbon.setLatitude(38.72);
        lisbon.setLongitude(-9.14);
        View header = Host.shownText(store.getWindow().getDecorView(), "Radius: 200 km");
        View list = header;
        // Climbs from the radius header up to the ListView that holds it.
        while (!(list instanceof ListView))
            list = (View) list.getParent();
        ListView near = (ListView) list;
        store.onLocationChanged(lisbon);
        // Position 0 is the header, so a count above 1 means at least one event has arrived.
        assertTrue(Host.settleUntil(10000, () -> near.getCount() > 1));
        assertEquals(SUMMIT, ((WSMap._Data) near.getItemAtPosition(1)).title);
        assertTrue(Host.settleUntil(5000, () -> !shows(store, "No events near you")));

        // Clicking the header opens the map of all conferences.
        Host.clickRow(header);
        Intent mapIntent = Host.nextStarted();
        assertEquals(MapActivity.ACTION_SHOW_ALL_CONFERENCES, mapIntent.getAction());
        FragmentActivity map = Host.start(MapActivity.class, mapIntent);
        Host.settle(3000);
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        Host.settle(200);
        // The markers are read by reflection from the map's "markers" field.
        List<Marker> markers = ReflectionHelpers.getField(google[0], "markers");
        assertEquals(1, markers.size());
        // The marker must sit at the summit's latitude, within 1e-6.
        assertEquals(38.7369, markers.get(0).getPosition().latitude, 1e-6);
        assertTrue(markers.get(0).getSnippet().startsWith("Two days of talks"));
    }

    @Test
    public void loggedInUserSeesInstalledAndManagedEvents() throws Exception {
        // The extra purchase gives user 1001 event 321, so logged in as ana it appears under
        // Installed.
        Backend.start(seedWith("{purchases: [{id: 900, mapID: 321, userID: 1001}]}"));
        Host.login("ana", "ana-pass-1");
        StoreMainActivity store = Host.start(StoreMainActivity.class, null);
        Host.settle(3000);
        // Logging in adds the Installed tab after Near.
        assertEquals(List.of("Near", "Installed", "Future", "Past"), tabs(store));
        assertTrue(shows(store, "Installed"));
        Activity mine = Host.start(MyMapsActivity.class, null);
        assertTrue(Host.settleUntil(10000, () -> shows(mine, SUMMIT)));
        Activity managed = Host.start(ManagedMapsActivity.class, null);
        assertTrue(Host.settleUntil(10000, () -> shows(managed, SUMMIT)));
        // Managed events carry a line starting "Active for".
        assertTrue(Host.shownTexts(managed).stream().anyMatch(t -> t.startsWith("Active for")));
    }
}
