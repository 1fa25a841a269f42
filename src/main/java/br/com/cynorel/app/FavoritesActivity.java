/*
 * Shows and edits the visit data of one favorite: the visited flag, the scheduled time, the
 * evaluation and the notes. The favorite is identified by the content URI in the launching intent.
 * A cursor loader reads that row once, and onLoadFinished fills the widgets and copies each value
 * into an "old" field. saveFavorite later compares against those old fields to decide whether
 * anything is written back. The schedule is held only in a field, which the nested date-time
 * dialog sets, while the other values live in the widgets; current and old values both go through
 * the saved-instance bundle, so a recreated activity does not start the loader. Deleting either
 * removes the row or only marks it deleted for sync, depending on the accounts present and the
 * favorite's sync status.
 */
package br.com.cynorel.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.cynorel.app.dialog.AccountConnectDialog;
import br.com.cynorel.app.dialog.DateTimePickerDialog;
import br.com.cynorel.app.dialog.YesNoDialog;
import br.com.cynorel.app.user.SyncUserUtils;
import br.com.cynorel.content.DatabaseFacade;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity which displays a favorite.
 */

public class FavoritesActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Positions of the columns in PROJECTION; each must match the order of names in that array,
	 * because onLoadFinished reads the cursor by index only.
	 */
	private final static int COLUMN_INDEX_SYNC_STATUS = 5;
	private final static int COLUMN_INDEX_VISITED = 1;
	private final static int COLUMN_INDEX_VISIT_EVALUATION = 3;
	private final static int COLUMN_INDEX_VISIT_NOTES = 4;
	private final static int COLUMN_INDEX_VISIT_SCHEDULE = 2;

	/**
	 * Bundle keys used by onSaveInstanceState and read back by onCreate; the *_OLD keys carry the
	 * loaded values so that change detection still works after recreation.
	 */
	private final static String KEY_EVALUATION = "evaluation";
	private final static String KEY_EVALUATION_OLD = "evaluationOld";
	private final static String KEY_NOTES = "notes";
	private final static String KEY_NOTES_OLD = "notesOld";
	private final static String KEY_SCHEDULE = "schedule";
	private final static String KEY_SCHEDULE_OLD = "scheduleOld";
	private final static String KEY_SYNC_STATUS = "syncStatus";
	private final static String KEY_VISITED = "visited";
	private final static String KEY_VISITED_OLD = "visitedOld";
	private final static String[] PROJECTION = {
        "_id", // 0
        "visited", // 1
		"visitSchedule", // 2
		"visitEvaluation", // 3
		"visitNotes", // 4
		"syncStatus" // 5
    };
	
	/**
	 * Account type read from resources in onCreate; deleteFavorite uses it to check whether any
	 * account of that type exists.
	 */
	private String accountUserType;
	/**
	 * The *Old fields hold the values as loaded from the database, and saveFavorite compares the
	 * widgets and schedule against them.
	 */
	private float evaluationOld;
	private RatingBar evaluationRating;
	private EditText notesEdit;
	private String notesOld;
	/**
	 * Visit time in milliseconds, as passed to Date; a value of zero or less means no visit is
	 * scheduled.
	 */
	private long schedule;
	private long scheduleOld;
	private TextView scheduleText;
	/** Synchronization status of the favorite: 1 is new, 2 is modified and 3 is deleted.
	 * Initialized by the onLoadFinished method, or from the saved state on recreation. */
	private int syncStatus;
	private CheckBox visitedBox;
	private boolean visitedOld;
	
	/**
	 * Confirmation dialog whose yes button deletes through the hosting activity, so it must be
	 * shown only from a FavoritesActivity or the cast fails.
	 */
	public static class AskDeleteDialog extends YesNoDialog {
		
	    @Override
	    public void onYes(DialogInterface dialog, int whichButton) {
	    	FavoritesActivity activity = (FavoritesActivity) getActivity();
    		activity.deleteFavorite();
    		dialog.dismiss();
	    }
	}

	/**
     * Sets the FavoritesActivity layout and starts data retrieving process.
     * @param Bundle savedInstanceState */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorites);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		accountUserType = getString(R.string.account_user_type);
		notesEdit = (EditText) findViewById(R.id.notesEdit);
		/* Avoid the automatic opening of the keyboard when activity starts. */
		notesEdit.clearFocus();
		visitedBox = (CheckBox) findViewById(R.id.visitedBox);
		visitedBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHideOperations();
			}
		});
		scheduleText = (TextView) findViewById(R.id.scheduleText);
		scheduleText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScheduleDialog dialog = new ScheduleDialog();
				// The dialog opens at the current schedule, and its onSet writes the chosen time
				// back into this activity's schedule field.
				dialog.setArguments(R.string.Scheduling, schedule);
				dialog.show(getSupportFragmentManager(), "schedule");
			}
		});
		evaluationRating = (RatingBar) findViewById(R.id.evaluationRating);

		// On recreation the widgets and fields come from the bundle and the loader is not started
		// here, so unsaved edits survive instead of being replaced by database values.
		if (savedInstanceState != null) {
			visitedBox.setChecked(savedInstanceState.getBoolean(KEY_VISITED));
			schedule = savedInstanceState.getLong(KEY_SCHEDULE);
			notesEdit.setText(savedInstanceState.getString(KEY_NOTES));
			evaluationRating.setRating(savedInstanceState.getFloat(KEY_EVALUATION));
			visitedOld = savedInstanceState.getBoolean(KEY_VISITED_OLD);
			scheduleOld = savedInstanceState.getLong(KEY_SCHEDULE_OLD);
			notesOld = savedInstanceState.getString(KEY_NOTES_OLD);
			evaluationOld = savedInstanceState.getFloat(KEY_EVALUATION_OLD);
			syncStatus = savedInstanceState.getInt(KEY_SYNC_STATUS);
			// The text and the visibility of the sections depend on the restored values, so both
			// are redrawn after restoring.
			showScheduleText();
			showHideOperations();
		} else {
            /* Check if an account exists but just once on this activity instance. */
            MovingPreferences preferences = MovingPreferences.getInstance(this);
            // The account suggestion is offered only on first creation, when the preference allows
            // it and no sync account is found.
            if (preferences.getSuggestAccount() && SyncUserUtils.getAccount(this) == null) {
                AccountConnectDialog dialog = new AccountConnectDialog();
                dialog.show(getSupportFragmentManager(), "account");
            }
			// Loader id 0; onCreateLoader ignores both the id and the arguments.
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed, which finishes the activity; saveFavorite
		// still reads the widgets afterwards.
		setResult(RESULT_OK);
		super.onBackPressed();
		saveFavorite();
		finish();
	}
	
	/**
     * Creates loader.
     * @param int id is the id of the loader
     * @param Bundle arguments is optional arguments
     * @return Loader<Cursor> */
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
    	// No selection or sort is given, so the intent URI alone must identify the favorite row.
    	return new CursorLoader(this, getIntent().getData(), PROJECTION, null, null, null);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favorites, menu);
		
		return true;
	}
	
	/**
	 * Puts the values returned by data server on the layout elements.
	 * @param Loader<Cursor> loader is the favorite data server
	 * @param Cursor data is the favorite data */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// With no row, the widgets keep their layout defaults and the old fields stay at their
		// Java defaults; a null notesOld is handled in saveFavorite.
		if (data == null || data.getCount() < 1) {
			/* No data available. */
			return;
		}
		
		data.moveToFirst();
		syncStatus = data.getInt(COLUMN_INDEX_SYNC_STATUS);
		// Any positive stored value counts as visited.
		visitedOld	= (data.getInt(COLUMN_INDEX_VISITED) > 0) ? true : false;
		schedule = data.getLong(COLUMN_INDEX_VISIT_SCHEDULE);
		// Copying the loaded schedule keeps an unchanged schedule from triggering a save or
		// resetting the visit reminder.
		scheduleOld = schedule;
		notesOld = data.getString(COLUMN_INDEX_VISIT_NOTES);
		evaluationOld = data.getFloat(COLUMN_INDEX_VISIT_EVALUATION);
		visitedBox.setChecked(visitedOld);
		notesEdit.setText(notesOld);
		evaluationRating.setRating(evaluationOld);
		showScheduleText();
		showHideOperations();
	}
	
	/**
     * Does nothing.
     * @param Loader<Cursor> loader is the favorite data server */
	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		
		// Up navigation saves exactly as the back button does.
		if (itemId == android.R.id.home) {
			saveFavorite();
			setResult(RESULT_OK);
			finish();
		} else if (itemId == R.id.menu_delete) {
			Uri uri = getIntent().getData();
			// Confirmation is asked only when DatabaseFacade reports visit data for this favorite;
			// otherwise the favorite is deleted at once.
			if (DatabaseFacade.hasFavoriteVisitData(this, uri)) {
				AskDeleteDialog dialog = new AskDeleteDialog();
				dialog.setArguments(R.string.Asking_delete, R.string.Confirm_delete_favorite);
				dialog.show(getSupportFragmentManager(), "confirm");
			} else {
				deleteFavorite();
			}
		} else {
			// Returning false lets other handlers process menu items not matched here.
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(KEY_VISITED, visitedBox.isChecked());
		outState.putLong(KEY_SCHEDULE, schedule);
		outState.putString(KEY_NOTES, notesEdit.getText().toString());
		outState.putFloat(KEY_EVALUATION, evaluationRating.getRating());
		outState.putBoolean(KEY_VISITED_OLD, visitedOld);
		outState.putLong(KEY_SCHEDULE_OLD, scheduleOld);
		outState.putString(KEY_NOTES_OLD, notesOld);
		outState.putFloat(KEY_EVALUATION_OLD, evaluationOld);
		outState.putInt(KEY_SYNC_STATUS, syncStatus);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// A screen-view hit is sent each time the activity becomes visible, not only on creation.
		Tracker t = ((MovingApplication) getApplication()).getTracker();
		t.setScreenName("Favorite");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private void deleteFavorite() {
		AccountManager accountManager = AccountManager.get(this);
    	Account[] accounts = accountManager.getAccountsByType(accountUserType);
    	Uri uri = getIntent().getData();
		// The row is removed outright when no account of the user type exists or the favorite
		// still has the inserted status; otherwise it stays in the table with its sync status set
		// to deleted.
		if (accounts == null || accounts.length < 1 || syncStatus == Moving.FavoriteDB.SYNC_STATUS_INSERTED) {
			getContentResolver().delete(uri, null, null);
		} else {
            ContentValues values = new ContentValues();
            values.put("syncStatus", Moving.FavoriteDB.SYNC_STATUS_DELETED);
            getContentResolver().update(uri, values, null, null);
		}
    	setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Saves the changes on  favorite preference: visited, evaluation, schedule and notes. If any of the items is
	 * changed the sync status is set to modified, unless the favorite is new. */
	private void saveFavorite() {
		// A null value from the database becomes empty text so that an empty notes box is not
		// counted as a change; for example, a null column and an empty box compare as "" and "",
		// and nothing is written.
		if (notesOld == null) {
			notesOld = "";
		}
		String notesNew = notesEdit.getEditableText().toString();
		float evaluationNew = evaluationRating.getRating();
		// Any single difference causes all four fields to be written; the ratings are compared
		// exactly as floats, so 3.5 against 3.5 counts as unchanged.
		if (visitedBox.isChecked() != visitedOld || schedule != scheduleOld || evaluationNew != evaluationOld || !notesNew.equals(notesOld)) {
    		ContentValues values = new ContentValues();
    		values.put("visited", visitedBox.isChecked());
    		values.put("visitSchedule", schedule);
    		/* A visit scheduled anew is reminded again. */
    		if (schedule != scheduleOld) {
    			values.put("visitNotified", 0);
    		}
    		values.put("visitNotes", notesNew);
    		values.put("visitEvaluation", evaluationNew);
            /* New favorites keep their new status. */
            if (syncStatus != Moving.FavoriteDB.SYNC_STATUS_INSERTED) {
                values.put("syncStatus", Moving.FavoriteDB.SYNC_STATUS_UPDATED);
            }
    		// The update targets the same intent URI that the loader read.
    		getContentResolver().update(getIntent().getData(), values, null, null);
    		/* Arms the alarm that reminds of the scheduled visits. */
    		if (schedule > 0L) {
    			// The broadcast is sent only when a visit time is set, and only after a change has
    			// actually been saved.
    			sendBroadcast(new Intent(this, NotificationStarterReceiver.class));
    		}
    	}
	}
	
	/** Sets the appropriate text to scheduleText element according to schedule value. */
	private void showScheduleText() {
		if (schedule > 0L) {
			// Formats the timestamp with the pattern taken from resources, using the default time
			// zone.
			SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
			df.applyPattern(getString(R.string.format_timestamp));
			String scheduleString = df.format(new Date(schedule));
			scheduleText.setText(scheduleString);
		} else {
			scheduleText.setText(R.string.Visit_not_scheduled);
		}
	}
	
	/** Shows the appropriate operations according to favorite visit status: for visited ones, the evaluation option
	 * is presented while for those not visited, the schedule option is showed. Also set the visited flag label. */
	private void showHideOperations() {
		// Called on checkbox clicks, after loading and after restoring, so the sections always
		// follow the checkbox state.
		if (visitedBox.isChecked()) {
			visitedBox.setText(R.string.Realty_visited);
			findViewById(R.id.scheduleLayout).setVisibility(View.GONE);
			findViewById(R.id.evaluationLayout).setVisibility(View.VISIBLE);
		} else {
			visitedBox.setText(R.string.Realty_not_visited);
			findViewById(R.id.scheduleLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.evaluationLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Static nested dialog that reaches the activity through getActivity; the chosen time only
	 * updates the field and the text, and it is persisted when saveFavorite runs.
	 */
	public static class ScheduleDialog extends DateTimePickerDialog {
		
	    @Override
	    public void onSet(DialogInterface dialog, int whichButton, long timestamp) {
	    	FavoritesActivity activity = (FavoritesActivity) getActivity();
    		activity.schedule = timestamp;
    		activity.showScheduleText();
	        dialog.dismiss();
	    }
	}
}
