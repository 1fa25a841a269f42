/*
 * Third wizard step: collects the number of bedrooms, the area and the price. It can ask
 * SuggestPriceLoader for a price based on the action, category and coordinates from the earlier
 * steps plus the area and bedrooms typed here, and it writes the result into the price field. The
 * suggest button checks that area is filled before restarting loader 0. The next button copies
 * each non-empty field into the shared RegisterRealty and advances.
 */
package br.com.cynorel.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cynorel.app.RegisterRealtyActivity;
import br.com.cynorel.content.loader.SuggestPriceLoader;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.RegisterRealty;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

public class RegisterRealtyStep3Fragment extends Fragment implements LoaderManager.LoaderCallbacks<Double> {

	private EditText bedroomsEdit;
	private EditText areaEdit;
	private EditText priceEdit;
	private ProgressBar progressBar;
	private TextView errorText;
	
	private static final String KEY_BEDROOMS = "bedrooms";
	private static final String KEY_AREA = "area";
	private static final String KEY_PRICE = "price";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.register_realty_3, container, false);
		
		this.bedroomsEdit = (EditText) view.findViewById(R.id.bedroomsEdit);
		this.areaEdit = (EditText) view.findViewById(R.id.areaEdit);
		this.priceEdit = (EditText) view.findViewById(R.id.priceEdit);
		view.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextStep();
			}
		});
		view.findViewById(R.id.suggestButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validation must come first, because onCreateLoader parses the area with
				// Integer.valueOf, which throws on empty text.
				if(RegisterRealtyStep3Fragment.this.validadeFormForSuggestion())
					getLoaderManager().restartLoader(0, null, RegisterRealtyStep3Fragment.this);
			}
		});
		
		this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		this.errorText = (TextView) view.findViewById(R.id.errorText);
		
		// Restores the three fields as the text saved in onSaveInstanceState.
		if(savedInstanceState != null){
			this.bedroomsEdit.setText(savedInstanceState.getString(KEY_BEDROOMS));
			this.areaEdit.setText(savedInstanceState.getString(KEY_AREA));
			this.priceEdit.setText(savedInstanceState.getString(KEY_PRICE));
		}
		
		return view;
	}
	
	public Loader<Double> onCreateLoader(int id, Bundle args) {
		this.progressBar.setVisibility(View.VISIBLE);
		this.errorText.setVisibility(View.GONE);
		final RegisterRealtyActivity activity = (RegisterRealtyActivity) getActivity();
		final RegisterRealty register = activity.register;
		
		// action is the step-one spinner position: 0 selects the sale entity and any other
		// position selects rent.
		final int entity = register.action == 0 ? ForSale.ENTITY : ForRent.ENTITY;
		final Integer area = Integer.valueOf(this.areaEdit.getEditableText().toString());
		
		final String bedrooms = this.bedroomsEdit.getEditableText().toString();
		// Bedrooms is optional: empty text is passed as null instead of being parsed.
		final Integer bedroomsInt = TextUtils.isEmpty(bedrooms) ? null : Integer.valueOf(bedrooms);
		
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Hides the keyboard once the request is built, so the result and any error stay visible.
    	imm.hideSoftInputFromWindow(this.bedroomsEdit.getWindowToken(), 0);
		
		return new SuggestPriceLoader(activity, entity, register.category, register.latitude, register.longitude, area, bedroomsInt);
	}
	
	public void onLoadFinished(Loader<Double> loader, Double data) {
		final Exception exception = ((SuggestPriceLoader) loader).getException();
		// Hidden before branching, so the spinner stops in every outcome.
		this.progressBar.setVisibility(View.GONE);
		if(exception != null){
			this.errorText.setText(exception.getMessage());
			this.errorText.setVisibility(View.VISIBLE);
		}else if(data == null){
			this.errorText.setText(R.string.No_suggested_value_found);
			this.errorText.setVisibility(View.VISIBLE);
		}else{
			// intValue drops the fraction, so a suggestion of 1234.9 is shown as 1234.
			this.priceEdit.setText(String.valueOf(data.intValue()));
		}
	}
	
	public void onLoaderReset(Loader<Double> loader) {
		
	}
	
	/**
	 * Saves the raw text of all three fields, including any suggested price already filled in.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_BEDROOMS, this.bedroomsEdit.getText().toString());
		outState.putString(KEY_AREA, this.areaEdit.getText().toString());
		outState.putString(KEY_PRICE, this.priceEdit.getText().toString());
	}
	
	private void nextStep(){
		final RegisterRealtyActivity activity = (RegisterRealtyActivity) getActivity();
		
		final RegisterRealty register = activity.register;
		// Empty fields are skipped, so the register keeps whatever value it already held for them.
		String text = this.bedroomsEdit.getEditableText().toString();
		if(!TextUtils.isEmpty(text))
			register.bedrooms = Integer.valueOf(text);
		
		text = this.areaEdit.getEditableText().toString();
		if(!TextUtils.isEmpty(text))
			register.area = Integer.valueOf(text);
		
		text = this.priceEdit.getEditableText().toString();
		if(!TextUtils.isEmpty(text))
			register.price = Integer.valueOf(text);
		
		activity.nextStep();
	}
	
	/**
	 * Returns true only when area has text, because it is the one field the suggestion needs.
	 * Otherwise a toast names the missing field.
	 */
	private boolean validadeFormForSuggestion(){
		boolean validate = false;
		
		final String areaVal = this.areaEdit.getEditableText().toString();
		if(TextUtils.isEmpty(areaVal)){
			final String error = getString(R.string.validate_not_empty, getText(R.string.Area));
			ToastHelper.show(getActivity(), error, Toast.LENGTH_LONG);
		}else{
			validate = true;
		}
		
		return validate;
	}

}
