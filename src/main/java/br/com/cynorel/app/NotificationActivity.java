/*
 * Lists stored notifications, highest id first, read from the notification content provider
 * through a CursorLoader. Each finished load also marks the notifications viewed and resets the
 * stored unviewed count to 0. A loading view in the list footer shows progress, an empty message
 * or nothing, depending on the load. Tapping a row opens its target URI, or, when that is empty,
 * the entity the row refers to.
 */
package br.com.cynorel.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cynorel.content.DatabaseFacade;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.view.LoadingView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
   
   /**
    * This column order fixes the COLUMN_INDEX_ constants below, so changing one means changing the
    * other.
    */
   private static final String[] PROJECTION = new String[] { 
         "_id",               // 0
         "title",             // 1
         "message",           // 2 
         "category",          // 3
         "targetUri",         // 4
         "entity",            // 5
         "entityId",          // 6
         "createdDate"        // 7
   };

   private static final int COLUMN_INDEX_TITLE = 1;
   private static final int COLUMN_INDEX_MESSAGE = 2;
   private static final int COLUMN_INDEX_CATEGORY = 3;
   private static final int COLUMN_INDEX_TARGET_URI = 4;
   private static final int COLUMN_INDEX_ENTIITY = 5;
   private static final int COLUMN_INDEX_ENTIITY_ID = 6;
   private static final int COLUMN_INDEX_CREATED_DATE = 7;
   
   /**
    * The same cursor the adapter shows, kept so a clicked row can be read; it is null after a
    * loader reset.
    */
   private Cursor cursor;
   private ListAdapter adapter;
   private LoadingView loadingView;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.simple_content_list);
      
      Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      // Configuring the empty list view
      loadingView = new LoadingView(this);
      loadingView.prepare(R.string.No_notification_found);

      // Configuring the list view 
      adapter = new ListAdapter(this, R.layout.notification_item, null);
      ListView listView = (ListView)findViewById(android.R.id.list);
      // Added as a non-selectable footer, so it takes no clicks, and row positions still match
      // cursor positions.
      listView.addFooterView(loadingView, null, false);
      listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
      
      // Loader id 0 is the only loader here, and its callbacks are this activity.
      getSupportLoaderManager().initLoader(0, null, this);
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.notification, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean hadled = false;

      if (item.getItemId() == R.id.menu_settings) {
         Intent intent = new Intent(this, SettingsActivity.class);
         intent.setPackage(getPackageName());
         startActivity(intent);
         hadled = true;
      }
      
      return hadled;
   }
   
   @Override
   public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      // position equals the cursor row, since the list has no header.
      cursor.moveToPosition(position);
      String targetUri = cursor.getString(COLUMN_INDEX_TARGET_URI);
      
      // A non-empty target URI is opened with a generic view intent. Otherwise the row's entity
      // type and id choose the screen through AppUtils.startViewActivity.
      if(!TextUtils.isEmpty(targetUri)) {
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setData(Uri.parse(targetUri));
         startActivity(intent);
      }
      else {
         int entity = cursor.getInt(COLUMN_INDEX_ENTIITY);
         long entityId = cursor.getInt(COLUMN_INDEX_ENTIITY_ID);
         AppUtils.startViewActivity(this, entity, entityId);
      }
   }
   
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      loadingView.showProgress();
      // No selection, so every notification is loaded, sorted by _id descending.
      return new CursorLoader(this, Moving.NotificationDB.getContentUri(this), PROJECTION, null, null, "_id desc");
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      // The loader owns and closes its cursors, so swapCursor is used here, which leaves the old
      // cursor open.
      cursor = data; 
      adapter.swapCursor(data);

      // Updating messages status to viewed
      ContentValues values = new ContentValues();
      // Only while some are unviewed: the update makes the loader reload, which runs this again.
      values.put("viewed", 1);
      if (DatabaseFacade.countUnviewedNotifications(this) > 0)
         getContentResolver().update(Moving.NotificationDB.getContentUri(this), values, null, null);

      // Reseting count of non viewed notification
      MovingPreferences prefs = MovingPreferences.getInstance(this);
      // commit writes at once, and the count goes to 0 on every load, whether or not anything was
      // unviewed.
      SharedPreferences.Editor editor = prefs.getEditor();
      editor.putInt("countUserNotification", 0);
      editor.commit();
      
      // A null or empty result shows the message prepared in onCreate; otherwise the footer is
      // hidden.
      if(data == null || data.getCount() < 1)
         loadingView.showMessage();
      else
         loadingView.gone();
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      // After a reset the old cursor must not be touched, so both references to it are dropped.
      cursor = null; 
      adapter.swapCursor(null);
   }

   @Override
   protected void onStart() {
      super.onStart();
      
      Tracker t = ((MovingApplication)getApplication()).getTracker();
      t.setScreenName("Notification");
      t.send(new HitBuilders.AppViewBuilder().build());
   }
   
   private class ListAdapter extends ResourceCursorAdapter {
      
      private SimpleDateFormat format;
      
      public ListAdapter(Context context, int layout, Cursor c) {
         // autoRequery is false, since the loader delivers fresh cursors instead.
         super(context, layout, c, false);
   
         // The default DateFormat instance is cast to SimpleDateFormat so the pattern from
         // format_timestamp can be applied.
         format = (SimpleDateFormat) DateFormat.getInstance();
         String dateFormat = getString(R.string.format_timestamp);
         format.applyPattern(dateFormat);
      }
   
      @Override
      public void bindView(View view, Context context, Cursor cursor) {
         // createdDate holds milliseconds since the epoch.
         long millis = cursor.getLong(COLUMN_INDEX_CREATED_DATE);
         String createdDate = format.format(new Date(millis));
         ((TextView)view.findViewById(R.id.titleText)).setText(cursor.getString(COLUMN_INDEX_TITLE));
         ((TextView)view.findViewById(R.id.messageText)).setText(cursor.getString(COLUMN_INDEX_MESSAGE));
         ((TextView)view.findViewById(R.id.dateText)).setText(createdDate);
         ImageView iconView = (ImageView)view.findViewById(R.id.iconView);
         // Categories other than 1 and 2 show no icon, so a recycled row drops an earlier row's.
         switch(cursor.getInt(COLUMN_INDEX_CATEGORY)) {
            case Moving.NotificationDB.CATEGORY_VISIT:
               iconView.setImageResource(R.drawable.ic_body_event);
               break;
            case Moving.NotificationDB.CATEGORY_BROADCAST:
               iconView.setImageResource(R.drawable.ic_body_alert);
               break;
            default:
               iconView.setImageDrawable(null);
         }
      }
   }
}
