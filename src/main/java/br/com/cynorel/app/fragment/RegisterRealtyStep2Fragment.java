/*
 * Second wizard step: loads companies near the coordinates chosen in step one, for the chosen
 * action. The user can check several of them, and their ids and names are stored in the shared
 * RegisterRealty before advancing. onActivityCreated sets up a multiple-choice list and starts
 * loader 0. onLoadFinished shows an error with a retry button, a not-found message, or switches
 * the ViewSwitcher to child 1 and fills the adapter. nextStep refuses to advance until at least
 * one company is checked.
 */
package br.com.cynorel.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import br.com.cynorel.app.RegisterRealtyActivity;
import br.com.cynorel.content.loader.CompaniesAroundLoader;
import br.com.cynorel.content.model.Company;
import br.com.cynorel.content.model.RegisterRealty;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

import java.util.Collection;
import java.util.List;

public class RegisterRealtyStep2Fragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Company>> {

	private ListAdapter adapter;
	private ViewSwitcher switcher;
	private ProgressBar progressBar;
	private TextView errorText;
	private Button tryButton;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		
		this.adapter = new ListAdapter(activity, android.R.layout.simple_list_item_checked);
		
		final ListView listView = getListView();
		// Multiple choice lets several companies be checked. getCheckedItemIds returns ids only
		// because the adapter reports stable ids.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(this.adapter);
		
		// initLoader reuses an existing loader and its result after re-creation instead of
		// querying again.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.register_realty_2, container, false);
		this.switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
		view.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RegisterRealtyStep2Fragment.this.nextStep();
			}
		});
		this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		this.errorText = (TextView) view.findViewById(R.id.errorText);
		this.tryButton = (Button) view.findViewById(R.id.tryButton);
		return view;
	}
	
	public Loader<List<Company>> onCreateLoader(int id, Bundle args) {
		final RegisterRealtyActivity activity = (RegisterRealtyActivity) getActivity();
		final RegisterRealty register = activity.register;
		
		// Reads the coordinates and the action that step one wrote into the shared register.
		return new CompaniesAroundLoader(activity, register.latitude, register.longitude, register.getActionString());
	}
	
	public void onLoadFinished(Loader<List<Company>> loader, List<Company> data) {
		final Exception exception = ((CompaniesAroundLoader) loader).getException();
		
		if(exception != null){
			this.progressBar.setVisibility(View.GONE);
			this.errorText.setText(exception.getMessage());
			this.errorText.setVisibility(View.VISIBLE);
			this.tryButton.setVisibility(View.VISIBLE);
			// A new listener is set on each failure and replaces the previous one. The retry
			// restores the loading state and calls restartLoader so a fresh query runs instead of
			// the failed result being reused.
			this.tryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					RegisterRealtyStep2Fragment.this.progressBar.setVisibility(View.VISIBLE);
					RegisterRealtyStep2Fragment.this.errorText.setVisibility(View.GONE);
					
					getLoaderManager().restartLoader(0, null, RegisterRealtyStep2Fragment.this);
				}
			});
		}else if(data == null || data.size() < 1){
			this.progressBar.setVisibility(View.GONE);
			this.errorText.setText(R.string.No_company_found_for_register);
			this.errorText.setVisibility(View.VISIBLE);
		}else{
			this.switcher.setDisplayedChild(1);
			this.adapter.clear();
			this.adapter.addAll(data);
		}
	}
	
	public void onLoaderReset(Loader<List<Company>> loader) {
		
	}
	
	private void nextStep(){
		final ListView listView = getListView();
		// The ids come from the adapter's getItemId, so they are Company ids, not list positions.
		final long[] itemIds = listView.getCheckedItemIds();	
		final int length = itemIds.length;
		
		final RegisterRealtyActivity activity = (RegisterRealtyActivity) getActivity();
		
		if(length >= 1){
			final String[] names = new String[length];
			final SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
			
			// walk every list position, collecting the names of the checked ones
			for(int i = 0, j = 0; i < this.adapter.getCount() && j < length; ++i){
				if(checkedItemPositions.get(i)){
					names[j++] = this.adapter.getItem(i).name;
				}
			}
			
			final RegisterRealty register = activity.register;
			register.companyIds = itemIds;
			register.companyNames = names;
			
			activity.nextStep();
		}else{
			// With nothing checked, the register is left unchanged and the wizard stays on this
			// step.
			ToastHelper.show(activity, R.string.error_no_company_selected, Toast.LENGTH_SHORT);
		}
	}
	
	private class ListAdapter extends ArrayAdapter<Company> {

		private int textViewResourceId;
		
	    protected LayoutInflater inflater;
	    
	    public ListAdapter(final Context context, final int textViewResourceId) {
	        super(context, textViewResourceId);
	        this.textViewResourceId = textViewResourceId;
	        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @SuppressLint({ "NewApi" })
		@Override
	    public void addAll(final Collection<? extends Company> collection) {
	    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
	    		super.addAll(collection);
	    	else
	    		for(final Company object : collection)
	    			super.add(object);
	    }
	    
	    /**
	     * Returns the company's own id. Together with hasStableIds, this lets the list report
	     * checked companies by id.
	     */
	    public long getItemId(final int position) {
	        return this.getItem(position).id;
	    }
	    
	    public boolean hasStableIds() {
	        return true;
	    }
	    
	    /**
	     * Binds only the company name into the system checked-row layout. The check mark is drawn
	     * by the ListView from its checked state.
	     */
	    public View getView(final int position, View convertView, final ViewGroup parent) {
	    	if(convertView == null) {
	            convertView = this.inflater.inflate(this.textViewResourceId, parent, false);
	        }
	        
	        final Company company = getItem(position);
	        
	        final TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
	        text1.setText(company.name);
	        
	        return convertView;
	    }
	}

}
