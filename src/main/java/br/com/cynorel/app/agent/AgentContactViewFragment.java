/*
 * Shows one contact's details, loaded by AgentContactLoader for the id in ARG_CONTACT_ID. The
 * ViewSwitcher's child 0 holds the progress, error text and retry button; child 1 holds the
 * details. A load error shows the message and the retry button. An UnauthorizedException also
 * opens the auth screen for a result, and RESULT_OK restarts the loader. The "unread" menu item
 * resets the viewed flag on the row whose Uri is in ARG_DATA, then tells the activity.
 */
package br.com.cynorel.app.agent;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import br.com.cynorel.content.loader.AgentContactLoader;
import br.com.cynorel.content.model.AgentContact;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.content.model.UnauthorizedException;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Class that implements a contact view fragment.
 */
public class AgentContactViewFragment extends Fragment implements
	LoaderManager.LoaderCallbacks<AgentContact> {
	/**
	 * ARG_DATA carries the local row's content Uri, used for marking it unread. ARG_CONTACT_ID
	 * carries the id passed to the loader.
	 */
	public static final String ARG_DATA = "data";
	public static final String ARG_CONTACT_ID = "contactId";
	private static final int REQUEST_AUTH = 100;
	private View view;
	private ViewSwitcher switcher;
	private TextView errorText;
	private View progressBar;
	private View tryButton;
	/**
	 * Set when a load succeeds, so the click listeners read the contact that is currently shown.
	 */
	private AgentContact contact;

	/**
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Started here, after onCreateView, because onLoadFinished writes to the views found
		// there.
		getLoaderManager().initLoader(0, null, this);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_AUTH:
			if (resultCode == Activity.RESULT_OK) {
				// Resets child 0 to its progress state before reloading after a successful login.
				tryButton.setVisibility(View.GONE);
				errorText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				switcher.setDisplayedChild(0);
				getLoaderManager().restartLoader(0, null, this);
			}
			break;
		}
	}

	/**
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<AgentContact> onCreateLoader(int id, Bundle args) {
		// If the argument is missing, Bundle.getLong returns 0.
		long contactId = getArguments().getLong(ARG_CONTACT_ID);
		return new AgentContactLoader(getActivity(), contactId);
	}

	/**
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.agent_contact_view, menu);
	}

	/**
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.agent_contact_view, container, false);
		switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
		errorText = (TextView) view.findViewById(R.id.errorText);
		progressBar = view.findViewById(R.id.progressBar);
		tryButton = view.findViewById(R.id.tryButton);
		tryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				errorText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				getLoaderManager().restartLoader(0, null, AgentContactViewFragment.this);
			}
		});

		return view;
	}

	/**
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<AgentContact> loader, AgentContact data) {
		// The loader reports failures through getException rather than through data, which may be
		// null either way, so the exception is checked first.
		Exception ex = ((AgentContactLoader) loader).getException();

		if (ex != null) {
			progressBar.setVisibility(View.GONE);
			tryButton.setVisibility(View.VISIBLE);
			errorText.setText(ex.getMessage());
			errorText.setVisibility(View.VISIBLE);

			// The error stays visible behind the auth screen. If the login succeeds,
			// onActivityResult restarts the load.
			if (ex instanceof UnauthorizedException) {
				Intent intent = new Intent(getActivity(), AgentAuthActivity.class);
				startActivityForResult(intent, REQUEST_AUTH);
			}
		} else if (data == null) {
			progressBar.setVisibility(View.GONE);
			errorText.setText(R.string.error_contact_not_found);
			errorText.setVisibility(View.VISIBLE);
		} else {
			contact = data;

			((TextView) view.findViewById(R.id.nameText)).setText(data.contactName);
			((TextView) view.findViewById(R.id.messageText)).setText(data.contactMessage);

			// An empty phone hides the whole phone row rather than showing a blank field.
			if (! TextUtils.isEmpty(data.contactPhone)) {
				((TextView) view.findViewById(R.id.phoneText)).setText(data.contactPhone);
				view.findViewById(R.id.phoneIcon).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call directly instead of opening the dialer,
						// which needs the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(AppUtils.toPhoneUri(contact.contactPhone));
						startActivity(intent);
					}
				});
			} else {
				view.findViewById(R.id.phoneLayout).setVisibility(View.GONE);
			}

			if (! TextUtils.isEmpty(data.contactEmail)) {
				((TextView) view.findViewById(R.id.emailText)).setText(data.contactEmail);
				view.findViewById(R.id.emailIcon).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.fromParts("mailto", contact.contactEmail, null));
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_email_agent));
						startActivity(Intent.createChooser(intent, getString(R.string.Send_through)));
					}
				});
			} else {
				view.findViewById(R.id.emailLayout).setVisibility(View.GONE);
			}

			// Any other entity value leaves realtyText unchanged.
			switch (data.entity) {
			case Release.ENTITY:
				((TextView) view.findViewById(R.id.realtyText)).setText(R.string.Release);
				break;
			case ForSale.ENTITY:
				((TextView) view.findViewById(R.id.realtyText)).setText(R.string.For_sale);
				break;
			case ForRent.ENTITY:
				((TextView) view.findViewById(R.id.realtyText)).setText(R.string.For_rent);
				break;
			}

			view.findViewById(R.id.realtyIcon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.startViewActivity(getActivity(), contact.entity, contact.entityId);
				}
			});

			SimpleDateFormat format = (SimpleDateFormat) DateFormat.getInstance();
			format.applyPattern(getString(R.string.format_timestamp));
			((TextView) view.findViewById(R.id.dateText)).setText(format.format(data.createdDate));

			// Switches from the progress/error child to the filled-in details.
			switcher.setDisplayedChild(1);
		}
	}

	/**
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<AgentContact> loader) {
		/* Not implemented */
	}

	/**
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		if (item.getItemId() == R.id.menu_unread) {
			AgentContactActivity activity = (AgentContactActivity) getActivity();
			Uri uri = (Uri) getArguments().getParcelable(ARG_DATA);
			ContentValues values = new ContentValues();
			// Sets viewed back to 0, undoing what the list's item click sets.
			values.put("viewed", Integer.valueOf(0));
			activity.getContentResolver().update(uri, values, null, null);
			activity.onMarkAsUnread();
			consumed = true;
		}

		return consumed;
	}
}
