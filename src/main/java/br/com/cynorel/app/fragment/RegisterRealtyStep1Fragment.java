/*
 * First step of the realty registration wizard: the user picks an action and a category from two
 * spinners, then types an address or leaves it blank to search around the device's location.
 * searchAddress builds the arguments and restarts loader 0. onCreateLoader shows the loading panel
 * and picks the AddressLoader constructor from the arguments. onLoadFinished shows an error or
 * fills the list. Tapping a listed address writes the action, address, coordinates and category
 * into the host activity's shared RegisterRealty and advances the wizard. onCreateView must bind
 * the views before onActivityCreated or any loader callback touches them.
 */
package br.com.cynorel.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cynorel.app.RegisterRealtyActivity;
import br.com.cynorel.content.loader.AddressLoader;
import br.com.cynorel.content.model.RegisterRealty;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RegisterRealtyStep1Fragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Address>> {

	/**
	 * Created in onCreate, before any list view exists, and attached to the ListView in
	 * onActivityCreated.
	 */
	private ListAdapter adapter;
	private Spinner actionSpinner;
	private Spinner categorySpinner;
	private EditText addressEdit;
	private View loadingLayout;
	private ProgressBar progressBar;
	private TextView errorText;
	
	private static final String KEY_ACTION = "action";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = getActivity();
		this.adapter = new ListAdapter(activity, R.layout.simple_list_item_2);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final ListView listView = getListView();
		listView.setAdapter(this.adapter);
		
		// A search started before the fragment was re-created (rotation) delivers its results here
		if(getLoaderManager().getLoader(0) != null)
			getLoaderManager().initLoader(0, null, this);
		
		// When the adapter already holds results, the loading panel is skipped and the list is
		// shown directly.
		if(this.adapter.getCount() > 0){
			this.loadingLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public Loader<List<Address>> onCreateLoader(final int id, final Bundle args) {
		final Activity activity = getActivity();
		
		// Hides the list and any earlier error and shows the spinner, because a new search is
		// about to run.
		getListView().setVisibility(View.GONE);
		this.errorText.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.VISIBLE);
		this.loadingLayout.setVisibility(View.VISIBLE);
		
		// args is not null here: both restartLoader calls pass a bundle, and the initLoader in
		// onActivityCreated only reuses an existing loader. An address key selects a text search.
		// Otherwise the coordinates from the device location are used.
		if(args.containsKey(KEY_ADDRESS))
			return new AddressLoader(activity, args.getString(KEY_ADDRESS), 10);
		
		return new AddressLoader(activity, args.getDouble(KEY_LATITUDE), args.getDouble(KEY_LONGITUDE), 10);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		
		final View view = inflater.inflate(R.layout.register_realty_1, container, false);
		
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(activity, R.array.register_realty_actions,
				android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		this.actionSpinner = (Spinner) view.findViewById(R.id.actionSpinner);
		this.actionSpinner.setAdapter(arrayAdapter);
		
		arrayAdapter = ArrayAdapter.createFromResource(activity, R.array.register_realty_categories,
				android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		this.categorySpinner = (Spinner) view.findViewById(R.id.categorySpinner);
		this.categorySpinner.setAdapter(arrayAdapter);
		
		view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchAddress();
			}
		});
		
		this.addressEdit = (EditText) view.findViewById(R.id.addressEdit);
		// Only the ACTION_UP of the Enter key starts a search and is consumed. Every other event,
		// including Enter's ACTION_DOWN, returns false so the EditText handles typing normally.
		this.addressEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = true;
				
				if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)
					RegisterRealtyStep1Fragment.this.searchAddress();
				else 
					consumed = false;
				
				return consumed;
			}
		});
		
		this.loadingLayout = view.findViewById(R.id.loadingLayout);
		this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		this.errorText = (TextView) view.findViewById(R.id.errorText);
		
		// Restores the values written in onSaveInstanceState. The coordinates are not saved, so a
		// finished search is not restored from this bundle.
		if(savedInstanceState != null){
			this.actionSpinner.setSelection(savedInstanceState.getInt(KEY_ACTION));
			this.categorySpinner.setSelection(savedInstanceState.getInt(KEY_CATEGORY));
			this.addressEdit.setText(savedInstanceState.getString(KEY_ADDRESS));
		}
		
		return view;
	}
	
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// These values run parallel to the register_realty_categories entries, and the spinner
		// position indexes both arrays. For example, position 2 shows the third label and stores
		// the third value. The two arrays must keep the same length and order.
		final int categoryValues[] = getResources().getIntArray(R.array.register_realty_categories_values);
		
		final Address address = (Address) l.getItemAtPosition(position);
		final RegisterRealtyActivity activity = (RegisterRealtyActivity) getActivity();
		
		final RegisterRealty register = activity.register;
		// The action is stored as the raw spinner position. Step 3 relies on position 0 meaning
		// sale.
		register.action = this.actionSpinner.getSelectedItemPosition();
		// Joins the first two address lines with a newline, the same two lines the list row shows.
		register.address = address.getAddressLine(0) + '\n' + address.getAddressLine(1);
		register.latitude = address.getLatitude();
		register.longitude = address.getLongitude();
		register.category = categoryValues[this.categorySpinner.getSelectedItemPosition()];
		register.categoryName = (String) this.categorySpinner.getSelectedItem();
		
		// Called only after every field is written, so the next step reads a complete register.
		activity.nextStep();
	}
	
	public void onLoadFinished(Loader<List<Address>> loader, List<Address> data) {
		// The loader reports failures through getException rather than through data. The exception
		// is checked first and its message is shown as is.
		final Exception exception = ((AddressLoader) loader).getException();
		
		if(exception != null){
			this.progressBar.setVisibility(View.GONE);
			this.errorText.setText(exception.getMessage());
			this.errorText.setVisibility(View.VISIBLE);
		}else if(data == null || data.size() < 1){
			this.progressBar.setVisibility(View.GONE);
			this.errorText.setText(R.string.Address_not_found);
			this.errorText.setVisibility(View.VISIBLE);
		}else{
			// Keeps only addresses with a non-empty locality. For example, three results where one
			// lacks a locality produce two rows. If every result is filtered out, the list is
			// still shown, but empty.
			final List<Address> addresses = new ArrayList<Address>();
			
			Address address;
			for(final Iterator<Address> iterator = data.iterator(); iterator.hasNext();){
				address = iterator.next();
				if(!TextUtils.isEmpty(address.getLocality()))
					addresses.add(address);
			}
			
			// Clearing first makes a new search replace the previous rows instead of appending to
			// them.
			this.adapter.clear();
			this.adapter.addAll(addresses);
			this.loadingLayout.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
	}
	
	public void onLoaderReset(Loader<List<Address>> loader) {
		
	}
	
	/**
	 * Saves the spinner positions and the typed text so that onCreateView can restore them.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_ACTION, this.actionSpinner.getSelectedItemPosition());
		outState.putInt(KEY_CATEGORY, this.categorySpinner.getSelectedItemPosition());
		outState.putString(KEY_ADDRESS, this.addressEdit.getEditableText().toString());
	}
	
	/**
	 * Hides the keyboard before searching so the results are not covered. With empty text, the
	 * device location is used. If no location is available, a toast is shown and no loader starts.
	 * restartLoader discards any earlier search's loader and data.
	 */
	private void searchAddress(){
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(this.addressEdit.getWindowToken(), 0);
		
		final String address = this.addressEdit.getEditableText().toString();
		
		if(TextUtils.isEmpty(address)){
			final Activity activity = getActivity();
			
			final Location location = AppUtils.getUserPhysicalLocation(activity);
			
			if(location == null)
				ToastHelper.show(activity, R.string.location_unavailable, Toast.LENGTH_LONG);
			else{
				final Bundle arguments = new Bundle();
				arguments.putDouble(KEY_LATITUDE, location.getLatitude());
				arguments.putDouble(KEY_LONGITUDE, location.getLongitude());
				
				getLoaderManager().restartLoader(0, arguments, this);
			}
		}else{
			final Bundle arguments = new Bundle();
			arguments.putString(KEY_ADDRESS, address);
			
			getLoaderManager().restartLoader(0, arguments, this);
		}
	}
	
	private class ListAdapter extends ArrayAdapter<Address> {

		private int textViewResourceId;
		
	    protected LayoutInflater inflater;
	    
	    public ListAdapter(final Context context, final int textViewResourceId) {
	        super(context, textViewResourceId);
	        this.textViewResourceId = textViewResourceId;
	        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @SuppressLint({ "NewApi" })
		@Override
	    public void addAll(final Collection<? extends Address> collection) {
	    	// ArrayAdapter.addAll exists only from API 11. GINGERBREAD_MR1 is API 10, so older
	    	// devices add the items one at a time.
	    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
	    		super.addAll(collection);
	    	else
	    		for(final Address object : collection)
	    			super.add(object);
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Inflates a row only when no recycled view is offered, then rebinds both text fields
	    	// on every call.
	    	if(convertView == null) {
	            convertView = this.inflater.inflate(this.textViewResourceId, parent, false);
	        }
	        
	        final Address address = getItem(position);
	        
	        final TextView text1 = (TextView) convertView.findViewById(R.id.text1);
	        text1.setText(address.getAddressLine(0));

	        final TextView text2 = (TextView) convertView.findViewById(R.id.text2);
	        text2.setText(address.getAddressLine(1));
	        
	        return convertView;
	    }
	}
	
}
