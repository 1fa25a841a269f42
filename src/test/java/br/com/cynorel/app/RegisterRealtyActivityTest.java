/*
 * Robolectric tests of RegisterRealtyActivity's four steps: pick an address the geocoder finds for
 * the device's last GPS position, pick a company near it, get a suggested price for an area, then
 * send the owner's contact. Each step is a fragment placed in R.id.container. step() reads the
 * current fragment after running pending transactions, so view and list always look at the step on
 * screen. The tests cover the full path, the errors shown far from any company or listing, and the
 * found addresses kept across recreation.
 */
package br.com.cynorel.app;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.fragment.RegisterRealtyStep2Fragment;
import br.com.cynorel.app.fragment.RegisterRealtyStep3Fragment;
import br.com.cynorel.app.fragment.RegisterRealtyStep4Fragment;
import br.com.cynorel.content.preferences.RegisterRealtyPreferences;
import br.com.cynorel.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Register one's own property in four steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegisterRealtyActivityTest.DeviceGeocoder.class)
public class RegisterRealtyActivityTest {

	/** The device's geocoder (ShadowGeocoder keeps results per instance; AddressLoader makes its own). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so every Geocoder instance returns the same list; deviceAt sets it before a
		 * search.
		 */
		static List<Address> addresses;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	private RegisterRealtyActivity register;

	@Before
	public void setUp() throws Exception {
		TestSupport.awaitServer();
		TestSupport.resetSingletons();
	}

	/** The phone is at this position, and its geocoder names it a street of Boa Viagem. */
	private static void deviceAt(double latitude, double longitude) {
		Context context = RuntimeEnvironment.getApplication();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Sets the last known GPS fix that the step 1 search starts from.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Address address = new Address(new java.util.Locale("pt", "BR"));
		address.setAddressLine(0, "Avenida Boa Viagem, 1000");
		address.setAddressLine(1, "Boa Viagem, Recife - PE");
		address.setLocality("Recife");
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		// One address, at the same coordinates as the location.
		DeviceGeocoder.addresses = Collections.singletonList(address);
	}

	private Fragment step() {
		// Pending transactions run first, so a step just committed is found instead of the one it
		// replaces.
		register.getSupportFragmentManager().executePendingTransactions();
		return register.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private TextView view(int id) {
		return (TextView) step().getView().findViewById(id);
	}

	private ListView list() {
		return ((ListFragment) step()).getListView();
	}

	/** Step 1: the phone's position found by the geocoder and picked. */
	private void pickAddress() {
		view(R.id.searchButton).performClick();
		// The address search is asynchronous, so the test polls until the list has results.
		TestSupport.waitUntil(() -> list().getCount() > 0);
		list().performItemClick(null, 0, 0);
		// Picking an address moves on to step 2.
		TestSupport.waitUntil(() -> step() instanceof RegisterRealtyStep2Fragment);
	}

	/** Step 4: the owner's contact, sent. */
	private void send(String phone) {
		TestSupport.waitUntil(() -> step() instanceof RegisterRealtyStep4Fragment);
		view(R.id.nameEdit).setText("Paulo Souza");
		view(R.id.phoneEdit).setText(phone);
		view(R.id.emailEdit).setText("paulo@exemplo.com.br");
		view(R.id.sendButton).performClick();
	}

	private static String toast() {
		// String.valueOf gives "null" when no toast was shown, so comparisons do not throw.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerRunsItsFourStepsAndIsSent() {
		deviceAt(-8.1190, -34.9010);
		// Drawer item 5 starts the register screen; the intent started from the main activity is
		// used to build it.
		MovingActivity main = MovingActivityTest.launch();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 0);
		register = Robolectric.buildActivity(RegisterRealtyActivity.class,
				FavoritesActivityTest.started(main, RegisterRealtyActivity.class)).setup().get();
		pickAddress();

		// step 2: a company around it
		TestSupport.waitUntil(() -> list().getCount() > 0);
		// The first company's text is kept to compare with the analytics event at the end.
		String company = ((TextView) list().getChildAt(0)).getText().toString();
		// The click passes the row view and its id, as a real tap would.
		list().performItemClick(list().getChildAt(0), 0, list().getItemIdAtPosition(0));
		view(R.id.nextButton).performClick();

		// step 3: the suggested price; back from step 4 keeps it
		TestSupport.waitUntil(() -> step() instanceof RegisterRealtyStep3Fragment);
		view(R.id.areaEdit).setText("90");
		view(R.id.suggestButton).performClick();
		// The suggested price arrives asynchronously in priceEdit.
		TestSupport.waitUntil(() -> view(R.id.priceEdit).length() > 0);
		String price = view(R.id.priceEdit).getText().toString();
		view(R.id.nextButton).performClick();
		TestSupport.waitUntil(() -> step() instanceof RegisterRealtyStep4Fragment);
		// Back from step 4 returns to step 3, whose price must still be the suggested one.
		register.onBackPressed();
		TestSupport.waitUntil(() -> step() instanceof RegisterRealtyStep3Fragment);
		assertEquals(price, view(R.id.priceEdit).getText().toString());
		view(R.id.nextButton).performClick();

		send("(81) 99999-0000");
		// Sending finishes the activity and shows the sent toast.
		TestSupport.waitUntil(register::isFinishing);
		assertEquals(register.getString(R.string.Your_request_has_been_sent), toast());
		// The last analytics hit sent carries the chosen company as its event action.
		List<Map<String, String>> hits = ((MovingApplication) register.getApplication()).getTracker().getSentHits();
		assertEquals(company, hits.get(hits.size() - 1).get("&ea"));
	}

