package br.com.cynorel.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cynorel.app.extras.GalleryAdapter;
import br.com.cynorel.content.model.Features;
import br.com.cynorel.content.model.Realty;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;

/**
 * A {@link Fragment} subclass.
 * Contém a ficha do imóvel: galeria, vídeo, dados e, quando configurado, o contato. Subclasses
 * fill the fields of their realty type in createContent.
 */
public abstract class MovingViewDataFragment extends Fragment {
	/**
	 * Argument key for the Serializable Realty; it is required.
	 */
	public static final String ARG_DATA = "data";

	/** The TableRow params of the label cells of the prices table */
	protected static final TableRow.LayoutParams priceParams = new TableRow.LayoutParams();
	/** The TableRow params of the label cells of the details table */
	protected static final TableRow.LayoutParams detailsParams = new TableRow.LayoutParams();

	/**
	 * Each feature bit of Features with its label, in the order the labels are listed.
	 */
	private static final int[][] FEATURES = {
		{ Features.TERRACE, R.string.feature_terrace },
		{ Features.GOURMET_TERRACE, R.string.feature_gourmet_terrace },
		{ Features.HOME_THEATER, R.string.feature_home_theater },
		{ Features.CLOSET, R.string.feature_closet },
		{ Features.OFFICE, R.string.feature_office },
		{ Features.MAID_BATHROOM, R.string.feature_maid_bathroom },
		{ Features.PRIVATE_DEPOSIT, R.string.feature_private_deposit },
		{ Features.GRILL, R.string.feature_grill },
		{ Features.GOURMET_PLACE, R.string.feature_gourmet_place },
		{ Features.SWIMMING_POOL, R.string.feature_swimming_pool },
		{ Features.SOLARIUM, R.string.feature_solarium },
		{ Features.SAUNA, R.string.feature_sauna },
		{ Features.SPORT_COURT, R.string.feature_sport_court },
		{ Features.SPORT_FIELD, R.string.feature_sport_field },
		{ Features.FITNESS, R.string.feature_fitness },
		{ Features.SPA, R.string.feature_spa },
		{ Features.ASSEMBLY_ROOM, R.string.feature_assembly_room },
		{ Features.GAME_ROOM, R.string.feature_game_room },
		{ Features.PLAYGROUND, R.string.feature_playground },
		{ Features.BRINQUEDOTECA, R.string.feature_brinquedoteca },
		{ Features.HELIPAD, R.string.feature_helipad },
		{ Features.LAKE, R.string.feature_lake }
	};

	/**
	 * The record passed as "data" by the activity's factoryDataFragment.
	 */
	protected Realty realty;

