/*
 * Shows a full-screen, swipeable set of pictures, given as a string array of picture locations in
 * the intent extras. The starting page comes from the intent on first launch and from the saved
 * state after recreation, and onSaveInstanceState writes the page back under the same key. A page
 * listener keeps a "current of total" caption in step with the pager, and the Up button closes the
 * screen.
 */
package br.com.cynorel.app;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.cynorel.app.extras.GalleryAdapter;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GalleryActivity extends AppCompatActivity {
	
	
	/**
	 * One key is used both to save and to restore the page, so the two sides must keep it the
	 * same.
	 */
	private static final String KEY_CURRENT_ITEM = "currentItem";

	private String[] pictures;
	
	private ViewPager gallery;
	
	private TextView galleryText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		pictures = extras.getStringArray("br.com.cynorel.pictures");
		
		int currentItem;
		if (savedInstanceState == null) {
			// The intent position is used only on first creation; after recreation the saved page
			// wins, so rotation keeps the picture the user was on.
			currentItem = extras.getInt("br.com.cynorel.position", 0);
		} else {
			currentItem = savedInstanceState.getInt(KEY_CURRENT_ITEM);
		}
        
        Point point = AppUtils.getWindowDimentions(this);
        // Pictures are scaled with FIT_CENTER inside the window size that AppUtils reports.
        GalleryAdapter adapter = new GalleryAdapter(getSupportFragmentManager(), pictures, ImageView.ScaleType.FIT_CENTER, point.x, point.y);
        
        gallery = (ViewPager) findViewById(R.id.gallery);
        gallery.setAdapter(adapter);
        // This is set before the listener is attached, so it fires no caption update; the caption
        // is set explicitly further down.
        gallery.setCurrentItem(currentItem);
        gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
        	@Override
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        	}
        	
        	@Override
        	public void onPageScrollStateChanged(int state) {
        	}
        	
        	@Override
        	public void onPageSelected(int position) {
        		// Positions start at 0, so index 2 of 5 pictures reads as 3 of 5.
        		galleryText.setText(getString(R.string.format_showing, position + 1, pictures.length));
        	}
		});
		
        galleryText = (TextView) findViewById(R.id.galleryText);
		galleryText.setText(getString(R.string.format_showing, currentItem + 1, pictures.length));
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this screen; any other menu item returns false, leaving it unhandled
				// here.
				finish();
				consumed = true;
				break;
		}
		
		return consumed;
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pager's current page so that onCreate can restore it.
		outState.putInt(KEY_CURRENT_ITEM, gallery.getCurrentItem());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MovingApplication application = (MovingApplication) getApplication();
		Tracker tracker = application.getTracker();
		// A "Gallery" screen view is sent on every start.
		tracker.setScreenName("Gallery");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	
}
