/*
 * Shows one for-sale property record: an id-0 loader fetches the ForSale by the inherited
 * entityId, and onLoadFinished handles an error, a missing record or a success, and only on
 * success does it store the record and build the tab pager. The fragment factories, share URL,
 * tracker identifier and favorite insert all read the stored forSale, so they need a completed
 * load. restartLoader reuses id 0 to reload through the same callbacks. The nested DataFragment
 * fills the detail layout, falling back or hiding sections when fields are null or empty.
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
import br.com.cynorel.content.loader.ForSaleLoader;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.FormatUtils;
import br.com.cynorel.utils.SeoUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.PlusOneButton;

public class ForSaleViewActivity extends MovingViewActivity implements LoaderManager.LoaderCallbacks<ForSale> {
	
	/**
	 * Stays null until onLoadFinished receives a record; the factories and helpers below
	 * dereference it.
	 */
	private ForSale forSale;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Id 0 is shared with restartLoader; a different id there would start a separate loader.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<ForSale> onCreateLoader(int id, Bundle args) {
		// Each call builds a fresh ForSaleLoader for the current entityId.
		return new ForSaleLoader(this, entityId);
	}
	
	@Override
	public void onLoadFinished(Loader<ForSale> loader, ForSale data) {
		// The error is tested before the data, so an exception takes priority over any returned
		// record.
		Exception exception = ((ForSaleLoader) loader).getException();
		if (exception != null) {
			showExceptionOnLoad(exception);
		} else if (data == null) {
			showNoDataFound();
		} else {
			// Stores the record, the loaded flag and the company before the pager and analytics
			// use them; the analytics event needs company.name and forSale.reference.
			forSale = data;
			loaded = true;
			company = data.company;
			// setup adapter
			pagerAdapter = new MovingViewActivity.PagerAdapter();
			// The adapter exists only after a successful load, so the tabs always have a record
			// behind them.
			viewPager.setAdapter(pagerAdapter);
			// setup indicator
			slidingTabLayout.setViewPager(viewPager);
			// setup switcher
			ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
			// showNext moves the switcher to its other child, replacing the loading state with the
			// content.
			switcher.showNext();
			// analytics
			MovingApplication application = (MovingApplication) getApplication();
			Tracker tracker = application.getTracker();
			// Sends a "View" event labelled with the reference under the company's name, once per
			// successful load.
			tracker.send(new HitBuilders.EventBuilder().setCategory("View")
					.setAction(company.name)
					.setLabel(getTrackerIdentifier())
					.build());
		}
	}
	
	/**
	 * Does nothing, so forSale keeps the last record after a reset.
	 */
	@Override
	public void onLoaderReset(Loader<ForSale> loader) {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MovingApplication application = (MovingApplication) getApplication();
		Tracker tracker = application.getTracker();
		// Every onStart records a "For sale" screen view.
		tracker.setScreenName("For sale");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected MovingViewContactFragment factoryContactFragment() {
		Bundle args = new Bundle();
		args.putInt("entity", ForSale.ENTITY);
		// Reads forSale directly; this factory must not run before the first successful load.
		args.putLong("entityId", forSale.id);
		args.putSerializable("company", forSale.company);
		args.putString("contactPhone", forSale.contactPhone);
		args.putString("contactOnlineUrl", forSale.contactOnlineUrl);
		args.putString("trackerId", getTrackerIdentifier());
		MovingViewContactFragment contactFragment = new MovingViewContactFragment();
		contactFragment.setArguments(args);
		return contactFragment;
	}
	
	@Override
	protected MovingViewDataFragment factoryDataFragment() {
		Bundle args = new Bundle();
		// The full record is serialized into the data fragment's arguments as "data".
		args.putSerializable("data", forSale);
		DataFragment dataFragment = new DataFragment();
		dataFragment.setArguments(args);
		return dataFragment;
	}
	
	@Override
	protected MovingViewMapFragment factoryMapFragment() {
		Bundle args = new Bundle();
		args.putSerializable("data", forSale);
		MovingViewMapFragment mapFragment = new MovingViewMapFragment();
		mapFragment.setArguments(args);
		return mapFragment;
	}
	
	@Override
	protected String getShareUrl() {
		// recordUrl wins only when it is non-empty and app_company_id is not "0"; otherwise
		// SeoUtils.writeSale builds the URL from the record's fields.
		return !TextUtils.isEmpty(forSale.recordUrl) && !getString(R.string.app_company_id).equals("0") ? forSale.recordUrl : SeoUtils.writeSale(ForSale.ENTITY, forSale.city, forSale.neighborhood, Integer.valueOf(forSale.category), forSale.id);
	}
	
    @Override
    protected String getTrackerIdentifier() {
    	// The reference doubles as the analytics label and as the contact fragment's trackerId.
    	return forSale.reference;
    }
	
    @Override
    protected Uri insertFavorite() {
		// create values
		ContentValues values = new ContentValues();
		values.put("entity", entity);
		values.put("entityId", entityId);
		values.put("title", forSale.title);
		values.put("thumbUrl", forSale.thumbUrl);
		values.put("neighborhood", forSale.neighborhood);
		values.put("city", forSale.city);
		values.put("latitude", forSale.latitude);
		values.put("longitude", forSale.longitude);
		// Area goes in as the formatted string from FormatUtils.formatArea.
		values.put("area", FormatUtils.formatArea(this, forSale.area));
		values.put("bedrooms", forSale.bedrooms);
		values.put("vacancies", forSale.vacancies);
		values.put("price", forSale.price);
		// Each favorite is saved unvisited and not notified, with the inserted sync status.
		values.put("visited", 0);
		values.put("visitNotified", 0);
		values.put("syncStatus", Moving.FavoriteDB.SYNC_STATUS_INSERTED);
		// insert
		return getContentResolver().insert(Moving.FavoriteDB.getContentUri(this), values);
	}
	
    @Override
    protected void restartLoader() {
    	// Restarting id 0 drops the old result and triggers onCreateLoader, then onLoadFinished
    	// again.
    	getSupportLoaderManager().restartLoader(0, null, this);
    }
	
    /**
     * Fills the data tab. Area falls back from area to areaTotal to "-". Bedrooms fall back to
     * rooms, which also relabels the field as Rooms, and then to "-". For example, with bedrooms
     * null and rooms 4, the field reads Rooms 4.
     */
    public static class DataFragment extends MovingViewDataFragment {
		
		@Override
		protected void createContent(View view) {
			Context context = view.getContext();
			// Casting realty to ForSale means this fragment must only be given a ForSale record.
			ForSale forSale = (ForSale) realty;
			
			// setup
			createViewGallery(view);
			createViewVideo(view);
			createViewContact(view);
			
			// title
			((TextView) view.findViewById(R.id.titleText)).setText(forSale.title);
			
			// reference
			((TextView) view.findViewById(R.id.subtitleText)).setText(forSale.reference);
			
			// address
			TextView addressText = (TextView) view.findViewById(R.id.addressText);
			addressText.setText(getAddressToShow(context));
			
			// info2
			((TextView) view.findViewById(R.id.info2Text)).setText(R.string.Realty_for_sale);
			((TextView) view.findViewById(R.id.observationText)).setText(R.string.observation_for);
			
			// area
			if (forSale.area != null) {
				((TextView) view.findViewById(R.id.areaText)).setText(getString(R.string.format_area, forSale.area));
			} else if (forSale.areaTotal != null) {
				((TextView) view.findViewById(R.id.areaText)).setText(getString(R.string.format_area, forSale.areaTotal));
			} else {
				((TextView) view.findViewById(R.id.areaText)).setText("-");
			}
			
			// bedrooms | rooms
			if (forSale.bedrooms != null) {
				((TextView) view.findViewById(R.id.bedroomsText)).setText(String.valueOf(forSale.bedrooms));
			} else if (forSale.rooms != null) {
				((TextView) view.findViewById(R.id.bedroomsLabel)).setText(R.string.Rooms);
				((TextView) view.findViewById(R.id.bedroomsText)).setText(String.valueOf(forSale.rooms));
			} else {
				((TextView) view.findViewById(R.id.bedroomsText)).setText("-");
			}
			
			// vacancies
			if (forSale.vacancies != null) {
				((TextView) view.findViewById(R.id.vacanciesText)).setText(String.valueOf(forSale.vacancies));
			} else {
				((TextView) view.findViewById(R.id.vacanciesText)).setText("-");
			}
			
			// price
			((TextView) view.findViewById(R.id.pricePrefixText)).setText(R.string.value);
			// Without a price the field shows Under_consulting.
			if (forSale.price != null) {
				((TextView) view.findViewById(R.id.priceText)).setText(FormatUtils.formatPrice(context, forSale.price));
			} else {
				((TextView) view.findViewById(R.id.priceText)).setText(R.string.Under_consulting);
			}
			
			// prices
			TableLayout pricesTable = (TableLayout) view.findViewById(R.id.pricesTable);
			// The rent price row appears only when priceRent is set, and likewise for each price
			// row after it.
			if (forSale.priceRent != null) {
				addTableRow(pricesTable, priceParams, R.string.rent, FormatUtils.formatPrice(context, forSale.priceRent));
			}
			if (forSale.priceMeter != null) {
				addTableRow(pricesTable, priceParams, R.string.value_meter, FormatUtils.formatPrice(context, forSale.priceMeter));
			}
			if (forSale.priceCondominium != null) {
				addTableRow(pricesTable, priceParams, R.string.condominium, FormatUtils.formatPrice(context, forSale.priceCondominium));
			}
			if (forSale.priceTax != null) {
				addTableRow(pricesTable, priceParams, R.string.IPTU, FormatUtils.formatPrice(context, forSale.priceTax));
			}
			
			// details
			hasDetail = false;
			// hasDetail was reset just above, after the price rows, so only the detail rows that
			// follow count toward showing the details section.
			TableLayout detailsTable = (TableLayout) view.findViewById(R.id.detailsTable);
			if (forSale.areaLand != null) {
				addTableRow(detailsTable, detailsParams, R.string.area_land, getString(R.string.format_area, forSale.areaLand));
			}
			if (forSale.areaTotal != null) {
				addTableRow(detailsTable, detailsParams, R.string.area_total, getString(R.string.format_area, forSale.areaTotal));
			}
			if (forSale.suites != null) {
				addTableRow(detailsTable, detailsParams, R.string.suites, String.valueOf(forSale.suites));
			}
			if (forSale.rooms != null) {
				addTableRow(detailsTable, detailsParams, R.string.rooms, String.valueOf(forSale.rooms));
			}
			if (forSale.toilets != null) {
				addTableRow(detailsTable, detailsParams, R.string.toilets, String.valueOf(forSale.toilets));
			}
			if (forSale.floor != null) {
				addTableRow(detailsTable, detailsParams, R.string.floor, String.valueOf(forSale.floor));
			}
			if (forSale.floors != null) {
				addTableRow(detailsTable, detailsParams, R.string.floors, String.valueOf(forSale.floors));
			}
			if (forSale.perFloor != null) {
				addTableRow(detailsTable, detailsParams, R.string.per_floor, String.valueOf(forSale.perFloor));
			}
			if (forSale.year != null) {
				addTableRow(detailsTable, detailsParams, R.string.year, String.valueOf(forSale.year));
			}
			if (forSale.features != null) {
				// decodeFeatures converts the raw features value into the text shown in the row.
				addTableRow(detailsTable, detailsParams, R.string.features, decodeFeatures(forSale.features));
			}
			
			// hide details layout
			if (!hasDetail) {
				// If no detail ended up setting hasDetail, the section is set to GONE so it takes
				// no space.
				view.findViewById(R.id.detailsLayout).setVisibility(View.GONE);
			}
			
			// description
			if (!TextUtils.isEmpty(forSale.description)) {
				((TextView) view.findViewById(R.id.descriptionText)).setText(forSale.description);
			} else {
				// A null or empty description removes its whole section.
				view.findViewById(R.id.descriptionLayout).setVisibility(View.GONE);
			}
			
			// share on Google+
			PlusOneButton plusOneButton = (PlusOneButton) view.findViewById(R.id.plusOneButton);
			// The +1 button is shown only when the share_realty resource is true.
			if (getResources().getBoolean(R.bool.share_realty)) {
				// Always built with SeoUtils.writeSale, whatever recordUrl holds. The 0 passed
				// next is the +1 button's activity request code.
				String shareUrl = SeoUtils.writeSale(ForSale.ENTITY, forSale.city, forSale.neighborhood, forSale.category, forSale.id);
				plusOneButton.initialize(shareUrl, 0);
			} else {
				plusOneButton.setVisibility(View.GONE);
			}
		}
		
	    @Override
	    protected String getTrackerIdentifier() {
	    	// Reads the reference from the fragment's realty.
	    	return ((ForSale) realty).reference;
	    }
		
	}
	
}
