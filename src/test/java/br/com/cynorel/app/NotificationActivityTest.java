/*
 * Robolectric tests of the push notification path. A message broadcast as the push service sends
 * it reaches GcmIntentService, which stores it through the notification provider, posts a system
 * notification unless broadcasts are turned off, and releases its wake lock. NotificationActivity
 * then lists the stored rows newest first, marks them viewed, clears the unread count in
 * MovingPreferences and opens each row's target on click. deliver runs the broadcast-to-service
 * steps by hand, and the query helpers read the provider directly to check what was stored.
 */
package br.com.cynorel.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import br.com.cynorel.TestSupport;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, from the GCM broadcast to the notifications list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	/**
	 * The Robolectric application, used as the context for the provider, the preferences and the
	 * system services.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.resetSingletons();
	}

	@Test
	public void gcmMessageIsStoredNotifiedAndListedNewestFirst() {
		deliver("Feirão de imóveis no sábado");
		deliver("Novos lançamentos em Boa Viagem");
		// Each delivered message adds one to the user's unread notification count.
		assertEquals(2, MovingPreferences.getInstance(app).getCountUserNotification());

		// With no sort order given, the provider's default order is what puts the second message
		// in the first row.
		Cursor c = query("title", "message", "category", "viewed");
		assertEquals(2, c.getCount());
		assertTrue(c.moveToFirst());
		// The title is the news-and-promotions string, which is not part of the message. Category
		// 2 is what the service stores for a push, and viewed stays 0 until the list is opened.
		assertEquals(app.getString(R.string.News_and_promotions), c.getString(0));
		assertEquals("Novos lançamentos em Boa Viagem", c.getString(1));
		assertEquals(2, c.getInt(2));
		assertEquals(0, c.getInt(3));
		c.close();

		// Both messages post under one notification id, so the later one replaces the earlier and
		// shows the second text.
		Notification n = shadowOf(notificationManager()).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Novos lançamentos em Boa Viagem", shadowOf(n).getContentText());
		// The wake lock taken by the receiver must be released once the service has run.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The content intent holds a stack of intents, and the last one is the screen opened on
		// tap.
		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		Intent open = stack[stack.length - 1];
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());

		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The adapter counts one item beyond the two stored rows. The test also waits for the
		// activity to mark every row viewed, which is not immediate.
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3 && unviewed() == 0);
		assertEquals("Novos lançamentos em Boa Viagem", rowMessage(list, 0));
		assertEquals("Feirão de imóveis no sábado", rowMessage(list, 1));
		assertEquals(0, MovingPreferences.getInstance(app).getCountUserNotification());
	}

	@Test
	public void broadcastSettingOffStoresTheMessageWithoutNotifying() {
		// With notifyBroadcast off, the message must still be stored.
		MovingPreferences.getInstance(app).getEditor().putBoolean("notifyBroadcast", false).commit();
		deliver("Promoção de aluguéis");

		Cursor c = query("message");
		assertTrue(c.moveToFirst());
		assertEquals("Promoção de aluguéis", c.getString(0));
		c.close();
		// No notification is posted, yet the wake lock is still released.
		assertNull(shadowOf(notificationManager()).getNotification(GcmIntentService.NOTIFICATION_ID));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void emptyListThenRowsOpenTheirTargetAndTheMenuOpensSettings() {
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// With no rows, the list shows the no-notification text.
		TestSupport.waitUntil(() -> shows(list, activity.getString(R.string.No_notification_found)));

		// A visit reminder names its listing (as NotificationVisitService stores it); another row a URI.
		ContentValues visit = new ContentValues();
		visit.put("title", "Visita agendada");
		visit.put("message", "Visita ao imóvel na Rua da Aurora");
		visit.put("category", Moving.NotificationDB.CATEGORY_VISIT);
		visit.put("entity", 2);
		visit.put("entityId", 205L);
		visit.put("viewed", 0);
		visit.put("createdDate", System.currentTimeMillis());
		app.getContentResolver().insert(Moving.NotificationDB.getContentUri(app), visit);
		// The second row copies the visit row, with a different category and an added target URI.
		ContentValues link = new ContentValues(visit);
		link.put("category", Moving.NotificationDB.CATEGORY_BROADCAST);
		link.put("targetUri", "http://imoveis.example/revista/edicao-10");
		app.getContentResolver().insert(Moving.NotificationDB.getContentUri(app), link);
		// Two rows again give an adapter count of 3.
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);

		// Position 0 holds the broadcast row with a URI, which opens as a view intent on that URI.
		// Position 1, the visit row, opens the sale listing named by its entityId.
		list.performItemClick(null, 0, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://imoveis.example/revista/edicao-10", view.getDataString());
		list.performItemClick(null, 1, 0);
		Intent listing = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForSaleViewActivity.class.getName(), listing.getComponent().getClassName());
		assertEquals(205L, listing.getLongExtra("br.com.cynorel.entityId", -1));

		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Sends the message as Google's push service does and runs the service as the framework would. */
	private void deliver(String msg) {
		// Builds the intent with the receive action, the app's package as category and the project
		// number as sender, then broadcasts it.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		gcm.addCategory(app.getPackageName());
		gcm.putExtra("from", app.getString(R.string.google_project_number));
		gcm.putExtra("msg", msg);
		app.sendBroadcast(gcm);
		// Idling the main looper delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("GcmBroadcastReceiver started no service", started);
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The receiver must hold a wake lock from starting the service until the service finishes.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The service is created and onHandleIntent is called directly on this thread, as
		// Robolectric does not run the started service by itself.
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
	}

	private Cursor query(String... columns) {
		// With no selection and no sort order, the query returns every row in the provider's
		// default order.
		return app.getContentResolver().query(Moving.NotificationDB.getContentUri(app), columns, null, null, null);
	}

	private int unviewed() {
		Cursor c = app.getContentResolver().query(Moving.NotificationDB.getContentUri(app),
				new String[] { "_id" }, "viewed=0", null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String rowMessage(ListView list, int position) {
		// Builds the row view from the adapter to read its message, without depending on what the
		// list has laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.messageText)).getText().toString();
	}

	static boolean shows(View view, String text) {
		// Depth-first search of the view tree for a TextView whose text equals the string; it
		// returns false if none matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
