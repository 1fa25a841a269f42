/*
 * Lists the agent's contacts from a local content provider, newest first, and fetches more of them
 * from the server into that provider. A CursorLoader feeds the list adapter. Swiping or the reload
 * menu item fetches rows newer than the top row. Scrolling to the footer fetches rows older than
 * the bottom row. Both fetches share AbstractLoadTask, which parses the JSON reply, batch-inserts
 * the rows and rewrites the unread counter in preferences. A click marks a row viewed and lowers
 * that counter. The moreTask field is non-null while a load-more is running, which stops a second
 * one from starting.
 */
package br.com.cynorel.app.agent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cynorel.content.BatchOperation;
import br.com.cynorel.content.DatabaseFacade;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.ModelException;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.content.model.UnauthorizedException;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.ToastHelper;
import br.com.cynorel.view.ListSwipeView;
import br.com.cynorel.view.LoadingPageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AgentContactListFragment extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>, ListSwipeView.OnSwipeListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * These column indexes must match the order of PROJECTION below; reordering either one breaks
	 * every cursor read in this class.
	 */
	private static final int COLUMN_INDEX_REMOTE_ID = 1;
	private static final int COLUMN_INDEX_CONTACT_NAME = 2;
	private static final int COLUMN_INDEX_ENTITY = 3;
	private static final int COLUMN_INDEX_ENTITY_ID = 4;
	private static final int COLUMN_INDEX_VIEWED = 5;
	private static final int COLUMN_INDEX_CREATED_DATE = 6;
	private static final String[] PROJECTION = new String[] {
		"_id", // 0
		"remoteId", // 1
		"contactName", // 2
		"entity", // 3
		"entityId", // 4
		"viewed", // 5
		"createdDate" // 6
	};
	private LoadingPageView loadingView;
	private ProgressBar progressBar;
	private MoreTask moreTask;
	private ReloadTask reloadTask;
	private ListSwipeView listView;
	private ListAdapter adapter;
	/**
	 * The icon click opens the property the contact refers to, not the contact itself. It reads
	 * the row position that bindView stored in the icon's tag.
	 */
	private View.OnClickListener onIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer position = (Integer) v.getTag();
			Cursor cursor = (Cursor) adapter.getItem(position);
			int entity = cursor.getInt(COLUMN_INDEX_ENTITY);
			long entityId = cursor.getLong(COLUMN_INDEX_ENTITY_ID);
			AppUtils.startViewActivity(v.getContext(), entity, entityId);
		}
	};

	/**
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Activity activity = getActivity();
		// The adapter starts with no cursor; onLoadFinished supplies one.
		adapter = new ListAdapter(activity, R.layout.agent_contact_item, null);
	}

	/**
	 * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AgentContactActivity activity = (AgentContactActivity) getActivity();
		// The contentContainer view exists only in the two-pane layout. There, single choice keeps
		// the selected row highlighted next to the detail pane.
		boolean isTwoPane = activity.findViewById(R.id.contentContainer) != null;
		int choiceMode = ! isTwoPane ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_SINGLE;

		loadingView = new LoadingPageView(activity);
		loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {
			@Override
			public void onLoadMore() {
				/* Not implemented */
			}

			@Override
			public void onTryAgain() {
				loadMore();
			}
		});

		listView = (ListSwipeView) getListView();
		// The loading footer is added before setAdapter, which older ListView versions require. It
		// is not selectable. onScrollStateChanged treats its presence as meaning older pages may
		// still exist.
		listView.addFooterView(loadingView, null, false);
		listView.setChoiceMode(choiceMode);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnSwipeListener(this);

		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Activity activity = getActivity();
		// Sorting by remoteId descending puts the newest contact at position 0 and the oldest
		// last. onListSwipe and loadMore rely on this to pick their bounds.
		return new CursorLoader(activity, Moving.AgentContactDB.getContentUri(activity), PROJECTION, null, null,
				"remoteId desc");
	}

	/**
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.agent_contact, menu);
	}

	/**
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.agent_contact_list, container, false);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		return view;
	}

	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
		AgentContactActivity activity = (AgentContactActivity) getActivity();
		// CursorAdapter reports the "_id" column as the item id, so this Uri addresses the local
		// row.
		Uri uri = ContentUris.withAppendedId(Moving.AgentContactDB.getContentUri(activity), id);
		Cursor cursor = (Cursor) adapter.getItem(position);

		/* Mark as viewed. */
		if (cursor.getInt(COLUMN_INDEX_VIEWED) < 1) {
			ContentValues values = new ContentValues();
			values.put("viewed", Integer.valueOf(1));
			activity.getContentResolver().update(uri, values, null, null);

			MovingPreferences prefs = MovingPreferences.getInstance(activity);
			SharedPreferences.Editor editor = prefs.getEditor();
			editor.putInt("countAgentContact", prefs.getCountAgentContact() - 1);
			editor.commit();
		}

		long remoteId = cursor.getLong(COLUMN_INDEX_REMOTE_ID);
		activity.onListItemClick(uri, remoteId);
	}

	/**
	 * @see br.com.cynorel.view.ListSwipeView.OnSwipeListener#onListSwipe()
	 */
	@Override
	public void onListSwipe() {
		// minId stays null when the list is empty. Otherwise it is the newest remoteId, so the
		// server is asked for rows above it.
		Long minId = null;
		Cursor cursor = (Cursor) adapter.getItem(0);

		// getItem can return null when there is no cursor, or an empty cursor; both cases leave
		// minId null.
		if ((cursor != null) && (cursor.getCount() > 0)) {
			minId = Long.valueOf(cursor.getLong(COLUMN_INDEX_REMOTE_ID));
		}

		reloadTask = new ReloadTask();
		reloadTask.execute(new Long[] { minId });
	}

	/**
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);

		// When there are no rows, the footer shows the "no contact" message instead of
		// disappearing.
		if (data.getCount() < 1) {
			loadingView.showMessage(R.string.No_contact_found);
		} else {
			loadingView.gone();
		}
	}

	/**
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases the old cursor.
		adapter.swapCursor(null);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		if (item.getItemId() == R.id.menu_reload) {
			onListSwipe();
			consumed = true;
		}

		return consumed;
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		/* Not implemented */
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// MoreTask removes the footer once a page comes back empty. After that, scrolling no
		// longer triggers loads.
		if (listView.getFooterViewsCount() > 0) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Adding one turns the zero-based position into a count, and both values include
				// the footer. Example: with 10 rows plus the footer, getCount is 11. When the
				// footer at position 10 is visible, 10 + 1 == 11 and a load starts.
				int lastVisibleItem = view.getLastVisiblePosition() + 1;
				int totalItemCount = view.getCount();

				if (lastVisibleItem == totalItemCount) {
					// Prevents overlapping load-more tasks; MoreTask clears the field when it
					// finishes.
					if (moreTask == null) {
						loadMore();
					}
				}
				break;
			}
		}
	}

	/**
	 * Query server to load more items.
	 */
	private void loadMore() {
		// Because of the descending sort, the last row holds the oldest remoteId, which becomes
		// the upper bound (maxId). With an empty adapter the position is -1, no task starts, and
		// the footer's "try again" does nothing.
		int position = adapter.getCount() - 1;
		Cursor cursor = position < 0 ? null : (Cursor) adapter.getItem(position);

		if (cursor != null) {
			moreTask = new MoreTask();
			moreTask.execute(new Long[] { Long.valueOf(cursor.getLong(COLUMN_INDEX_REMOTE_ID)) });
		}
	}

	/**
	 * Class that implements an listview adapter.
	 */
	private class ListAdapter extends ResourceCursorAdapter {
		private SimpleDateFormat format;

		public ListAdapter(Context context, int resourceId, Cursor cursor) {
			super(context, resourceId, cursor, true);

			// The cast assumes DateFormat.getInstance returns a SimpleDateFormat so a pattern from
			// resources can be applied. The same formatter is reused for every row.
			format = (SimpleDateFormat) DateFormat.getInstance();
			format.applyPattern(getString(R.string.format_timestamp));
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView nameText = (TextView) view.findViewById(R.id.nameText);
			nameText.setText(cursor.getString(COLUMN_INDEX_CONTACT_NAME));

			TextView dateText = (TextView) view.findViewById(R.id.dateText);
			dateText.setText(format.format(Long.valueOf(cursor.getLong(COLUMN_INDEX_CREATED_DATE))));

			// Any other entity value leaves typeText unchanged.
			switch (cursor.getInt(COLUMN_INDEX_ENTITY)) {
			case Release.ENTITY:
				((TextView) view.findViewById(R.id.typeText)).setText(R.string.tip_user_saw_release);
				break;
			case ForSale.ENTITY:
				((TextView) view.findViewById(R.id.typeText)).setText(R.string.tip_user_saw_for_sale);
				break;
			case ForRent.ENTITY:
				((TextView) view.findViewById(R.id.typeText)).setText(R.string.tip_user_saw_for_rent);
				break;
			}

			View v = view.findViewById(R.id.iconView);

			if (v != null) {
				// Stores the cursor position that onIconClickListener reads back to find the row.
				v.setTag(Integer.valueOf(cursor.getPosition()));
				v.setOnClickListener(onIconClickListener);
			}
		}
	}

	/**
	 * Base class to background load tasks.
	 */
	private abstract class AbstractLoadTask extends AsyncTask<Long, Void, Object> {
		/**
		 * Holds the fetch-and-store logic shared by both tasks. Subclasses set minId or maxId,
		 * then call the no-argument doInBackground. The result is either an Integer count of items
		 * received or the Exception that stopped the load, and each onPostExecute tells them apart
		 * with instanceof.
		 */
		private static final String KEY_ID = "id";
		private static final String KEY_CONTACT_NAME = "contactName";
		private static final String KEY_ENTITY = "entity";
		private static final String KEY_ENTITY_ID = "entityId";
		private static final String KEY_VIEWED = "viewed";
		private static final String KEY_CREATED_DATE = "createdDate";
		private static final String KEY_DATA = "data";
		/**
		 * The pattern expects an offset such as "-0300" after the seconds. A value in another form
		 * throws ParseException, which the catch below returns as the result.
		 */
		private final SimpleDateFormat UTC_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

		/**
		 * Each task sets only one of these bounds and leaves the other null.
		 */
		protected Long minId;
		protected Long maxId;

		/**
		 * Background task to load items.
		 */
		protected Object doInBackground() {
			Object result = null;
			JsonReader reader = null;

			try {
				Context context = getActivity();
				AccountManager accountManager = AccountManager.get(context);
				Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_agent_type));

				// Only the first account of the agent type is used.
				if ((accounts != null) && (accounts.length >= 1)) {
					// This call blocks, which is allowed only because it runs on the AsyncTask's
					// worker thread. false means no auth-failure notification is posted.
					String authToken = accountManager.blockingGetAuthToken(accounts[0],
						context.getString(R.string.authtoken_agent_type), false);

					if (authToken != null) {
						int count = 0;
						String authority = context.getString(R.string.authority);
						MovingRest rest = MovingRest.getInstance(context);
						InputStream is = rest.agentListContact(authToken, minId, maxId);
						reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));
						reader.beginObject();

						while (reader.hasNext()) {
							String name = reader.nextName();

							// Only the "data" array is read; any other top-level key is skipped.
							if (name.equals(KEY_DATA)) {
								BatchOperation operations = new BatchOperation(context.getContentResolver(), authority);
								Uri uri = Moving.AgentContactDB.getContentUri(context);

								reader.beginArray();

								while (reader.hasNext()) {
									ContentValues values = new ContentValues();
									// Counts every object in the array, so an empty array yields
									// 0. MoreTask treats 0 as the end of the older pages.
									++count;

									reader.beginObject();

									while (reader.hasNext()) {
										name = reader.nextName();

										if (name.equals(KEY_ID)) {
											values.put("remoteId", Long.valueOf(reader.nextLong()));
										} else if (name.equals(KEY_CONTACT_NAME)) {
											values.put("contactName", reader.nextString());
										} else if (name.equals(KEY_ENTITY)) {
											values.put("entity", Integer.valueOf(reader.nextInt()));
										} else if (name.equals(KEY_ENTITY_ID)) {
											values.put("entityId", Long.valueOf(reader.nextLong()));
										} else if (name.equals(KEY_VIEWED)) {
											// The server's boolean is stored as 1 or 0, matching
											// the "viewed < 1" test in onItemClick.
											values.put("viewed", Integer.valueOf(reader.nextBoolean() ? 1 : 0));
										} else if (name.equals(KEY_CREATED_DATE)) {
											String value = reader.nextString();
											Date date = UTC_FORMATTER.parse(value);
											values.put("createdDate", Long.valueOf(date.getTime()));
										} else {
											reader.skipValue();
										}
									}

									reader.endObject();

									// Each item becomes one insert. All inserts are applied
									// together after the array closes.
									operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
								}

								reader.endArray();

								operations.execute();
							} else {
								reader.skipValue();
							}
						}

						reader.endObject();
						reader.close();

						/* Update preferences. */
						int unreadCount = DatabaseFacade.countUnreadAgentContacts(context);
						MovingPreferences prefs = MovingPreferences.getInstance(context);
						SharedPreferences.Editor editor = prefs.getEditor();
						editor.putInt("countAgentContact", unreadCount);
						editor.commit();

						result = Integer.valueOf(count);
					} else {
						// A null token is reported as an exception whose message onPostExecute
						// shows.
						result = new ModelException(context.getString(R.string.error_unauthorized));
					}
				} else {
					result = new Exception(context.getString(R.string.error_user_not_authenticated));
				}
			} catch (Exception e) {
				Log.e("Moving Lib", "Error loading agent contacts.", e);
				result = e;
				try {
					if (reader != null)
						reader.close();
				} catch (IOException ignored) {
					// the load has failed already, and its error is the one kept
				}
			}

			return result;
		}
	}

	/**
	 * Background task that load older items.
	 */
	private class MoreTask extends AbstractLoadTask {
		/**
		 * Prepare ui.
		 */
		@Override
		protected void onPreExecute() {
			/* Show load more progress */
			loadingView.showProgress();
		}

		/**
		 * Background task to load items.
		 */
		@Override
		protected Object doInBackground(Long... params) {
			// The last row's remoteId bounds the request from above, so only older contacts are
			// fetched.
			maxId = params[0];
			return doInBackground();
		}

		/**
		 * Handle response.
		 */
		@Override
		protected void onPostExecute(Object result) {
			String message;

			// An expired or rejected login opens the auth screen instead of showing an error.
			if (result instanceof UnauthorizedException) {
				Intent intent = new Intent(getActivity(), AgentAuthActivity.class);
				startActivity(intent);
			} else {
				if (result instanceof Exception) {
					Exception e = (Exception) result;
					message = e.getLocalizedMessage();
					loadingView.showError(message);
				} else if (result instanceof Integer) {
					int count = ((Integer) result).intValue();

					// An empty page means there are no older contacts. Removing the footer stops
					// onScrollStateChanged from requesting more.
					if (count < 1) {
						listView.removeFooterView(loadingView);
					}
				}
			}

			// Clearing the field allows the next scroll to the bottom to start a new load.
			moreTask = null;
		}
	}

	/**
	 * Background task that load newer items.
	 */
	private class ReloadTask extends AbstractLoadTask {
		/**
		 * Prepare ui.
		 */
		@Override
		protected void onPreExecute() {
			/* Show linear load bar */
			progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Background task to load items.
		 */
		@Override
		protected Object doInBackground(Long... params) {
			// The newest remoteId, or null for an empty list, bounds the request from below, so
			// only newer contacts are fetched.
			minId = params[0];
			return doInBackground();
		}

		/**
		 * Handle response.
		 */
		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof UnauthorizedException) {
				Intent intent = new Intent(getActivity(), AgentAuthActivity.class);
				startActivity(intent);
			} else {
				if (result instanceof Exception) {
					Exception e = (Exception) result;
					String message = e.getLocalizedMessage();
					ToastHelper.show(getActivity(), message, Toast.LENGTH_LONG);
				} else if (result instanceof Integer) {
					int count = ((Integer) result).intValue();

					if (count < 1) {
						ToastHelper.show(getActivity(), R.string.No_new_agent_contacts, Toast.LENGTH_SHORT);
					}
				}
			}

			// The bar is hidden whatever the outcome, including errors and the auth redirect.
			progressBar.setVisibility(View.GONE);
			reloadTask = null;
		}
	}
}
