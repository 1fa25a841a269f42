/*
 * Robolectric tests of the user account screens: creating an account, showing and saving it,
 * signing in by e-mail or with device accounts of two external types, rejections, password
 * recovery, a new sign-in after an expired token, a sign-in cut short by recreation, and a create
 * form prefilled from the device profile. Screens are chained by taking each activity's next
 * started intent in start(), which checks the target class and builds that activity from the
 * intent. Error text is read through error() and alertMessage() from the latest AlertDialog,
 * skipping progress dialogs. The tests share the AccountManager set up in setUp and rely on server
 * accounts with known passwords.
 */
package br.com.cynorel.app.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user account (create, view and save, sign in by e-mail, Facebook and Google+). */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

	/**
	 * Set in setUp before each test, together with accountManager.
	 */
	private Context context;
	private AccountManager accountManager;

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
		context = RuntimeEnvironment.getApplication();
		accountManager = AccountManager.get(context);
	}

	@Test
	public void createdAccountIsShownConnectedAndSaved() throws Exception {
		MovingActivity moving = Robolectric.buildActivity(MovingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		((ListView) moving.findViewById(R.id.left_drawer)).performItemClick(null, 7, 0);
		ActivityController<UserViewActivity> view = start(moving, UserViewActivity.class);
		// With no account on the device, the view shows the disconnected fragment.
		assertTrue(fragment(view.get()) instanceof UserDisconnectedFragment);

		view.get().findViewById(R.id.createButton).performClick();
		final UserCreateActivity create = start(view.get(), UserCreateActivity.class).get();
		// A unique address keeps the server from refusing the new account as already in use on a
		// later run.
		String email = "conta" + System.nanoTime() + "@exemplo.com.br";
		type(create, R.id.emailEdit, email);
		type(create, R.id.nameEdit, "Carlos Mendes");
		type(create, R.id.passwordEdit, "segredo1");
		type(create, R.id.confirmEdit, "segredo1");
		create.findViewById(R.id.createButton).performClick();
		TestSupport.waitUntil(() -> create.isFinishing());
		assertEquals(context.getString(R.string.Your_account_has_been_created), ShadowToast.getTextOfLatestToast());
		Account account = SyncUserUtils.getAccount(context);
		assertEquals(email, account.name);
		// The token is kept so the saved account can be read back from the server at the end.
		String token = accountManager.peekAuthToken(account, context.getString(R.string.authtoken_user_type));

		// Pausing and resuming makes the view reload, and the wait below checks that it switches
		// to the connected fragment showing the new e-mail.
		view.pause().resume();
		final UserViewActivity activity = view.get();
		TestSupport.waitUntil(() -> fragment(activity) instanceof UserConnectedFragment
				&& email.equals(text(activity, R.id.emailText)));
		assertEquals("Carlos Mendes", text(activity, R.id.nameEdit));
		type(activity, R.id.nameEdit, "Carlos Mendes Filho");
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		TestSupport.waitUntil(() -> context.getString(R.string.Your_account_has_been_updated)
				.equals(ShadowToast.getTextOfLatestToast()));
		// Reading the account back with the creation token shows the new name reached the server,
		// not only the screen.
		String saved = AppUtils.readString(MovingRest.getInstance(context).userGetAccount(token), Charset.forName("UTF-8"));
		assertTrue(saved, saved.contains("\"name\":\"Carlos Mendes Filho\""));
	}

	@Test
	public void signInByEmailFacebookAndGoogle() {
		UserViewActivity view = Robolectric.buildActivity(UserViewActivity.class).setup().get();
		view.findViewById(R.id.loginButton).performClick();
		final UserAuthActivity auth = start(view, UserAuthActivity.class).get();
		type(auth, R.id.emailEdit, "maria@exemplo.com.br");
		type(auth, R.id.passwordEdit, "senha123");
		auth.findViewById(R.id.loginButton).performClick();
		TestSupport.waitUntil(() -> auth.isFinishing());
		// null is passed because the view that started sign-in is not resumed here, so no screen
		// is waited on.
		assertSignedIn("maria@exemplo.com.br", null);

		// Removing the account lets the next screen start disconnected.
		signOut();
		final UserViewActivity facebook = Robolectric.buildActivity(UserViewActivity.class).setup().get();
		assertTrue(fragment(facebook) instanceof UserDisconnectedFragment);
		// The device account is added before the click, so the sign-in that follows finds an
		// account of that type.
		shadowOf(accountManager).addAccount(new Account("fabio@exemplo.com.br", "com.facebook.auth.login"));
		facebook.findViewById(R.id.facebookButton).performClick();
		TestSupport.waitUntil(() -> fragment(facebook) instanceof UserConnectedFragment);
		assertSignedIn("fabio@exemplo.com.br", facebook);

		signOut();
		final UserViewActivity google = Robolectric.buildActivity(UserViewActivity.class).setup().get();
		shadowOf(accountManager).addAccount(new Account("gabriela@exemplo.com.br", "com.google"));
		google.findViewById(R.id.googlePlusButton).performClick();
		TestSupport.waitUntil(() -> fragment(google) instanceof UserConnectedFragment);
		assertSignedIn("gabriela@exemplo.com.br", google);
	}

	@Test
	public void createRejectsPasswordsThatDifferAndAnEmailInUse() {
		final UserCreateActivity create = Robolectric.buildActivity(UserCreateActivity.class).setup().get();
		type(create, R.id.emailEdit, "maria@exemplo.com.br");
		type(create, R.id.nameEdit, "Maria");
		type(create, R.id.passwordEdit, "senha123");
		type(create, R.id.confirmEdit, "senha124");
		create.findViewById(R.id.createButton).performClick();
		// The password mismatch is reported by a toast read straight after the click, with no
		// wait, before any request.
		assertEquals(context.getString(R.string.error_password_not_match), ShadowToast.getTextOfLatestToast());

		type(create, R.id.confirmEdit, "senha123");
		// With matching passwords the request is sent, and the server refuses an e-mail that
		// already has an account.
		assertEquals(context.getString(R.string.error_username_existis), error(create, R.id.createButton));
	}

	@Test
	public void wrongPasswordsAreRefused() {
		final UserAuthActivity auth = Robolectric.buildActivity(UserAuthActivity.class).setup().get();
		type(auth, R.id.emailEdit, "joao@exemplo.com.br");
		type(auth, R.id.passwordEdit, "errada");
		assertEquals(context.getString(R.string.error_invalid_username_or_password), error(auth, R.id.loginButton));
		// A refused sign-in adds no account of the app's type.
		assertEquals(0, accountManager.getAccountsByType(context.getString(R.string.account_user_type)).length);

		// Signing in with the right password first is needed because the change-password screen
		// works on the signed-in account.
		type(auth, R.id.passwordEdit, "senha456");
		auth.findViewById(R.id.loginButton).performClick();
		TestSupport.waitUntil(() -> auth.isFinishing());
		final UserChangePasswordActivity change = Robolectric.buildActivity(UserChangePasswordActivity.class).setup().get();
		type(change, R.id.currentEdit, "errada");
		type(change, R.id.newEdit, "nova123");
		type(change, R.id.confirmEdit, "nova123");
		assertEquals(context.getString(R.string.error_invalid_current_password), error(change, R.id.changeButton));
		// After the refusal the change screen stays open.
		assertTrue(!change.isFinishing());
	}

	@Test
	public void recoverPasswordOfKnownAndUnknownUser() {
		final UserRecoverPasswordActivity recover = Robolectric.buildActivity(UserRecoverPasswordActivity.class).setup().get();
		type(recover, R.id.emailEdit, "ninguem@exemplo.com.br");
		// An unknown address gets an error dialog, while a known one below gets a confirmation
		// toast.
		assertEquals(context.getString(R.string.error_user_not_found), error(recover, R.id.recoverButton));

		type(recover, R.id.emailEdit, "joao@exemplo.com.br");
		recover.findViewById(R.id.recoverButton).performClick();
		TestSupport.waitUntil(() -> context.getString(R.string.Your_request_has_been_sent)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void signingInAgainAfterTheTokenExpiredSavesWithTheNewToken() {
		String tokenType = context.getString(R.string.authtoken_user_type);
		Account account = new Account("maria@exemplo.com.br", context.getString(R.string.account_user_type));
		// The account and its stale token are stored directly, so the view's first load sends that
		// token.
		accountManager.addAccountExplicitly(account, "senha123", null);
		accountManager.setAuthToken(account, tokenType, "expirado");
		final UserViewActivity view = Robolectric.buildActivity(UserViewActivity.class).setup().get();
		// the load is refused and the connected screen asks for a new sign-in
		TestSupport.waitUntil(() -> shadowOf(view).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult request = shadowOf(view).getNextStartedActivityForResult();
		final UserAuthActivity auth = Robolectric.buildActivity(UserAuthActivity.class, request.intent).setup().get();
		// Only the password is typed; the e-mail comes from the request intent the auth screen was
		// built from.
		type(auth, R.id.passwordEdit, "senha123");
		auth.findViewById(R.id.loginButton).performClick();
		TestSupport.waitUntil(() -> auth.isFinishing());
		String token = accountManager.peekAuthToken(account, tokenType);
		assertNotNull(token);
		assertNotEquals("expirado", token);

		// The two activities were built separately, so the auth screen's result is handed back to
		// the view by hand.
		shadowOf(view).receiveResult(request.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		TestSupport.waitUntil(() -> "maria@exemplo.com.br".equals(text(view, R.id.emailText)));
		// Saving after the new sign-in succeeds only if the view now uses the new token.
		shadowOf(view).clickMenuItem(R.id.menu_save);
		TestSupport.waitUntil(() -> context.getString(R.string.Your_account_has_been_updated)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aSignInStillRunningWhenTheScreenTurnsGoesWithIt() {
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work is collected in held instead of run, so the sign-in is still in flight
		// when the activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<UserAuthActivity> auth = Robolectric.buildActivity(UserAuthActivity.class).setup();
		type(auth.get(), R.id.emailEdit, "maria@exemplo.com.br");
		type(auth.get(), R.id.passwordEdit, "senha123");
		auth.get().findViewById(R.id.loginButton).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		auth.recreate();
		// Recreation dismisses the progress dialog while the request is still held.
		assertFalse(progress.isShowing());
		// The held work runs only after the recreation, and the looper is idled so its completion
		// reaches the main thread; still no account is stored.
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, accountManager.getAccountsByType(context.getString(R.string.account_user_type)).length);
	}

	@Test
	public void theNameFromTheDeviceProfileLeavesOutAMissingFamilyName() {
		// Registering the provider under the contacts authority routes the create screen's profile
		// query to ProfileProvider.
		Robolectric.buildContentProvider(ProfileProvider.class).create(ContactsContract.AUTHORITY);
		final UserCreateActivity create = Robolectric.buildActivity(UserCreateActivity.class).setup().get();
		TestSupport.waitUntil(() -> "ana@exemplo.com.br".equals(text(create, R.id.emailEdit)));
		assertEquals("Ana", text(create, R.id.nameEdit));
	}

	/** The device owner's profile card: an e-mail and a name with no family name. */
	public static class ProfileProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Returns the same two rows for any uri and selection. Values are positional, so the
		 * caller's projection must have eight columns in the expected order; MatrixCursor rejects
		 * a row whose length differs from its column count.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "ana@exemplo.com.br", 1, null, null, null, 0, null, Email.CONTENT_ITEM_TYPE });
			// The name row has a given name and a null family name, and the test checks that the
			// name field holds the given name alone.
			cursor.addRow(new Object[] { null, 0, null, "Ana", null, 0, null, StructuredName.CONTENT_ITEM_TYPE });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The account is signed in and, on a connected screen given, its load has shown it. */
	private void assertSignedIn(String email, final UserViewActivity connected) {
		// getAccount must find the signed-in account, and its name must be the expected e-mail.
		Account account = SyncUserUtils.getAccount(context);
		assertEquals(email, account.name);
		assertNotNull(accountManager.peekAuthToken(account, context.getString(R.string.authtoken_user_type)));
		if (connected != null)
			TestSupport.waitUntil(() -> email.equals(text(connected, R.id.emailText)));
	}

	/** Signing out: the account is removed, as in the device's account settings. */
	private void signOut() {
		// Passing null for the callback and handler removes the account without waiting for the
		// result.
		accountManager.removeAccount(SyncUserUtils.getAccount(context), null, null);
	}

	public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
		// Each call takes the next recorded intent, so calls must follow the clicks in the same
		// order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	public static Fragment fragment(AppCompatActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// Returning null when the view is missing lets wait conditions poll before the screen is
		// built.
		return view == null ? null : view.getText().toString();
	}

	/** Clicks the button and returns the error that the screen shows. */
	public static String error(Activity activity, int button) {
		// The reset ensures a dialog left from an earlier click is not read as this click's error.
		ShadowAlertDialog.reset();
		activity.findViewById(button).performClick();
		TestSupport.waitUntil(() -> alertMessage() != null);
		return alertMessage();
	}

	public static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded here; otherwise the
		// waiting dialog would be returned while the error is still pending. A null message
		// becomes the text "null".
		return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