	@Test
	public void registerStopsWithoutCompanyOrWithAnEmptyFieldAndTellsOfNoSuggestion() {
		deviceAt(-23.5505, -46.6333); // far from every company and listing
		register = Robolectric.buildActivity(RegisterRealtyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterRealtyActivity.class)).setup().get();
		pickAddress();
		TestSupport.waitUntil(() -> view(R.id.errorText).getVisibility() == View.VISIBLE);
		assertEquals(register.getString(R.string.No_company_found_for_register), view(R.id.errorText).getText().toString());
		// Without a company, next stays on step 2 and shows a toast.
		view(R.id.nextButton).performClick();
		assertEquals(register.getString(R.string.error_no_company_selected), toast());

		// nextStep is called directly to get past step 2, which has no company.
		register.nextStep();
		TestSupport.waitUntil(() -> step() instanceof RegisterRealtyStep3Fragment);
		view(R.id.areaEdit).setText("90");
		view(R.id.suggestButton).performClick();
		TestSupport.waitUntil(() -> view(R.id.errorText).getVisibility() == View.VISIBLE);
		assertEquals(register.getString(R.string.No_suggested_value_found), view(R.id.errorText).getText().toString());

		view(R.id.nextButton).performClick();
		// A phone of one space counts as empty, so the toast names the phone field and the
		// activity stays open.
		send(" ");
		assertEquals(register.getString(R.string.validate_not_empty, register.getString(R.string.Phone)), toast());
		assertFalse(register.isFinishing());
	}

	@Test
	public void addressesFoundStayListedWhenTheScreenTurns() {
		deviceAt(-8.1190, -34.9010);
		ActivityController<RegisterRealtyActivity> controller = Robolectric.buildActivity(RegisterRealtyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterRealtyActivity.class)).setup();
		register = controller.get();
		view(R.id.searchButton).performClick();
		TestSupport.waitUntil(() -> list().getCount() > 0);
		final int found = list().getCount();

		// Recreation builds a new activity instance, and its list must refill to the same count
		// without another search click.
		register = controller.recreate().get();
		TestSupport.waitUntil(() -> list().getCount() == found);
	}
}
