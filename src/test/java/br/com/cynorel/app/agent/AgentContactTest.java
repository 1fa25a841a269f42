/*
 * Checks the agent's contacts end to end: a contact sent through MovingRest to one of the agent's
 * listings is pulled in by a sync, announced by a notification, counted as unread in the launcher
 * drawer, listed with the newest first, reloaded incrementally and opened in detail. setUp signs
 * in through MovingRest and stores the account and its token in the AccountManager. The sync is
 * run by calling SyncAgentAdapter.onPerformSync directly, after checking that requestSync marked
 * it active. A second test opens the list before any sync and expects only the empty footer.
 */
package br.com.cynorel.app.agent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.content.SyncResult;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.content.DatabaseFacade;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.SyncAgentAdapter;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;

import static br.com.cynorel.app.user.UserAccountTest.start;
import static br.com.cynorel.app.user.UserAccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agent's contacts, synced, counted in the drawer, listed and viewed. */
@RunWith(RobolectricTestRunner.class)
public class AgentContactTest {

	/**
	 * The test application, source of resource strings, the content resolver and system services.
	 */
	private Context context;
	/**
	 * The signed-in agent account, passed to the sync calls.
	 */
	private Account account;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
		context = RuntimeEnvironment.getApplication();
		// signed in as AgentAuthActivity leaves it
		String token = MovingRest.getInstance(context).agentAuthenticate("ana@capibaribe.example", "senha123");
		account = new Account("ana@capibaribe.example", context.getString(R.string.account_agent_type));
		AccountManager.get(context).addAccountExplicitly(account, "senha123", null);
		AccountManager.get(context).setAuthToken(account, context.getString(R.string.authtoken_agent_type), token);
	}

	@Test
	public void syncedContactsAreCountedListedAndOpened() throws Exception {
		// a message sent to one of the agent's listings (sale 105), as the contact screen sends it
		String name = "Visitante " + System.nanoTime();
		MovingRest.getInstance(context).sendContact(2, 105, name, "(81) 98222-3333", "visitante@exemplo.com.br",
				"Posso visitar amanhã?");

		SyncAgentUtils.requestSync(context);
		String authority = context.getString(R.string.authority);
		// requestSync is only checked for marking the sync active; the sync work itself is done by
		// the direct adapter call below.
		assertTrue(ContentResolver.isSyncActive(account, authority));
		ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(authority);
		// Runs the sync on the test thread with empty extras and a fresh SyncResult, then releases
		// the provider client.
		new SyncAgentAdapter(context, true).onPerformSync(account, new Bundle(), authority, provider, new SyncResult());
		provider.release();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 1 must use the plural for the number of stored contact rows,
		// e.g. one row gives the singular wording.
		Notification notification = shadowOf(nm).getNotification(1);
		Cursor rows = context.getContentResolver().query(Moving.AgentContactDB.getContentUri(context), null, null, null, null);
		assertEquals(context.getResources().getQuantityString(R.plurals.received_n_new_contacts, rows.getCount(), rows.getCount()),
				notification.extras.getString(Notification.EXTRA_TEXT));
		rows.close();
		// Read after the sync so the drawer's badge can be compared with it.
		int unread = DatabaseFacade.countUnreadAgentContacts(context);

		MovingActivity moving = Robolectric.buildActivity(MovingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		ListView drawer = (ListView) moving.findViewById(R.id.left_drawer);
		// Builds drawer row 12 through the adapter to read its second text line, which must show
		// the unread count; tapping that same position opens AgentContactActivity.
		View row = drawer.getAdapter().getView(12, null, drawer);
		assertEquals(String.valueOf(unread), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		drawer.performItemClick(null, 12, 0);
		final AgentContactActivity contacts = start(moving, AgentContactActivity.class).get();
		final ListView list = list(contacts).getListView();
		// The list loads asynchronously; more than one item means at least one contact row besides
		// the footer.
		TestSupport.waitUntil(() -> list.getAdapter().getCount() > 1);
		assertEquals(name, name(list, 0));

		// reload asks for contacts newer than the first row: only the new one is added
		final int before = list.getAdapter().getCount();
		// The second contact has an empty phone, and its name extends the first so the two rows
		// stay distinct.
		MovingRest.getInstance(context).sendContact(2, 105, name + "b", "", "outro@exemplo.com.br", "Ainda disponível?");
		shadowOf(contacts).clickMenuItem(R.id.menu_reload);
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == before + 1);
		assertEquals(name + "b", name(list, 0));
		// After the reload, position 1 holds the first contact; its adapter id is passed so the
		// detail shows that contact.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		// The detail loads asynchronously, so the test waits on the message before reading the
		// other fields.
		TestSupport.waitUntil(() -> "Posso visitar amanhã?".equals(text(contacts, R.id.messageText)));
		assertEquals(name, text(contacts, R.id.nameText));
		assertEquals("visitante@exemplo.com.br", text(contacts, R.id.emailText));
		assertEquals("(81) 98222-3333", text(contacts, R.id.phoneText));
		assertEquals(context.getString(R.string.For_sale), text(contacts, R.id.realtyText));
	}

	@Test
	public void noContactFoundBeforeAnySync() {
		AgentContactActivity contacts = Robolectric.buildActivity(AgentContactActivity.class).setup().get();
		final ListView list = list(contacts).getListView();
		// Before any sync the adapter holds only the footer, whose first child carries the
		// no-contact text.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals(context.getString(R.string.No_contact_found), ((TextView) footer.getChildAt(0)).getText().toString());
		// the list stops on its footer with no row to page on from
		((AbsListView.OnScrollListener) list(contacts)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, list.getAdapter().getCount());
	}

	/**
	 * Builds a fresh view for the position and reads its name, so it works for rows not on screen.
	 */
	private static String name(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.nameText)).getText().toString();
	}

	/**
	 * The contact list is the fragment in R.id.listContainer of the support fragment manager.
	 */
	private static ListFragment list(AgentContactActivity activity) {
		return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.listContainer);
	}
}
