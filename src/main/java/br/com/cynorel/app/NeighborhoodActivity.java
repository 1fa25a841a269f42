/*
 * Shows a location on a map, with a category spinner in the toolbar and a list fragment of places
 * below the map. The launching intent supplies latitude, longitude and whether the point is exact:
 * an exact point gets a marker, and any other point gets a 300 m circle. Choosing a spinner entry
 * turns its label into a category id that is pushed to the list fragment. mapOpen slides the list
 * away so the map fills the screen, and mapClose, the results bar or the back key slide it back.
 * Bottom padding on the map keeps the point centred in whatever part of the map stays visible. The
 * spinner position and the list visibility survive recreation through the saved state.
 */
package br.com.cynorel.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.cynorel.app.dialog.MapTypeDialog;
import br.com.cynorel.app.fragment.NeighborhoodListFragment;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class NeighborhoodActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

   private static final String KEY_NAVIGATION_INDEX = "index";
   private static final String KEY_LIST_VISIBILITY = "listVisibility";
   /**
    * Maps each category value from the foursquare_categories_values array to its icon;
    * NavigationAdapter unboxes the lookup, so every value after the first one needs a key here.
    */
   public static HashMap<String, Integer> CATEGORY_ICON = new HashMap<String, Integer>(9);
   static {
      CATEGORY_ICON.put("4d4b7105d754a06374d81259", R.drawable.foursquare_food);
      CATEGORY_ICON.put("4bf58dd8d48988d1f2931735", R.drawable.foursquare_entertainment);
      CATEGORY_ICON.put("4d4b7105d754a06377d81259", R.drawable.foursquare_outdoor);
      CATEGORY_ICON.put("4bf58dd8d48988d13b941735", R.drawable.foursquare_building);
      CATEGORY_ICON.put("4bf58dd8d48988d104941735", R.drawable.foursquare_medical);
      CATEGORY_ICON.put("4d4b7105d754a06378d81259", R.drawable.foursquare_shop);
      CATEGORY_ICON.put("4bf58dd8d48988d131941735", R.drawable.foursquare_religious);
      CATEGORY_ICON.put("4d4b7105d754a06376d81259", R.drawable.foursquare_nightlife);
   }
   
   private GoogleMap map;
   private Spinner categorySpinner;
   private NavigationAdapter adapter;
   private NeighborhoodListFragment fragment;
   private View resultsLayout;
   private View listLayout;
   /**
    * The map fragment's view; its height drives the bottom padding in mapPaddingForSmallsize.
    */
   private View mapView;
   private String categoryId;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.neighborhood);
      
      MovingPreferences prefs = MovingPreferences.getInstance(this);
      Resources res = getResources();
      Intent intent = getIntent();
      // Missing extras default to 0.0, which puts the centre at latitude 0, longitude 0.
      double latitude = intent.getDoubleExtra("br.com.cynorel.latitude", 0.0);
      double longitude = intent.getDoubleExtra("br.com.cynorel.longitude", 0.0);
      boolean exactLocation = intent.getBooleanExtra("br.com.cynorel.exactLocation", false);
      LatLng mapCenter = new LatLng(latitude, longitude);
      
      Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      // Setting spinner 
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      // Labels come from foursquare_categories, and the adapter also loads the values array by
      // position, so both arrays must keep the same order and length.
      adapter = new NavigationAdapter(this, R.layout.simple_spinner_dropdown_item, res.getStringArray(R.array.foursquare_categories));
      adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
      // Built with the action bar's themed context so the spinner takes the toolbar's styling
      // rather than the activity's.
      categorySpinner = new Spinner(getSupportActionBar().getThemedContext());
      categorySpinner.setBackgroundResource(R.drawable.abc_spinner_mtrl_am_alpha);
      // A Spinner also calls onItemSelected once after its first layout, which gives the list
      // fragment its initial category.
      categorySpinner.setOnItemSelectedListener(this);
      categorySpinner.setAdapter(adapter);
      toolbar.addView(categorySpinner);
      
      // Configure the list fragment
      FragmentManager fm = getSupportFragmentManager();
      fragment = (NeighborhoodListFragment)fm.findFragmentById(R.id.listContainer);
      
      // Configure sliding the map
      listLayout = (ViewGroup)findViewById(R.id.listLayout);
      // Both layouts may be absent from some screen layouts, hence the null checks; tapping the
      // results bar brings the list back.
      resultsLayout = findViewById(R.id.resultsLayout);
      if (resultsLayout != null) {
         resultsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               mapClose();
            }
         });
      }
      
      // autoPadding decides whether the map is padded for the small map area now. It is off when
      // the map_always_open resource is true or when the list was hidden before recreation,
      // because then the whole map is visible.
      boolean autoPadding = true;
      boolean mapInitPosition = true;
      if(res.getBoolean(R.bool.map_always_open))
         autoPadding = false;
      if (savedInstanceState != null) {
         int navigationIndex = savedInstanceState.getInt(KEY_NAVIGATION_INDEX);
         categorySpinner.setSelection(navigationIndex);
         // Only a restored spinner position of 0 waits for the map to load before centring again;
         // other positions recentre at once.
         mapInitPosition = (navigationIndex == 0);
         
         // Defaults to VISIBLE because onSaveInstanceState stores this key only when listLayout
         // exists.
         int listVisibility = savedInstanceState.getInt(KEY_LIST_VISIBILITY, View.VISIBLE); 
         if (listVisibility == View.GONE && listLayout != null) {
            listLayout.setVisibility(View.GONE);
            autoPadding = false;
         }
      }
      
      // Configure map settings
      Fragment mapFragment = fm.findFragmentById(R.id.map);
      mapView = mapFragment.getView();
      // getMap may return null, and then all map setup below is skipped.
      map = ((SupportMapFragment)mapFragment).getMap();
      if (map != null) {
         map.setMapType(prefs.getMapType());
         map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 15));
         UiSettings mapSettings = map.getUiSettings();
         mapSettings.setMyLocationButtonEnabled(false);
         mapSettings.setZoomControlsEnabled(false);
         
         // The camera is moved again after the padding is set, so the point ends up centred in the
         // padded area rather than in the full view.
         if(autoPadding)
            mapPaddingForSmallsize();
         
         if (mapInitPosition) {
            // Recentres once the map has finished loading, with the same point and zoom as the
            // intent gave.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
               @Override
               public void onMapLoaded() {
                  Intent intent = getIntent();
                  double latitude = intent.getDoubleExtra("br.com.cynorel.latitude", 0.0);
                  double longitude = intent.getDoubleExtra("br.com.cynorel.longitude", 0.0);
                  LatLng mapCenter = new LatLng(latitude, longitude);
                  map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 15));
               }
            });
         }
         else
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 15));
         
         // Drawing marker or circle
         if (exactLocation) {
            map.addMarker(new MarkerOptions()
                  .position(mapCenter)
                  .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default)));
         }
         else {
            // An approximate location is drawn as a circle with a 300 metre radius around the
            // point, with stroke width and colours taken from resources.
            map.addCircle(new CircleOptions()
                  .center(mapCenter)
                  .radius(300.0)
                  .strokeWidth(res.getDimension(R.dimen.map_circle_width))
                  .strokeColor(res.getColor(R.color.map_draw))
                  .fillColor(res.getColor(R.color.map_draw_fill)));
         }
      }
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.neighborhood, menu);
      return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Returns false for items not handled here, so the framework can pass them on.
      boolean handled = true;
      final int itemId = item.getItemId();

      // Library resource ids are not constant, so no switch here
      if (itemId == android.R.id.home) {
         finish();
      }
      else if (itemId == R.id.menu_sort) {
         fragment.requestSort();
      }
      else if (itemId == R.id.menu_maptype) {
         // The dialog applies the chosen type to this activity's map through
         // SelectMapTypeDialog.onSelected.
         SelectMapTypeDialog dialog = new SelectMapTypeDialog();
         dialog.show(getSupportFragmentManager(), "dialog");
      }
      else {
         handled = false;
      }
      return handled;
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Labels and values are parallel arrays, so the selected label is passed with both array ids
      // to AppUtils.translate, and the resulting id goes to the list fragment.
      String word = adapter.getItem(position);
      categoryId = AppUtils.translate(this, word, R.array.foursquare_categories, R.array.foursquare_categories_values);
      fragment.onCategoryChanged(categoryId);
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;
      // While the list is hidden, the back key slides it back instead of leaving the activity; in
      // every other case the default handling runs.
      if (keyCode == KeyEvent.KEYCODE_BACK && listLayout != null && listLayout.getVisibility() == View.GONE) {
         mapClose();
         handled = true;
      }
      else
         handled = super.onKeyDown(keyCode, event);
      
      return handled;
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The spinner position is saved so onCreate can restore the category and choose how to
      // recentre the map.
      outState.putInt(KEY_NAVIGATION_INDEX, categorySpinner.getSelectedItemPosition());
      if (listLayout != null)
         outState.putInt(KEY_LIST_VISIBILITY, listLayout.getVisibility());
   }
   
   @Override
   protected void onStart() {
      super.onStart();
      
      // Sends a screen view hit each time the activity starts, including returns from other
      // screens.
      Tracker t = ((MovingApplication)getApplication()).getTracker();
      t.setScreenName("Neighborhood");
      t.send(new HitBuilders.AppViewBuilder().build());
   }
   
   /**
    * The list slides in from the bottom. It is made VISIBLE first, as a GONE view runs no
    * animation, and the padding is restored when the animation starts, so the map recentres while
    * the list moves. Assumes listLayout exists.
    */
   public void mapClose() {
      Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
      anim.setAnimationListener(new Animation.AnimationListener() {
         
         @Override
         public void onAnimationStart(Animation animation) {
            NeighborhoodActivity.this.mapPaddingForSmallsize();
         }
         
         @Override
         public void onAnimationRepeat(Animation animation) {
            // Do nothing
         }
         
         @Override
         public void onAnimationEnd(Animation animation) {
            NeighborhoodActivity.this.listLayout.setVisibility(View.VISIBLE);
            // The list fragment is told the map is back to its small size only once the list has
            // fully slid in.
            NeighborhoodActivity.this.fragment.onMapSizeChanged(true);
         }
      });
      listLayout.setVisibility(View.VISIBLE);
      listLayout.startAnimation(anim);
   }

   /**
    * Slides the list out to the bottom so the map covers the screen. The view becomes GONE only at
    * the end, since hiding it first would cut the animation short. Requires listLayout and
    * resultsLayout.
    */
   public void mapOpen() {
      Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
      anim.setAnimationListener(new Animation.AnimationListener() {
         
         @Override
         public void onAnimationStart(Animation animation) {
            // Pads the map by the results bar's height, so the centre ignores a strip that tall at
            // the bottom while the list slides away.
            NeighborhoodActivity.this.map.setPadding(0, 0, 0, NeighborhoodActivity.this.resultsLayout.getHeight());
         }
         
         @Override
         public void onAnimationRepeat(Animation animation) {
            // Do nothing
         }
         
         @Override
         public void onAnimationEnd(Animation animation) {
            NeighborhoodActivity.this.listLayout.setVisibility(View.GONE);
            // The list fragment learns that the map now fills the screen.
            NeighborhoodActivity.this.fragment.onMapSizeChanged(false);
         }
      });
      listLayout.startAnimation(anim);
   }
   
   /**
    * Pads the bottom of the map so its centre falls within the top map_height pixels of the map
    * view. For example, a 1200 px view with a 400 px map_height gives 800 px of padding. Before
    * layout the view height is 0, so the display height minus the action bar height is used
    * instead: 1920, 400 and 168 px give 1352 px.
    */
   private void mapPaddingForSmallsize() {
      Resources res = NeighborhoodActivity.this.getResources();
      int screeHeight = NeighborhoodActivity.this.mapView.getHeight();
      int mapHeight = (int)res.getDimension(R.dimen.map_height);
      if (screeHeight > 0)
         map.setPadding(0, 0, 0, screeHeight - mapHeight);
      else {
         int actionBarHeight = getSupportActionBar().getHeight();
         screeHeight = res.getDisplayMetrics().heightPixels;
         // An action bar that has not been measured reports 0, so the default material action bar
         // height stands in.
         if (actionBarHeight < 1)
            actionBarHeight = (int)res.getDimension(R.dimen.abc_action_bar_default_height_material);
         map.setPadding(0, 0, 0, screeHeight - (mapHeight + actionBarHeight));
      }
   }
   
   /**
    * Public and static so the framework can recreate the dialog fragment. The chosen type is
    * applied to this map only, while onCreate starts from the type stored in the preferences.
    */
   public static class SelectMapTypeDialog extends MapTypeDialog {
      @Override
      protected void onSelected(DialogInterface dialog, int type) {
         NeighborhoodActivity activity = (NeighborhoodActivity)getActivity();
         activity.map.setMapType(type);
      }
   }
   
   private class NavigationAdapter extends ArrayAdapter<String> {
      
      /**
       * Values that run parallel to the labels and share their positions; they are the keys into
       * CATEGORY_ICON.
       */
      private String[] categories;
      
      public NavigationAdapter(Context context, int resource, String[] objects) {
         super(context, resource, objects);
         this.categories = getResources().getStringArray(R.array.foursquare_categories_values);
      }
      
      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
         View view;
         // Position 0 has no icon, and its drawables are cleared because a recycled view may still
         // carry one from another row.
         if (position == 0) {
            TextView textView = (TextView)super.getView(position, convertView, parent);
            view = textView;
            textView.setCompoundDrawables(null, null, null, null);
         }
         else
            view = getView(position, convertView, parent);
         
         return view;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         TextView textView;
         if (position == 0) {
            textView = (TextView)super.getView(position, convertView, parent);
            textView.setCompoundDrawables(null, null, null, null);
         }
         else {
            int iconId = CATEGORY_ICON.get(categories[position]);
            Drawable d = getResources().getDrawable(iconId);
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set to its intrinsic size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            textView = (TextView)super.getView(position, convertView, parent);
            textView.setCompoundDrawables(d, null, null, null);
            // The gap between icon and text is 6 pixels.
            textView.setCompoundDrawablePadding(6);
         }
         return textView;
      }
   }
}
