/*
 * Shows one for-rent property record: an id-0 loader fetches the ForRent by the inherited
 * entityId, and onLoadFinished either reports an error or no data, or stores the record and only
 * then builds the tab pager. The contact, data and map fragment factories, the share URL, the
 * tracker identifier and insertFavorite all read the stored forRent, so they depend on a
 * successful load having happened first. restartLoader reuses loader id 0, so a reload replaces
 * the same loader and calls back into onLoadFinished. The nested DataFragment fills the detail
 * layout, using fallbacks and hiding sections whose fields are null or empty.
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
import br.com.cynorel.content.loader.ForRentLoader;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.FormatUtils;
import br.com.cynorel.utils.SeoUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.PlusOneButton;

public class ForRentViewActivity extends MovingViewActivity implements LoaderManager.LoaderCallbacks<ForRent> {
	
	/**
	 * Null until the first successful load; every override below that reads it relies on that load
	 * having finished.
	 */
	private ForRent forRent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loader id 0 has to match the id in restartLoader so that a restart replaces this loader
		// instead of adding a second one.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<ForRent> onCreateLoader(int id, Bundle args) {
		// A new ForRentLoader is built on each create or restart, always for the activity's
		// current entityId.
		return new ForRentLoader(this, entityId);
	}
	
	@Override
	public void onLoadFinished(Loader<ForRent> loader, ForRent data) {
		// The loader's exception is checked before the data, so a failed load shows the error even
		// if some data came back.
		Exception exception = ((ForRentLoader) loader).getException();
		if (exception != null) {
			showExceptionOnLoad(exception);
		} else if (data == null) {
			showNoDataFound();
		} else {
			// Record, loaded flag and company are stored before the adapter is created and the
			// analytics event is sent, because both read them (company.name, then
			// getTrackerIdentifier reading forRent.reference).
			forRent = data;
			loaded = true;
			company = data.company;
			// setup adapter
			pagerAdapter = new MovingViewActivity.PagerAdapter();
			// The pager adapter is only created here, after the data exists, so no tab is built
			// over a missing record.
			viewPager.setAdapter(pagerAdapter);
			// setup indicator
			slidingTabLayout.setViewPager(viewPager);
			// setup switcher
			ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
			// Flips the switcher to its other child, moving the screen off whatever it showed
			// while loading.
			switcher.showNext();
			// analytics
			MovingApplication application = (MovingApplication) getApplication();
			Tracker tracker = application.getTracker();
			// One "View" event per successful load: the action is the company name and the label
			// is the record's reference.
			tracker.send(new HitBuilders.EventBuilder().setCategory("View")
					.setAction(company.name)
					.setLabel(getTrackerIdentifier())
					.build());
		}
	}
	
	/**
	 * Left empty, so the last loaded record stays in forRent after the loader is reset.
	 */
	@Override
	public void onLoaderReset(Loader<ForRent> loader) {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MovingApplication application = (MovingApplication) getApplication();
		Tracker tracker = application.getTracker();
		// A screen-view hit is sent on every start, including a return from another screen, not
		// just once per load.
		tracker.setScreenName("For rent");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected MovingViewContactFragment factoryContactFragment() {
		Bundle args = new Bundle();
		args.putInt("entity", ForRent.ENTITY);
		// All contact arguments come from forRent, so calling this before a successful load would
		// dereference null.
		args.putLong("entityId", forRent.id);
		args.putSerializable("company", forRent.company);
		args.putString("contactPhone", forRent.contactPhone);
		args.putString("contactOnlineUrl", forRent.contactOnlineUrl);
		args.putString("trackerId", getTrackerIdentifier());
		MovingViewContactFragment contactFragment = new MovingViewContactFragment();
		contactFragment.setArguments(args);
		return contactFragment;
	}
	
	@Override
	protected MovingViewDataFragment factoryDataFragment() {
		Bundle args = new Bundle();
		// The whole record goes to the data fragment as a Serializable under the key "data".
		args.putSerializable("data", forRent);
		DataFragment dataFragment = new DataFragment();
		dataFragment.setArguments(args);
		return dataFragment;
	}
	
	@Override
	protected MovingViewMapFragment factoryMapFragment() {
		Bundle args = new Bundle();
		args.putSerializable("data", forRent);
		MovingViewMapFragment mapFragment = new MovingViewMapFragment();
		mapFragment.setArguments(args);
		return mapFragment;
	}
	
	@Override
	protected String getShareUrl() {
		// Uses the record's own recordUrl only when it is non-empty and the app_company_id string
		// is not "0"; otherwise it builds the URL with SeoUtils.writeSale from entity type, city,
		// neighborhood, category and id.
		return !TextUtils.isEmpty(forRent.recordUrl) && !getString(R.string.app_company_id).equals("0") ? forRent.recordUrl : SeoUtils.writeSale(ForRent.ENTITY, forRent.city, forRent.neighborhood, Integer.valueOf(forRent.category), forRent.id);
	}
	
    @Override
    protected String getTrackerIdentifier() {
    	// The record reference serves as the analytics label and as the trackerId handed to the
    	// contact fragment.
    	return forRent.reference;
    }
	
    @Override
    protected Uri insertFavorite() {
		// create values
		ContentValues values = new ContentValues();
		values.put("entity", entity);
		values.put("entityId", entityId);
		values.put("title", forRent.title);
		values.put("thumbUrl", forRent.thumbUrl);
		values.put("neighborhood", forRent.neighborhood);
		values.put("city", forRent.city);
		values.put("latitude", forRent.latitude);
		values.put("longitude", forRent.longitude);
		// Area is stored as the text from FormatUtils.formatArea rather than as the raw number.
		values.put("area", FormatUtils.formatArea(this, forRent.area));
		values.put("bedrooms", forRent.bedrooms);
		values.put("vacancies", forRent.vacancies);
		values.put("price", forRent.price);
		// A new favorite starts unvisited and not yet notified, and it is marked as inserted for
		// the sync status.
		values.put("visited", 0);
		values.put("visitNotified", 0);
		values.put("syncStatus", Moving.FavoriteDB.SYNC_STATUS_INSERTED);
		// insert
		return getContentResolver().insert(Moving.FavoriteDB.getContentUri(this), values);
	}
	
    @Override
    protected void restartLoader() {
    	// Uses the same id 0 as onCreate, so onCreateLoader runs again and the result comes back
    	// through onLoadFinished.
    	getSupportLoaderManager().restartLoader(0, null, this);
    }
    
    /**
     * Fills the data tab with fallbacks. Area shows area, else areaTotal, else "-". For example,
     * with area null and areaTotal 120, the area field shows 120 in format_area. Bedrooms show
     * bedrooms, else rooms with the label switched to Rooms, else "-".
     */
    public static class DataFragment extends MovingViewDataFragment {
		
		@Override
		protected void createContent(View view) {
			Context context = view.getContext();
			// The inherited realty is cast to ForRent, so this fragment only works when it holds a
			// ForRent record.
			ForRent forRent = (ForRent) realty;
			
			// setup
			createViewGallery(view);
			createViewVideo(view);
			createViewContact(view);
			
			// title
			((TextView) view.findViewById(R.id.titleText)).setText(forRent.title);
			
			// reference
			((TextView) view.findViewById(R.id.subtitleText)).setText(forRent.reference);
			
			// address
			TextView addressText = (TextView) view.findViewById(R.id.addressText);
			addressText.setText(getAddressToShow(context));
			
			// info2
			((TextView) view.findViewById(R.id.info2Text)).setText(R.string.Realty_for_rent);
			((TextView) view.findViewById(R.id.observationText)).setText(R.string.observation_for);
			
			// area
			if (forRent.area != null) {
				((TextView) view.findViewById(R.id.areaText)).setText(getString(R.string.format_area, forRent.area));
			} else if (forRent.areaTotal != null) {
				((TextView) view.findViewById(R.id.areaText)).setText(getString(R.string.format_area, forRent.areaTotal));
			} else {
				((TextView) view.findViewById(R.id.areaText)).setText("-");
			}
			
			// bedrooms | rooms
			if (forRent.bedrooms != null) {
				((TextView) view.findViewById(R.id.bedroomsText)).setText(String.valueOf(forRent.bedrooms));
			} else if (forRent.rooms != null) {
				((TextView) view.findViewById(R.id.bedroomsLabel)).setText(R.string.Rooms);
				((TextView) view.findViewById(R.id.bedroomsText)).setText(String.valueOf(forRent.rooms));
			} else {
				((TextView) view.findViewById(R.id.bedroomsText)).setText("-");
			}
			
			// vacancies
			if (forRent.vacancies != null) {
				((TextView) view.findViewById(R.id.vacanciesText)).setText(String.valueOf(forRent.vacancies));
			} else {
				((TextView) view.findViewById(R.id.vacanciesText)).setText("-");
			}
			
			// price
			((TextView) view.findViewById(R.id.pricePrefixText)).setText(R.string.value);
			// A null price shows the Under_consulting text instead of a formatted value.
			if (forRent.price != null) {
				((TextView) view.findViewById(R.id.priceText)).setText(FormatUtils.formatPrice(context, forRent.price));
			} else {
				((TextView) view.findViewById(R.id.priceText)).setText(R.string.Under_consulting);
			}
			
			// prices
			TableLayout pricesTable = (TableLayout) view.findViewById(R.id.pricesTable);
			// Each extra price row is added only for a non-null value. An empty table stays in the
			// layout, because nothing here hides it.
			if (forRent.priceSale != null) {
				addTableRow(pricesTable, priceParams, R.string.sale, FormatUtils.formatPrice(context, forRent.priceSale));
			}
			if (forRent.priceMeter != null) {
				addTableRow(pricesTable, priceParams, R.string.value_meter, FormatUtils.formatPrice(context, forRent.priceMeter));
			}
			if (forRent.priceCondominium != null) {
				addTableRow(pricesTable, priceParams, R.string.condominium, FormatUtils.formatPrice(context, forRent.priceCondominium));
			}
			if (forRent.priceTax != null) {
				addTableRow(pricesTable, priceParams, R.string.IPTU, FormatUtils.formatPrice(context, forRent.priceTax));
			}
			
			// details
			hasDetail = false;
			// hasDetail was just cleared, and the price rows above were added before that, so they
			// cannot keep the details section visible.
			TableLayout detailsTable = (TableLayout) view.findViewById(R.id.detailsTable);
			if (forRent.areaLand != null) {
				addTableRow(detailsTable, detailsParams, R.string.area_land, getString(R.string.format_area, forRent.areaLand));
			}
			if (forRent.areaTotal != null) {
				addTableRow(detailsTable, detailsParams, R.string.area_total, getString(R.string.format_area, forRent.areaTotal));
			}
			if (forRent.suites != null) {
				addTableRow(detailsTable, detailsParams, R.string.suites, String.valueOf(forRent.suites));
			}
			if (forRent.rooms != null) {
				addTableRow(detailsTable, detailsParams, R.string.rooms, String.valueOf(forRent.rooms));
			}
			if (forRent.toilets != null) {
				addTableRow(detailsTable, detailsParams, R.string.toilets, String.valueOf(forRent.toilets));
			}
			if (forRent.floor != null) {
				addTableRow(detailsTable, detailsParams, R.string.floor, String.valueOf(forRent.floor));
			}
			if (forRent.floors != null) {
				addTableRow(detailsTable, detailsParams, R.string.floors, String.valueOf(forRent.floors));
			}
			if (forRent.perFloor != null) {
				addTableRow(detailsTable, detailsParams, R.string.per_floor, String.valueOf(forRent.perFloor));
			}
			if (forRent.year != null) {
				addTableRow(detailsTable, detailsParams, R.string.year, String.valueOf(forRent.year));
			}
			if (forRent.features != null) {
				// Features are turned into readable text by decodeFeatures before the row is
				// added.
				addTableRow(detailsTable, detailsParams, R.string.features, decodeFeatures(forRent.features));
			}
			
			// hide details layout
			if (!hasDetail) {
				// If hasDetail is still false after all detail rows, the whole details section is
				// removed from layout, not just made invisible.
				view.findViewById(R.id.detailsLayout).setVisibility(View.GONE);
			}
			
			// description
			if (!TextUtils.isEmpty(forRent.description)) {
				((TextView) view.findViewById(R.id.descriptionText)).setText(forRent.description);
			} else {
				// TextUtils.isEmpty treats null and "" alike, so either one hides the description
				// section.
				view.findViewById(R.id.descriptionLayout).setVisibility(View.GONE);
			}
			
			// share on Google+
			PlusOneButton plusOneButton = (PlusOneButton) view.findViewById(R.id.plusOneButton);
			// The share_realty boolean resource decides whether the +1 button appears.
			if (getResources().getBoolean(R.bool.share_realty)) {
				String shareUrl = SeoUtils.writeSale(ForRent.ENTITY, forRent.city, forRent.neighborhood, forRent.category, forRent.id);
				// This share URL always comes from SeoUtils.writeSale and never uses recordUrl,
				// unlike getShareUrl. The 0 is the activity request code passed to
				// PlusOneButton.initialize.
				plusOneButton.initialize(shareUrl, 0);
			} else {
				plusOneButton.setVisibility(View.GONE);
			}
		}
		
	    @Override
	    protected String getTrackerIdentifier() {
	    	// Reads the reference from the fragment's own realty rather than from the activity.
	    	return ((ForRent) realty).reference;
	    }
		
	}
	
}
