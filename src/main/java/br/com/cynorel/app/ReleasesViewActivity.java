/*
 * Loads one release and shows it in tabs. onCreate starts loader 0, a ReleaseLoader for entityId.
 * When it succeeds, onLoadFinished keeps the release, builds the pager adapter, flips the switcher
 * to the content and sends an Analytics event. The factory methods wrap that release in Bundles
 * for the contact, data and map fragments. getShareUrl, insertFavorite and getTrackerIdentifier
 * read the same field, so all of them need a finished load. restartLoader repeats the load with
 * the same id.
 */
package br.com.cynorel.app;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import br.com.cynorel.app.fragment.MovingViewContactFragment;
import br.com.cynorel.app.fragment.MovingViewDataFragment;
import br.com.cynorel.app.fragment.MovingViewMapFragment;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.loader.ReleaseLoader;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.FormatUtils;
import br.com.cynorel.utils.SeoUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.PlusOneButton;

/**
 * Detail screen for a release; same flow as the sale and rental screens, with entity 1 and
 * ReleaseLoader.
 */
public class ReleasesViewActivity extends MovingViewActivity implements LoaderManager.LoaderCallbacks<Release> {
	
	/**
	 * Null until onLoadFinished receives data. Every override below that reads it would throw
	 * before then.
	 */
	private Release release;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initLoader with id 0 keeps an existing loader and its result across a configuration
		// change instead of loading again.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<Release> onCreateLoader(int id, Bundle args) {
		// entityId is read when the loader is created, so the Bundle args stay null.
		return new ReleaseLoader(this, entityId);
	}
	
	@Override
	public void onLoadFinished(Loader<Release> loader, Release data) {
		// The loader keeps its failure apart from its result, and an exception takes precedence
		// even if data is also present.
		Exception exception = ((ReleaseLoader) loader).getException();
		if (exception != null) {
			showExceptionOnLoad(exception);
		} else if (data == null) {
			// A null result with no exception means the release was not found.
			showNoDataFound();
		} else {
			// Assigned before the adapter is set because the fragment factories and
			// getTrackerIdentifier dereference release.
			release = data;
			loaded = true;
			// company supplies the event action below, so a release without a company would fail
			// at company.name.
			company = data.company;
			// setup adapter
			pagerAdapter = new MovingViewActivity.PagerAdapter();
			// The adapter builds its tabs through the factory methods, which is why release must
			// already be set.
			viewPager.setAdapter(pagerAdapter);
			// setup indicator
			slidingTabLayout.setViewPager(viewPager);
			// setup switcher
			ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
			switcher.showNext();
			// analytics
			MovingApplication application = (MovingApplication) getApplication();
			Tracker tracker = application.getTracker();
			// Sent once per finished load with category "View", the company name as action and the
			// release title as label. The screen hit in onStart is separate from this.
			tracker.send(new HitBuilders.EventBuilder().setCategory("View")
					.setAction(company.name)
					.setLabel(getTrackerIdentifier())
					.build());
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Release> loader) {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every onStart, so returning to this screen counts a new screen view but no new
		// "View" event.
		MovingApplication application = (MovingApplication) getApplication();
		Tracker tracker = application.getTracker();
		tracker.setScreenName("Release");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected MovingViewContactFragment factoryContactFragment() {
		Bundle args = new Bundle();
		// Entity 1 marks a release.
		args.putInt("entity", Release.ENTITY);
		// These keys are read by MovingViewContactFragment, and trackerId carries the title so the
		// contact fragment reports with the same label.
		args.putLong("entityId", release.id);
		args.putSerializable("company", release.company);
		args.putString("contactPhone", release.contactPhone);
		args.putString("contactOnlineUrl", release.contactOnlineUrl);
		args.putString("trackerId", getTrackerIdentifier());
		MovingViewContactFragment contactFragment = new MovingViewContactFragment();
		contactFragment.setArguments(args);
		return contactFragment;
	}
	
	@Override
	protected MovingViewDataFragment factoryDataFragment() {
		Bundle args = new Bundle();
		// The whole release goes in serialized under "data". DataFragment casts realty back to
		// Release.
		args.putSerializable("data", release);
		DataFragment dataFragment = new DataFragment();
		dataFragment.setArguments(args);
		return dataFragment;
	}
	
	@Override
	protected MovingViewMapFragment factoryMapFragment() {
		Bundle args = new Bundle();
		// The map fragment reads the same "data" key as the data fragment.
		args.putSerializable("data", release);
		MovingViewMapFragment mapFragment = new MovingViewMapFragment();
		mapFragment.setArguments(args);
		return mapFragment;
	}
	
	/**
	 * Example: a recordUrl of "" or an app_company_id of "0" makes the URL come from
	 * SeoUtils.writeRelease with city, neighborhood, title and id.
	 */
	@Override
	protected String getShareUrl() {
		// The stored recordUrl wins only when non-empty and app_company_id is not "0"; otherwise
		// the URL is built from the release's place and title.
		return !TextUtils.isEmpty(release.recordUrl) && !getString(R.string.app_company_id).equals("0") ? release.recordUrl : SeoUtils.writeRelease(release.city, release.neighborhood, release.title, release.id);
	}
	
    @Override
    protected String getTrackerIdentifier() {
    	// A release has no reference code, so its title labels it.
    	return release.title;
    }
	
    @Override
    protected Uri insertFavorite() {
		// create values
		ContentValues values = new ContentValues();
		// entity and entityId identify the favorite, so a tap in a visit notification can lead
		// back to this release.
		values.put("entity", entity);
		values.put("entityId", entityId);
		values.put("title", release.title);
		values.put("thumbUrl", release.thumbUrl);
		values.put("neighborhood", release.neighborhood);
		values.put("city", release.city);
		values.put("latitude", release.latitude);
		values.put("longitude", release.longitude);
		// Area is stored as already formatted text, while price is stored as given.
		values.put("area", FormatUtils.formatArea(this, release.area));
		values.put("bedrooms", release.bedrooms);
		values.put("vacancies", release.vacancies);
		values.put("price", release.price);
		// Both flags start at 0 because NotificationVisitService only reminds of favorites whose
		// visited and visitNotified are null or 0.
		values.put("visited", 0);
		values.put("visitNotified", 0);
		// Marks the row as inserted locally, pending sync.
		values.put("syncStatus", Moving.FavoriteDB.SYNC_STATUS_INSERTED);
		// insert
		return getContentResolver().insert(Moving.FavoriteDB.getContentUri(this), values);
	}
	
    @Override
    protected void restartLoader() {
    	// Same id 0, so the current result is dropped and onLoadFinished runs again with the new
    	// data.
    	getSupportLoaderManager().restartLoader(0, null, this);
    }
	
    /**
     * Renders the release fields from realty, which factoryDataFragment supplies as a Release.
     * The counts of a release are texts, so they are shown as given.
     */
    public static class DataFragment extends MovingViewDataFragment {
		
		@Override
		protected void createContent(View view) {
			Context context = view.getContext();
			// The cast holds because factoryDataFragment always passes a Release.
			Release release = (Release) realty;
			
			// setup
			createViewGallery(view);
			createViewVideo(view);
			createViewContact(view);
			
			// title
			((TextView) view.findViewById(R.id.titleText)).setText(release.title);
			
			// construction status
			((TextView) view.findViewById(R.id.subtitleText)).setText(release.statusName);
			
			// address
			TextView addressText = (TextView) view.findViewById(R.id.addressText);
			// Uses the address helper of MovingViewDataFragment.
			addressText.setText(getAddressToShow(context));
			
			// info2
			((TextView) view.findViewById(R.id.info2Text)).setText(R.string.Release);
			((TextView) view.findViewById(R.id.observationText)).setText(R.string.observation_for);
			
			// area
			if (!TextUtils.isEmpty(release.area)) {
				((TextView) view.findViewById(R.id.areaText)).setText(FormatUtils.formatArea(context, release.area));
			} else {
				((TextView) view.findViewById(R.id.areaText)).setText("-");
			}
			
			// bedrooms | rooms
			if (!TextUtils.isEmpty(release.bedrooms)) {
				((TextView) view.findViewById(R.id.bedroomsText)).setText(release.bedrooms);
			} else if (!TextUtils.isEmpty(release.rooms)) {
				((TextView) view.findViewById(R.id.bedroomsLabel)).setText(R.string.Rooms);
				((TextView) view.findViewById(R.id.bedroomsText)).setText(release.rooms);
			} else {
				((TextView) view.findViewById(R.id.bedroomsText)).setText("-");
			}
			
			// vacancies
			if (!TextUtils.isEmpty(release.vacancies)) {
				((TextView) view.findViewById(R.id.vacanciesText)).setText(release.vacancies);
			} else {
				((TextView) view.findViewById(R.id.vacanciesText)).setText("-");
			}
			
			// price
			((TextView) view.findViewById(R.id.pricePrefixText)).setText(R.string.value);
			// A null price shows the "under consulting" text rather than a zero value.
			if (release.price != null) {
				((TextView) view.findViewById(R.id.priceText)).setText(FormatUtils.formatPrice(context, release.price));
			} else {
				((TextView) view.findViewById(R.id.priceText)).setText(R.string.Under_consulting);
			}
			
			// prices
			TableLayout pricesTable = (TableLayout) view.findViewById(R.id.pricesTable);
			// The price-per-metre row is added only when that value exists. Otherwise the prices
			// table keeps only what the layout holds.
			if (release.priceMeter != null) {
				addTableRow(pricesTable, priceParams, R.string.value_meter, FormatUtils.formatPrice(context, release.priceMeter));
			}
			
			// details
			hasDetail = false;
			// hasDetail was reset just above. If it is still false after these rows, the details
			// layout is hidden.
			TableLayout detailsTable = (TableLayout) view.findViewById(R.id.detailsTable);
			if (!TextUtils.isEmpty(release.categoryName)) {
				addTableRow(detailsTable, detailsParams, R.string.type, release.categoryName);
			}
			if (!TextUtils.isEmpty(release.areaLand)) {
				addTableRow(detailsTable, detailsParams, R.string.area_land, FormatUtils.formatArea(context, release.areaLand));
			}
			if (!TextUtils.isEmpty(release.suites)) {
				addTableRow(detailsTable, detailsParams, R.string.suites, release.suites);
			}
			// Rooms is listed here even when it already took the bedrooms slot above.
			if (!TextUtils.isEmpty(release.rooms)) {
				addTableRow(detailsTable, detailsParams, R.string.rooms, release.rooms);
			}
			if (!TextUtils.isEmpty(release.toilets)) {
				addTableRow(detailsTable, detailsParams, R.string.toilets, release.toilets);
			}
			if (!TextUtils.isEmpty(release.towers)) {
				addTableRow(detailsTable, detailsParams, R.string.towers, release.towers);
			}
			if (!TextUtils.isEmpty(release.floors)) {
				addTableRow(detailsTable, detailsParams, R.string.floors, release.floors);
			}
			if (!TextUtils.isEmpty(release.perFloor)) {
				addTableRow(detailsTable, detailsParams, R.string.per_floor, release.perFloor);
			}
			if (!TextUtils.isEmpty(release.units)) {
				addTableRow(detailsTable, detailsParams, R.string.units, release.units);
			}
			if (!TextUtils.isEmpty(release.schedule)) {
				addTableRow(detailsTable, detailsParams, R.string.scheduled_delivery, release.schedule);
			}
			if (!TextUtils.isEmpty(release.legal)) {
				addTableRow(detailsTable, detailsParams, R.string.legal, release.legal);
			}
			// Features is only tested for null, and decodeFeatures turns it into display text.
			if (release.features != null) {
				addTableRow(detailsTable, detailsParams, R.string.features, decodeFeatures(release.features));
			}
			
			// hide details layout
			if (!hasDetail) {
				view.findViewById(R.id.detailsLayout).setVisibility(View.GONE);
			}
			
			// description
			if (!TextUtils.isEmpty(release.description)) {
				((TextView) view.findViewById(R.id.descriptionText)).setText(release.description);
			} else {
				view.findViewById(R.id.descriptionLayout).setVisibility(View.GONE);
			}
			
			// share on Google+
			PlusOneButton plusOneButton = (PlusOneButton) view.findViewById(R.id.plusOneButton);
			// share_realty comes from resources. When it is set, the +1 URL is always the SEO one,
			// unlike getShareUrl, which may prefer recordUrl.
			if (getResources().getBoolean(R.bool.share_realty)) {
				String shareUrl = SeoUtils.writeRelease(release.city, release.neighborhood, release.title, release.id);
				plusOneButton.initialize(shareUrl, 0);
			} else {
				plusOneButton.setVisibility(View.GONE);
			}
		}
		
	    @Override
	    protected String getTrackerIdentifier() {
	    	// Same label as the activity's getTrackerIdentifier, so events from both match.
	    	return ((Release) realty).title;
	    }
		
	}
	
}
