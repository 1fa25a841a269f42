package br.com.cynorel.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.user.SyncUserUtils;
import br.com.cynorel.app.user.UserAuthenticator;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The favorites sync of a signed-in user, run as the sync framework runs it. */
@RunWith(RobolectricTestRunner.class)
public class SyncUserAdapterTest {

	private Context context;
	private AccountManager accountManager;
	private String authority;
	private String tokenType;
	private Account account;
	private Uri favorites;

	@Before
	public void setUp() throws Exception {
		// Runs before anything else so that singletons used below start fresh in each test.
		TestSupport.resetSingletons();
		// The server must be up, since userCreateAccount below creates the user on it.
		TestSupport.awaitServer();
		context = RuntimeEnvironment.getApplication();
		accountManager = AccountManager.get(context);
		authority = context.getString(R.string.authority);
		tokenType = context.getString(R.string.authtoken_user_type);
		favorites = Moving.FavoriteDB.getContentUri(context);
		// a user signed in as UserCreateActivity leaves it: the account, its password and token
		String email = "sync" + System.nanoTime() + "@exemplo.com.br";
		// The email carries System.nanoTime(), so every run makes a new user on the server and
		// never collides with one from an earlier run.
		String token = MovingRest.getInstance(context).userCreateAccount(email, "Sofia", "senha789", null, null);
		account = new Account(email, context.getString(R.string.account_user_type));
		accountManager.addAccountExplicitly(account, "senha789", null);
		accountManager.setAuthToken(account, tokenType, token);
		// a favorite added on the device (ForSaleViewActivity), waiting to be sent
		ContentValues values = new ContentValues();
		values.put("entity", 2);
		values.put("entityId", 103L);
		// 1 marks the row as waiting to be sent. A sync that works sets it to 0, and one that
		// fails leaves it at 1.
		values.put("syncStatus", 1);
		context.getContentResolver().insert(favorites, values);
	}

	@Test
	public void localFavoritesAreSentAndTheServersAnswerStored() {
		SyncUserUtils.requestSync(context);
		// This only checks that a sync was requested for the account. performSync runs the sync
		// itself.
		assertTrue(ContentResolver.isSyncActive(account, authority));

		performSync();
		// The local row was inserted without a title, so the title can only come from the server's
		// answer.
		assertEquals("Apartamento reformado no Recife Antigo", favorite("title"));
		assertEquals("0", favorite("syncStatus"));
		// A sync that works moves the last-sync time off this starting value.
		assertNotEquals("2012-01-01T00:00:00-0000", MovingPreferences.getInstance(context).getLastSync());
	}

	@Test
	public void anExpiredTokenIsInvalidatedAndAskedAgain() {
		// The server rejects this token. The adapter must invalidate it, so peekAuthToken gives
		// null, and it must leave the favorite waiting.
		accountManager.setAuthToken(account, tokenType, "expirado");
		performSync();
		assertNull(accountManager.peekAuthToken(account, tokenType));
		assertEquals("1", favorite("syncStatus"));

		// the framework asks the authenticator for a new token, with the password of the account
		Bundle result = new UserAuthenticator(context).getAuthToken(null, account, tokenType, null);
		accountManager.setAuthToken(account, tokenType, result.getString(AccountManager.KEY_AUTHTOKEN));
		performSync();
		assertEquals("0", favorite("syncStatus"));
	}

	private void performSync() {
		// as SyncUserService creates it and the sync framework calls it
		SyncUserAdapter adapter = new SyncUserAdapter(context, true);
		// Each sync acquires its own client, so each sync releases it.
		ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(authority);
		adapter.onPerformSync(account, new Bundle(), authority, provider, new SyncResult());
		provider.release();
	}

	/** A column of the one local row of the favorite (server rows replace local ones). */
	private String favorite(String column) {
		// The row is picked by entity and entityId, not by id. The count of 1 also proves the
		// server's row replaced the local one instead of being added next to it.
		Cursor c = context.getContentResolver().query(favorites, new String[] { column }, "entity=2 and entityId=103", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}
}