	/**
	 * Set by addTableRow; subclasses reset it before the detail rows and hide the details
	 * section when it stays false.
	 */
	protected boolean hasDetail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.moving_view_data, container, false);

		// realty must be read before createContent, which uses it throughout.
		realty = (Realty) getArguments().getSerializable(ARG_DATA);

		createContent(view);

		return view;
	}

	/**
	 * Fills the view with the fields of the realty.
	 */
	protected abstract void createContent(View view);

	/**
	 * The analytics label of the realty, also handed to the contact fragment.
	 */
	protected abstract String getTrackerIdentifier();

	/**
	 * Adds a label and value row to the table. The rows alternate their background: the first
	 * uses line_upper, the second line_even_upper.
	 */
	protected void addTableRow(TableLayout table, TableRow.LayoutParams params, int labelResId, String value) {
		Context context = table.getContext();
		// getDimension gives pixels; the value is truncated to an int.
		int rowPadding = (int) context.getResources().getDimension(R.dimen.table_row_padding);

		// The label text view
		TextView textView = new TextView(context);
		textView.setLayoutParams(params);
		textView.setText(labelResId);
		// The horizontal paddings here are raw pixels, not scaled by density; only rowPadding
		// comes from the dimension resource.
		textView.setPadding(2, rowPadding, 8, rowPadding);
		textView.setTextAppearance(context, R.style.TextLabel);

		// The value text view
		TextView valueView = new TextView(context);
		valueView.setTextAppearance(context, R.style.TextInfo);
		valueView.setPadding(2, rowPadding, 2, rowPadding);
		valueView.setText(value);

		// The table row
		TableRow row = new TableRow(context);
		row.addView(textView);
		row.addView(valueView);
		table.addView(row);
		// The parity is tested after the row is added, so the count includes it: first row gives
		// 1, odd, line_upper; second gives 2, even, line_even_upper. Any other child already in
		// the table shifts this alternation.
		if ((table.getChildCount() & 1) == 0) {
			row.setBackgroundResource(R.drawable.line_even_upper);
		} else {
			row.setBackgroundResource(R.drawable.line_upper);
		}

		// Any added row marks the details as present; subclasses reset the flag before their
		// detail rows.
		hasDetail = true;
	}

	/**
	 * Shows the pictures in a pager; a tap on a picture opens the full gallery at it. Without
	 * pictures the gallery is hidden.
	 */
	protected void createViewGallery(View view) {
		View galleryLayout = view.findViewById(R.id.galleryLayout);

		// A null array and an empty one both hide the gallery.
		if (realty.pictures == null || realty.pictures.length < 1) {
			galleryLayout.setVisibility(View.GONE);
		} else {
			// The window size is handed to the adapter so the pictures are sized to the screen.
			Point point = AppUtils.getWindowDimentions(getActivity());
			// The child fragment manager ties the adapter's fragments to this fragment rather than
			// to the activity.
			GalleryAdapter adapter = new GalleryAdapter(getChildFragmentManager(), realty.pictures, ImageView.ScaleType.CENTER_CROP, point.x, point.y);

			ViewPager galleryPager = (ViewPager) view.findViewById(R.id.galleryPager);
			galleryPager.setAdapter(adapter);
			galleryLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the first video of the realty in a video app or browser; hidden without videos.
	 */
	protected void createViewVideo(View view) {
		View videoButton = view.findViewById(R.id.videoButton);

		// Only the first video is looked at: an empty first entry hides the button even when later
		// entries exist.
		if (realty.videos == null || realty.videos.length < 1 || TextUtils.isEmpty(realty.videos[0])) {
			videoButton.setVisibility(View.GONE);
		} else {
			videoButton.setVisibility(View.VISIBLE);
			videoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The URI is read from realty at click time.
					intent.setData(Uri.parse(realty.videos[0]));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * When the contact has no tab of its own (contact_in_first_tab), the contact form is shown
	 * at the end of the data tab.
	 */
	protected void createViewContact(View view) {
		View contactContainer = view.findViewById(R.id.contactFragment);

		// The choice comes from a boolean resource, so it can differ between configurations.
		if (getResources().getBoolean(R.bool.contact_in_first_tab)) {
			contactContainer.setVisibility(View.VISIBLE);

			// The fragment is added only when the container is empty, so re-creation does not
			// stack duplicates.
			final FragmentManager fm = getChildFragmentManager();
			if (fm.findFragmentById(R.id.contactFragment) == null) {
				Bundle args = new Bundle();
				args.putInt(MovingViewContactFragment.ARG_ENTITY, realty.getEntity());
				args.putLong(MovingViewContactFragment.ARG_ENTITY_ID, realty.id);
				args.putSerializable(MovingViewContactFragment.ARG_COMPANY, realty.company);
				args.putString(MovingViewContactFragment.ARG_CONTACT_PHONE, realty.contactPhone);
				args.putString(MovingViewContactFragment.ARG_CONTACT_ONLINE_URL, realty.contactOnlineUrl);
				args.putString(MovingViewContactFragment.ARG_TRACKER_ID, getTrackerIdentifier());

				MovingViewContactFragment fragment = new MovingViewContactFragment();
				fragment.setArguments(args);

				// replace puts the contact fragment into the contactFragment container.
				fm.beginTransaction().replace(R.id.contactFragment, fragment).commit();
			}
		} else {
			contactContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Lists the labels of the feature bits that are set, separated by commas, for example
	 * "Piscina, Sauna" for SWIMMING_POOL | SAUNA. Unknown bits are ignored.
	 */
	protected String decodeFeatures(Integer features) {
		StringBuilder builder = new StringBuilder();

		// A null value gives an empty string.
		if (features != null) {
			for (int[] feature : FEATURES) {
				// Labels follow the order of FEATURES, not the order of the bit values.
				if ((features & feature[0]) != 0) {
					// The separator goes only between labels, never before the first one.
					if (builder.length() > 0)
						builder.append(", ");
					builder.append(getString(feature[1]));
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Builds a text like "Rua A, 10\nCentro - Cidade - SP", the same way the map tab shows it.
	 * Empty parts are skipped.
	 */
	protected String getAddressToShow(Context context) {
		StringBuilder addressBuilder = new StringBuilder();

		if (!TextUtils.isEmpty(realty.address)) {
			addressBuilder.append(realty.address);

			// The number is shown only together with a street; a number without a street is
			// dropped.
			if (!TextUtils.isEmpty(realty.addressNumber)) {
				addressBuilder.append(", ");
				addressBuilder.append(realty.addressNumber);
			}
			addressBuilder.append("\n");
		}

		// Without a street the text starts here, for example "Centro - Cidade - SP".
		if (!TextUtils.isEmpty(realty.neighborhood)) {
			addressBuilder.append(realty.neighborhood);
		}

		if (!TextUtils.isEmpty(realty.city)) {
			if (addressBuilder.length() > 0)
				addressBuilder.append(" - ");
			addressBuilder.append(realty.city);
		}

		if (!TextUtils.isEmpty(realty.state)) {
			if (addressBuilder.length() > 0)
				addressBuilder.append(" - ");
			addressBuilder.append(realty.state);
		}

		return addressBuilder.toString();
	}
}
