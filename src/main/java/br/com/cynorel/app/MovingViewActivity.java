/*
 * Base screen for viewing one property record by entity type and ID, shared by the release,
 * for-sale and for-rent subclasses. onCreate picks the entity type from the concrete subclass,
 * reads the ID from the intent, looks up any existing favorite, then wires the toolbar, pager and
 * tab views. Subclasses supply the tab fragments, reloading, the share link and favorite insertion
 * through the abstract methods. favoriteUri drives the favorite star: onPrepareOptionsMenu shows
 * it filled, and onActivityResult rereads it after the favorites screen closes.
 */
package br.com.cynorel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cynorel.app.fragment.MovingViewContactFragment;
import br.com.cynorel.app.fragment.MovingViewDataFragment;
import br.com.cynorel.app.fragment.MovingViewMapFragment;
import br.com.cynorel.app.user.SyncUserUtils;
import br.com.cynorel.content.DatabaseFacade;
import br.com.cynorel.content.model.Company;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;
import br.com.cynorel.view.SlidingTabLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class MovingViewActivity extends AppCompatActivity {
	/**
	 * This request code identifies the return from FavoritesActivity in onActivityResult.
	 */
	private static final int REQUEST_FAVORITE = 1;

	protected SlidingTabLayout slidingTabLayout;
	protected ViewPager viewPager;
	protected PagerAdapter pagerAdapter;

	protected Uri favoriteUri;
	/**
	 * Until this is true, every menu action except Home only shows the not-found toast.
	 */
	protected boolean loaded = false;
	protected MenuItem favoriteMenu;
	protected int entity;
	protected long entityId;
	protected Company company;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.moving_view);

		if (this instanceof ReleasesViewActivity)
			entity = Release.ENTITY;
		else if (this instanceof ForSaleViewActivity)
			entity = ForSale.ENTITY;

		// This is a plain if rather than else-if. A subclass matching none of the three types
		// leaves entity at 0.
		if (this instanceof ForRentViewActivity)
			entity = ForRent.ENTITY;

		// A missing extra gives ID 0, which is passed to the favorite lookup as is.
		entityId = getIntent().getLongExtra("br.com.cynorel.entityId", 0);
		favoriteUri = DatabaseFacade.getFavoriteByEntity(this, entity, entityId);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		viewPager = (ViewPager) findViewById(R.id.pager);
		slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_FAVORITE:
				// Verificar se deletou favorito
				favoriteUri = DatabaseFacade.getFavoriteByEntity(this, entity, entityId);

				// A null URI means the favorite was removed while the favorites screen was open,
				// so the star returns to its empty state.
				if (favoriteUri == null) {
					// Sim, deletou

					favoriteMenu.setIcon(R.drawable.ic_action_star);
					favoriteMenu.setTitle(R.string.Add_to_favorites);
				}

				// Sync is requested whether or not the favorite changed.
				SyncUserUtils.requestSync(this);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The share_realty resource chooses between the menu with a share item and the one
		// without. Both must hold menu_favorite, which is looked up next.
		if (getResources().getBoolean(R.bool.share_realty))
			inflater.inflate(R.menu.moving_view_share, menu);
		else
			inflater.inflate(R.menu.moving_view, menu);

		favoriteMenu = menu.findItem(R.id.menu_favorite);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else if (!loaded) {
			ToastHelper.show(this, R.string.error_realty_not_found, Toast.LENGTH_SHORT);
			handled = true;
		} else {
			int itemId = item.getItemId();

			if (itemId == R.id.menu_share) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
				shareIntent.putExtra(Intent.EXTRA_TEXT, getShareUrl());
				startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_via)));

				handled = true;
			} else if (itemId == R.id.menu_favorite) {
				// Only a property not yet favorited is tracked and inserted, and company must be
				// set by then because its name is the event action. In both cases the favorites
				// screen then opens on favoriteUri.
				if (favoriteUri == null) {
					// Analytics

					Tracker tracker = ((MovingApplication) getApplication()).getTracker();
					tracker.send(new HitBuilders.EventBuilder().setCategory("Favorite").setAction(company.name)
							.setLabel(getTrackerIdentifier()).build());

					// Fim Analytics

					favoriteUri = insertFavorite();
					item.setIcon(R.drawable.ic_action_star_on);
				}

				Intent intent = new Intent(this, FavoritesActivity.class);
				intent.setData(favoriteUri);
				startActivityForResult(intent, REQUEST_FAVORITE);

				handled = true;
			}
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (favoriteUri != null) {
			// Only the filled state is applied here; the star goes back to empty in
			// onActivityResult.
			favoriteMenu.setIcon(R.drawable.ic_action_star_on);
			favoriteMenu.setTitle(R.string.Delete_from_favorites);
		}

		return true;
	}

	protected void showExceptionOnLoad(Exception exception) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);

		TextView errorText = (TextView) findViewById(R.id.errorText);
		errorText.setText(exception.getMessage());
		errorText.setVisibility(View.VISIBLE);

		Button tryButton = (Button) findViewById(R.id.tryButton);
		tryButton.setVisibility(View.VISIBLE);

		tryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry hides the button and the error text, shows the progress bar again, then
				// asks the subclass to reload.
				v.setVisibility(View.GONE);
				findViewById(R.id.errorText).setVisibility(View.GONE);
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

				restartLoader();
			}
		});
	}

	protected void showNoDataFound() {
		findViewById(R.id.progressBar).setVisibility(View.GONE);

		TextView errorText = (TextView) findViewById(R.id.errorText);
		errorText.setText(R.string.error_realty_not_found);
		errorText.setVisibility(View.VISIBLE);
	}

	protected abstract MovingViewDataFragment factoryDataFragment();
	protected abstract MovingViewContactFragment factoryContactFragment();
	protected abstract MovingViewMapFragment factoryMapFragment();

	protected abstract String getTrackerIdentifier();
	protected abstract Uri insertFavorite();

	protected abstract String getShareUrl();

	protected abstract void restartLoader();

	public class PagerAdapter extends FragmentStatePagerAdapter {

		public PagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 2 map to the data, map and contact tabs; any other position returns
			// null.
			Fragment fragment = null;

			switch (position) {
				case 0:
					fragment = factoryDataFragment();
					break;

				case 1:
					fragment = factoryMapFragment();
					break;

				case 2:
					fragment = factoryContactFragment();
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// With contact_in_first_tab true, only two pages exist, so position 2 and the contact
			// fragment are never requested here.
			return getResources().getBoolean(R.bool.contact_in_first_tab) ? 2 : 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String tab = null;

			switch (position) {
				case 0:
					tab = getString(R.string.Record);
					break;

				case 1:
					tab = getString(R.string.Map);
					break;

				case 2:
					tab = getString(R.string.Contact);
					break;
			}

			return tab;
		}
	}
}
