/*
 * Exercises the place picker against the local Facebook graph and the phone's location setting,
 * without a camera. Each test signs in before it runs and logs out after. The helpers build the
 * screen with an optional current place, read back the place the finishing screen returns, read
 * the row names on screen, and play the system's reply to the location permission request. The
 * second test covers coming back from location settings and both permission answers.
 */
package io.live4;

import static io.live4.ScreenTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.LocalGraph;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;

import io.live4.facebook.RxPlaces;
import io.live4.stubs.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The place picker as the live stream screen opens it: nearby places, search, pick, deselect, location off. */
@RunWith(RobolectricTestRunner.class)
public class SelectPlaceActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        // The session gets both permissions listed, and the place lookups run through this
        // signed-in graph.
        LocalGraph.signIn(LocalGraph.logIn(Arrays.asList("public_profile", "publish_video")));
    }

    @After
    public void signOut() {
        LoginManager.getInstance().logOut();
    }

    /** As LiveStreamActivity starts it: the current place, if any, as Gson JSON in PLACE. */
    private ActivityController<SelectPlaceActivity> open(RxPlaces.Place current) {
        Intent intent = new Intent(app, SelectPlaceActivity.class);
        // With no current place, no PLACE extra is put, so the screen starts with nothing
        // selected.
        if (current != null) intent.putExtra(SelectPlaceActivity.PLACE, new Gson().toJson(current));
        return Robolectric.buildActivity(SelectPlaceActivity.class, intent).setup();
    }

    /** The place the caller reads from the result, as LiveStreamActivity.onActivityResult does. */
    private static RxPlaces.Place result(Activity activity) {
        // A pick and a back press both end with RESULT_OK. Only the PLACE extra tells them apart,
        // and a missing extra reads as null.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String json = shadowOf(activity).getResultIntent().getStringExtra(SelectPlaceActivity.PLACE);
        return json == null ? null : new Gson().fromJson(json, RxPlaces.Place.class);
    }

    /**
     * Reads only rows laid out as children, not every adapter item, so a scrolled list would show
     * fewer names than the adapter holds.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    /** The phone's answer to the screen's location permission request. */
    private void answer(SelectPlaceActivity activity, boolean grant) {
        // Granting in the shadow first keeps later permission checks in step with the answer. Both
        // permissions get the same result, delivered straight to the fragment that RxPermissions
        // adds under that tag.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (grant) shadowOf(app).grantPermissions(location);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.getFragmentManager().findFragmentByTag("RxPermissions").onRequestPermissionsResult(42, location, new int[] {result, result});
    }

    @Test
    public void listsNearbyPlacesSearchesPicksDeselectsAndShowsLocationOff() throws Exception {
        // Location is on at a fixed point, so the nearby list is the same on every run.
        Phone.setLocation(app, true, 37.7880, -122.4075);
        SelectPlaceActivity activity = open(null).get();
        RecyclerView list = activity.placesRecyclerView;
        // Waits for all nine places and for the spinner to hide, so the list is final before rows
        // are read.
        await("nearby places", () -> list.getAdapter().getItemCount() == 9 && activity.progressBar.getVisibility() == View.GONE);
        assertEquals("Union Square", rows(list).get(0));
        // The first row's description shows its check-in count with the label.
        assertEquals("250000 check-ins", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());

        // A search that finds nothing leaves no row of the last list.
        activity.search.performClick();
        // The query is set without submitting, so the text change alone starts the search.
        activity.search.setQuery("no such place", false);
        await("no places", () -> activity.progressBar.getVisibility() == View.GONE);
        // The nearby rows from before must be gone, leaving no rows at all.
        assertEquals(Arrays.asList(), rows(list));

        activity.search.setQuery("coffee", false);
        await("coffee places", () -> rows(list).equals(Arrays.asList("Blue Bottle Coffee Mint Plaza", "Philz Coffee Front Street"))
                && activity.progressBar.getVisibility() == View.GONE);
        // Tapping a row finishes the screen with that row's place as the result.
        list.getChildAt(0).performClick();
        RxPlaces.Place picked = result(activity);
        assertEquals("110000000000007", picked.id);
        assertEquals("Blue Bottle Coffee Mint Plaza", picked.name);

        // Opened again with the picked place: a tap on it clears it, and back returns no place.
        SelectPlaceActivity again = open(picked).get();
        // The current place shows with an "at" prefix.
        assertEquals("at Blue Bottle Coffee Mint Plaza", again.selectedPlace.getText().toString());
        again.selectedPlace.performClick();
        assertEquals(View.GONE, again.selectedPlace.getVisibility());
        // After the tap clears it, back returns OK with no PLACE extra.
        again.onBackPressed();
        assertNull(result(again));

        Phone.setLocation(app, false, 37.7880, -122.4075);
        ActivityController<SelectPlaceActivity> off = open(null);
        // With location off, the disabled view shows and the list view is hidden.
        assertEquals(View.VISIBLE, off.get().gpsDisabledView.getVisibility());
        assertEquals(View.GONE, off.get().gpsEnabledView.getVisibility());
        off.destroy();
    }

    @Test
    public void locationSettingsReturnRepeatsTheSearchAndThePermissionAnswerStartsOrCloses() throws Exception {
        Phone.setLocation(app, false, 37.7880, -122.4075);
        ActivityController<SelectPlaceActivity> controller = open(null);
        SelectPlaceActivity activity = controller.get();
        // The disabled view sends the user to the system location settings.
        activity.gpsDisabledView.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        Phone.setLocation(app, true, 37.7880, -122.4075);
        // Pause then resume plays the return from settings; on resume the screen checks location
        // again and starts the search.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.gpsEnabledView.getVisibility());
        await("places after location on", () -> !rows(activity.placesRecyclerView).isEmpty());

        // With both permissions denied, the new screen has to ask, and a grant then loads places.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SelectPlaceActivity asked = open(null).get();
        answer(asked, true);
        await("places after the grant", () -> !rows(asked.placesRecyclerView).isEmpty());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SelectPlaceActivity denied = open(null).get();
        // A refusal closes the screen.
        answer(denied, false);
        assertTrue(denied.isFinishing());
    }
}
