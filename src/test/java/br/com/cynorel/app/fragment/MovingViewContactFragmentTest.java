/*
 * Robolectric tests for the contact form that a listing screen shows in its pager. Each test fills
 * the form and presses send, then checks the result through the latest toast or dialog, the stored
 * contact preferences, or the agent's contact list read back from the server through MovingRest.
 * openContactTab builds and sets up the activity, waits for the pager adapter, moves to the
 * contact page and waits for its view; contactView finds that view among the activity's fragments.
 * Every test runs after setUp, and the assertions depend on the server's data for listing 202 and
 * its agent account.
 */
package br.com.cynorel.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.ForRentViewActivity;
import br.com.cynorel.content.model.Company;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.preferences.ContactPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact the advertiser of a listing. */
@RunWith(RobolectricTestRunner.class)
public class MovingViewContactFragmentTest {

	@Before
	public void setUp() {
		// Runs before every test, so instances obtained through getInstance, such as
		// ContactPreferences, do not carry state between tests; the null-name check in the second
		// test relies on that.
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
	}

	@Test
	public void contactFormReachesTheListingsAgent() throws Exception {
		// The nanoTime suffix makes the name unique, so the later contains check on the agent's
		// list can only match the contact sent by this run.
		String name = "Cliente " + System.nanoTime();
		ContactPreferences prefs = ContactPreferences.getInstance(RuntimeEnvironment.getApplication());
		// The preferences are written, and committed synchronously, before the activity opens; the
		// next assertions show the form is prefilled from them.
		prefs.getEditor().putString("name", name).putString("phone", "(81) 90000-0000")
				.putString("email", "cliente@exemplo.com.br").commit();

		// rent 202 is advertised by Diego (Casa Forte Aluguéis)
		ForRentViewActivity activity = openContactTab(202);
		// Not null here, because openContactTab only returns once contactView finds the fragment's
		// view.
		View view = contactView(activity);
		assertEquals(name, ((EditText) view.findViewById(R.id.nameEdit)).getText().toString());
		assertEquals("(81) 90000-0000", ((EditText) view.findViewById(R.id.phoneEdit)).getText().toString());
		((EditText) view.findViewById(R.id.messageEdit)).setText("Posso visitar no sábado?");
		view.findViewById(R.id.sendButton).performClick();
		// Sending completes outside the click, so the toast is read only once one exists.
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.Contact_sent), ShadowToast.getTextOfLatestToast());

		MovingRest rest = MovingRest.getInstance(activity);
		// Signing in as the listing's agent lets the test confirm the contact reached that agent's
		// list on the server.
		String token = rest.agentAuthenticate("diego@casaforte.example", "senha123");
		String contacts = read(rest.agentListContact(token, null, null));
		// The raw response is the assertion message, so a failure shows it. The match is on the
		// JSON text, so "\"entityId\":202" must appear with no space after the colon.
		assertTrue(contacts, contacts.contains(name) && contacts.contains("\"entityId\":202"));

		// the telephone dialog shows the advertiser's number and calls it
		view.findViewById(R.id.phoneButton).performClick();
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("(81) 3268-4000", ((TextView) dialog.findViewById(R.id.phoneText)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the positive button's work, so its call intent is recorded
		// before it is read.
		ShadowLooper.idleMainLooper();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The displayed number "(81) 3268-4000" becomes "tel:8132684000": the parentheses, space
		// and hyphen are dropped and only the digits remain.
		assertEquals("tel:8132684000", call.getDataString());
		view.findViewById(R.id.agentButton).performClick();
		// getNextStartedActivity removes each intent it returns, so this returns the agent
		// button's intent and not the call intent checked above.
		assertEquals("http://casaforte.example/contato", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void emptyPhoneIsRefusedAndNothingIsStored() {
		ForRentViewActivity activity = openContactTab(202);
		View view = contactView(activity);
		((EditText) view.findViewById(R.id.nameEdit)).setText("Sem Telefone");
		((EditText) view.findViewById(R.id.phoneEdit)).setText("  ");
		((EditText) view.findViewById(R.id.emailEdit)).setText("sem@exemplo.com.br");
		// Whitespace-only input counts as an empty phone. The refusal is synchronous, so the toast
		// is read with no wait.
		view.findViewById(R.id.sendButton).performClick();
		assertEquals("Preencha o campo Telefone.", ShadowToast.getTextOfLatestToast());
		// No dialog means no progress dialog was opened and no request started.
		assertNull(ShadowDialog.getLatestDialog());
		// Nothing was stored, because the refused send returns before the preferences are written.
		assertNull(ContactPreferences.getInstance(activity).getName());
	}

	@Test
	public void serverErrorIsShownInADialog() {
		// a listing the server does not know
		Bundle args = new Bundle();
		// The fragment is built directly from its arguments rather than through the listing
		// screen, so it can be given the unknown id 999.
		args.putInt(MovingViewContactFragment.ARG_ENTITY, 3);
		args.putLong(MovingViewContactFragment.ARG_ENTITY_ID, 999);
		Company company = new Company();
		company.name = "Casa Forte Aluguéis";
		company.logoUrl = "http://api.homes.example:8080/img/company/4/logo.png";
		args.putSerializable(MovingViewContactFragment.ARG_COMPANY, company);
		MovingViewContactFragment fragment = new MovingViewContactFragment();
		fragment.setArguments(args);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment synchronously, so getView on the next line already has a
		// view.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		View view = fragment.getView();
		((EditText) view.findViewById(R.id.nameEdit)).setText("Alguém");
		((EditText) view.findViewById(R.id.phoneEdit)).setText("81 3333-3333");
		((EditText) view.findViewById(R.id.emailEdit)).setText("alguem@exemplo.com.br");
		view.findViewById(R.id.sendButton).performClick();
		// The error appears as a fragment tagged "dialog" in the child fragment manager, once the
		// failed response arrives.
		TestSupport.waitUntil(() -> fragment.getChildFragmentManager().findFragmentByTag("dialog") != null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(activity.getString(R.string.error_page_not_found),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// No toast confirms the success path did not run after the error.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingWhileTheMessageIsSentEndsTheSendingAndItsDialog() {
		// The controller is kept so that the test can drive the activity's lifecycle while the
		// send is still under way.
		ActivityController<ForRentViewActivity> controller = Robolectric.buildActivity(ForRentViewActivity.class,
				AppUtils.buildIntent(RuntimeEnvironment.getApplication(), 3, 202));
		View view = contactView(openContactTab(controller));
		((EditText) view.findViewById(R.id.nameEdit)).setText("Cliente");
		((EditText) view.findViewById(R.id.phoneEdit)).setText("(81) 90000-0000");
		((EditText) view.findViewById(R.id.emailEdit)).setText("cliente@exemplo.com.br");
		view.findViewById(R.id.sendButton).performClick();
		// This is the progress dialog opened by the click, captured before the activity is torn
		// down.
		Dialog progress = ShadowDialog.getLatestDialog();
		controller.pause().stop().destroy();
		// Pending serial tasks and then main-looper messages are run after destroy, so the send's
		// completion runs after the activity is gone; the progress dialog must still end up
		// dismissed.
		TestSupport.flushSerialAsyncTasks();
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
	}

	static ForRentViewActivity openContactTab(long id) {
		return openContactTab(Robolectric.buildActivity(ForRentViewActivity.class,
				AppUtils.buildIntent(RuntimeEnvironment.getApplication(), 3, id)));
	}

	static ForRentViewActivity openContactTab(ActivityController<ForRentViewActivity> controller) {
		// setup runs create, start and resume. The adapter is set later, so setCurrentItem would
		// have no pages to move to before the wait.
		final ForRentViewActivity activity = controller.setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		TestSupport.waitUntil(() -> pager.getAdapter() != null);
		// Index 2 is the contact page; the wait that follows only succeeds once that page's
		// fragment has a view.
		pager.setCurrentItem(2);
		TestSupport.waitUntil(() -> contactView(activity) != null);
		return activity;
	}

	static View contactView(ForRentViewActivity activity) {
		// The pager's fragments are searched by type. The method returns the first contact
		// fragment with a view, and null while none has been created yet.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment instanceof MovingViewContactFragment && fragment.getView() != null)
				return fragment.getView();
		return null;
	}

	static String read(InputStream in) {
		// The "\\A" delimiter makes the whole stream a single token. An empty stream has no token,
		// so the method returns "". The stream is not closed here.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
}
