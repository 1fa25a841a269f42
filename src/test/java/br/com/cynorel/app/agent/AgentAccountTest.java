/*
 * Drives the agent account screens under Robolectric: sign-in reached from the launcher drawer,
 * the connected view saving a phone, a password change refused and then accepted, the answers of
 * activation, and the refusal of sign-in and recovery for an agent not yet activated. Each test
 * starts from TestSupport.resetSingletons and TestSupport.awaitServer. The flows chain screens
 * through start(), which is handed the activity class expected to open next. Results are checked
 * through the AccountManager, the latest toast, the strings that error() returns, and a read of
 * the account back from MovingRest.
 */
package br.com.cynorel.app.agent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;

import java.nio.charset.Charset;

import static br.com.cynorel.app.user.UserAccountTest.error;
import static br.com.cynorel.app.user.UserAccountTest.fragment;
import static br.com.cynorel.app.user.UserAccountTest.start;
import static br.com.cynorel.app.user.UserAccountTest.text;
import static br.com.cynorel.app.user.UserAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agent account. */
@RunWith(RobolectricTestRunner.class)
public class AgentAccountTest {

	/**
	 * The test application; account types, the token type and expected messages are all read from
	 * its resources.
	 */
	private Context context;

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void agentSignsInFromTheDrawerThenViewsSavesAndChangesPassword() throws Exception {
		// The launcher intent opens MovingActivity as from the home screen, and tapping drawer
		// position 11 is what must start AgentViewActivity for start() to pick up.
		MovingActivity moving = Robolectric.buildActivity(MovingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		((ListView) moving.findViewById(R.id.left_drawer)).performItemClick(null, 11, 0);
		ActivityController<AgentViewActivity> view = start(moving, AgentViewActivity.class);
		// No agent account exists yet, so the view shows its disconnected fragment.
		assertTrue(fragment(view.get()) instanceof AgentDisconnectedFragment);

		view.get().findViewById(R.id.loginButton).performClick();
		final AgentAuthActivity auth = start(view.get(), AgentAuthActivity.class).get();
		type(auth, R.id.emailEdit, "diego@casaforte.example");
		type(auth, R.id.passwordEdit, "senha123");
		auth.findViewById(R.id.loginButton).performClick();
		// Sign-in completes asynchronously, so the test polls until the auth screen finishes
		// before it reads the stored account.
		TestSupport.waitUntil(() -> auth.isFinishing());
		AccountManager accountManager = AccountManager.get(context);
		// Index 0 assumes sign-in added an account of the agent type; with none the lookup throws.
		Account account = accountManager.getAccountsByType(context.getString(R.string.account_agent_type))[0];
		assertEquals("diego@casaforte.example", account.name);
		// The stored token is kept so the saved account can be read straight from MovingRest
		// below.
		String token = accountManager.peekAuthToken(account, context.getString(R.string.authtoken_agent_type));

		// Pause and resume make the view look for an account again; the wait needs both the
		// connected fragment and the signed-in email.
		view.pause().resume();
		final AgentViewActivity activity = view.get();
		TestSupport.waitUntil(() -> fragment(activity) instanceof AgentConnectedFragment
				&& "diego@casaforte.example".equals(text(activity, R.id.emailText)));
		// The suffix is nanoTime modulo 10,000,000, so a run is unlikely to find the same phone
		// already saved, e.g. a nanoTime ending in 1234567 gives (81) 91234567.
		String phone = "(81) 9" + (System.nanoTime() % 10000000);
		type(activity, R.id.phoneEdit, phone);
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		TestSupport.waitUntil(() -> context.getString(R.string.Your_account_has_been_updated)
				.equals(ShadowToast.getTextOfLatestToast()));
		// Reading the account back with the token checks the server kept the phone, so the check
		// does not rest on the toast alone.
		String saved = AppUtils.readString(MovingRest.getInstance(context).agentGetAccount(token), Charset.forName("UTF-8"));
		assertTrue(saved, saved.contains(phone));

		activity.findViewById(R.id.changePasswordButton).performClick();
		final AgentChangePasswordActivity change = start(activity, AgentChangePasswordActivity.class).get();
		type(change, R.id.currentEdit, "errada");
		type(change, R.id.newEdit, "senha123");
		type(change, R.id.confirmEdit, "senha123");
		// With new and confirm matching, a wrong current password alone must give the invalid
		// current password message for the change button.
		assertEquals(context.getString(R.string.error_invalid_current_password), error(change, R.id.changeButton));
		type(change, R.id.currentEdit, "senha123");
		change.findViewById(R.id.changeButton).performClick();
		// The toast is read only once the change screen has finished.
		TestSupport.waitUntil(() -> change.isFinishing());
		assertEquals(context.getString(R.string.Your_password_has_been_changed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activationAnswersNotFoundDisabledAndAlreadyActive() {
		// One activity serves all three attempts, since send() just retypes the email; the three
		// emails give, in order, not found, disabled and already activated.
		AgentActivateActivity activate = Robolectric.buildActivity(AgentActivateActivity.class).setup().get();
		assertEquals(context.getString(R.string.error_agent_not_found), send(activate, R.id.sendButton, "ninguem@exemplo.com.br"));
		assertEquals(context.getString(R.string.error_agent_disabled), send(activate, R.id.sendButton, "carla@marazul.example"));
		assertEquals(context.getString(R.string.error_agent_activated), send(activate, R.id.sendButton, "ana@capibaribe.example"));
	}

	@Test
	public void signInAndRecoverRefuseAnAgentNotActivated() {
		AgentAuthActivity auth = Robolectric.buildActivity(AgentAuthActivity.class).setup().get();
		type(auth, R.id.passwordEdit, "senha123");
		// The not-activated agent gets the same message as a bad password, and the empty account
		// list shows nothing was stored.
		assertEquals(context.getString(R.string.error_invalid_username_or_password),
				send(auth, R.id.loginButton, "bruno@recifeantigo.example"));
		assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_agent_type)).length);

		final AgentRecoverPasswordActivity recover = Robolectric.buildActivity(AgentRecoverPasswordActivity.class).setup().get();
		// Recovery, unlike sign-in, names the not-activated state, and an unknown email gets the
		// user not found message.
		assertEquals(context.getString(R.string.error_agent_not_activated),
				send(recover, R.id.recoverButton, "bruno@recifeantigo.example"));
		assertEquals(context.getString(R.string.error_user_not_found), send(recover, R.id.recoverButton, "ninguem@exemplo.com.br"));
		// An activated agent's request finishes the screen and leaves the sent confirmation as the
		// last toast.
		type(recover, R.id.emailEdit, "ana@capibaribe.example");
		recover.findViewById(R.id.recoverButton).performClick();
		TestSupport.waitUntil(() -> recover.isFinishing());
		assertEquals(context.getString(R.string.Your_request_has_been_sent), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Types the email into R.id.emailEdit and returns what error() reports for the given button;
	 * any other field keeps what was typed before.
	 */
	private static String send(Activity activity, int button, String email) {
		type(activity, R.id.emailEdit, email);
		return error(activity, button);
	}
}
