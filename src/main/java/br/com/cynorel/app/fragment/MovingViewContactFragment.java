/*
 * Shows a contact form for one property entity of a company and sends it to the server, with
 * shortcuts to phone the company or open its online contact page. All inputs come from the
 * fragment arguments read in onCreate, and the company must be present because its logo and name
 * are used. The form is filled from the saved instance state, else from ContactPreferences, else
 * from the device user profile through UserProfileLoader. The send button validates, stores the
 * fields as preferences, then runs SendContactTask, which posts through MovingRest behind a
 * progress dialog. Phone, agent, call and sent-contact events go to Analytics with the company
 * name as action and trackerId as label.
 */
package br.com.cynorel.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cynorel.app.MovingApplication;
import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.content.UserProfileFacade.UserProfile;
import br.com.cynorel.content.loader.UserProfileLoader;
import br.com.cynorel.content.model.Company;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.preferences.ContactPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.LazyImageLoader;
import br.com.cynorel.utils.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * A {@link Fragment} subclass.
 * Contém a tela de contato para efetuar contato com a imobiliária
 */
public class MovingViewContactFragment extends Fragment implements LoaderCallbacks<UserProfile> {
	/**
	 * Argument keys the caller must put in the bundle; ARG_COMPANY must hold a Company, since its
	 * logoUrl and name are dereferenced without checks.
	 */
	public static final String ARG_COMPANY = "company";
	public static final String ARG_ENTITY = "entity";
	public static final String ARG_ENTITY_ID = "entityId";
	public static final String ARG_CONTACT_PHONE = "contactPhone";
	public static final String ARG_CONTACT_ONLINE_URL = "contactOnlineUrl";
	public static final String ARG_TRACKER_ID = "trackerId";
	/**
	 * The same keys name the fields in the saved instance state and in the contact preferences
	 * editor.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_MESSAGE = "message";
	private int entity;
	private long entityId;
	private Company company;
	private String contactPhone;
	private String contactOnlineUrl;
	private String trackerId;
	private EditText nameEdit;
	private EditText phoneEdit;
	private EditText emailEdit;
	private EditText messageEdit;
	/**
	 * Holds the running send task so onDestroy can stop it; it stays null until the first send and
	 * is reset to null when the progress dialog is cancelled.
	 */
	private SendContactTask sendContactTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() must not return null here, so the fragment has to be created with
		// setArguments.
		final Bundle args = getArguments();
		entity = args.getInt(ARG_ENTITY);
		entityId = args.getLong(ARG_ENTITY_ID);
		company = (Company) args.getSerializable(ARG_COMPANY);
		contactPhone = args.getString(ARG_CONTACT_PHONE);
		contactOnlineUrl = args.getString(ARG_CONTACT_ONLINE_URL);
		trackerId = args.getString(ARG_TRACKER_ID);
	}

	@Override
	public Loader<UserProfile> onCreateLoader(int id, Bundle args) {
		// Only one loader is started, with id 0, and only when no saved contact name exists.
		return new UserProfileLoader(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		View view = inflater.inflate(R.layout.moving_view_contact, container, false);
		
		// Carrega a logo da imobiliária
		LazyImageLoader imageLoader = LazyImageLoader.getInstance(activity);
		final ImageView companyView = (ImageView) view.findViewById(R.id.companyView);
		imageLoader.displayImage(company.logoUrl, companyView);
		
		// Evento OnClick do botão para abrir o dialog de telefone 
		if (!TextUtils.isEmpty(contactPhone)) {
			view.findViewById(R.id.phoneButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Inicializa o tracker Analytics
					MovingApplication application = (MovingApplication) getActivity().getApplication();
					Tracker t = application.getTracker();
					t.send(new HitBuilders.EventBuilder()
						  .setCategory("Phone")
						  .setAction(company.name)
						  .setLabel(trackerId)
						  .build());
					
					// Exibe o dialog com o número de telefone para a imobiliária
					Bundle args = new Bundle();
					args.putString(TelephoneDialog.ARG_PHONE, contactPhone);
					args.putString(TelephoneDialog.ARG_COMPANY, company.name);
					args.putString(TelephoneDialog.ARG_TRACKER_ID, trackerId);
					
					TelephoneDialog dialog = new TelephoneDialog();
					dialog.setArguments(args);
					// The dialog is shown through the child fragment manager, so it belongs to
					// this fragment rather than to the activity.
					dialog.show(getChildFragmentManager(), "telephone");
				}
			});
		} else {
			view.findViewById(R.id.phoneButton).setVisibility(View.GONE);
		}
		
		// Evento OnClick para abrir o site da imobiliária
		View agentButton = view.findViewById(R.id.agentButton);
		// The agent button is optional in the layout, so a layout without it skips this block
		// entirely.
		if (agentButton != null) {
			if (!TextUtils.isEmpty(contactOnlineUrl)) {
				agentButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Inicializa o tracker Analytics
						MovingApplication application = (MovingApplication) getActivity().getApplication();
						Tracker t = application.getTracker();
						t.send(new HitBuilders.EventBuilder()
							  .setCategory("Agent")
							  .setAction(company.name)
							  .setLabel(trackerId)
							  .build());
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The contact page opens in whatever app handles ACTION_VIEW for the URL.
						intent.setData(Uri.parse(contactOnlineUrl));
						
						startActivity(intent);
					}
				});
			} else {
				agentButton.setVisibility(View.GONE);
			}
		}
		
		// Botão enviar
		view.findViewById(R.id.sendButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Esconde o teclado digita na tela
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				// The keyboard is closed on every tap, whether or not the form then passes
				// validation.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				if (validateForm()) {
					// Salva as preferências do Contato
					savePreferences();
					
					// Envia o formulário de contato 
					sendContactTask = new SendContactTask();
					sendContactTask.execute();
				}
			}
		});

		nameEdit = (EditText) view.findViewById(R.id.nameEdit);
		phoneEdit = (EditText) view.findViewById(R.id.phoneEdit);
		emailEdit = (EditText) view.findViewById(R.id.emailEdit);
		messageEdit = (EditText) view.findViewById(R.id.messageEdit);
		
		// Fill order: a recreated view restores what was typed; a fresh view uses stored
		// preferences when a name was saved, otherwise the profile loader.
		if (savedInstanceState == null) {
			// Exibe os dados conforme as preferências
			ContactPreferences prefs = ContactPreferences.getInstance(activity);
			if (prefs.getName() != null) {
				nameEdit.setText(prefs.getName());
				phoneEdit.setText(prefs.getPhone());
				emailEdit.setText(prefs.getEmail());
				messageEdit.setText(prefs.getMessage());
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// On devices below Ice Cream Sandwich no profile lookup is made and the fields
				// start empty.
				getLoaderManager().initLoader(0, null, this);
			}
			
			// Exibe a mensagem padrão se estiver vazio
			if (messageEdit.getEditableText().length() < 1) {
				messageEdit.setText(R.string.contact_default_message);
			}
		} else {
			nameEdit.setText(savedInstanceState.getString(KEY_NAME));
			phoneEdit.setText(savedInstanceState.getString(KEY_PHONE));
			emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
			messageEdit.setText(savedInstanceState.getString(KEY_MESSAGE));
		}
		
		return view;
	}

	/**
	 * A message still being sent is cancelled with its dialog, so the task does not end on a
	 * screen that is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when nothing was sent or when the user cancelled the progress dialog, which already
		// cancelled the task.
		if (sendContactTask != null) {
			sendContactTask.cancel(true);
			sendContactTask.dialog.dismiss();
		}
	}

	@Override
	public void onLoadFinished(Loader<UserProfile> loader, UserProfile data) {
		// A null profile leaves the fields as they are; the message field is never overwritten
		// from the profile.
		if (data != null) {
			nameEdit.setText(data.displayName);
			phoneEdit.setText(data.phone);
			emailEdit.setText(data.email);
		}
	}

	@Override
	public void onLoaderReset(Loader<UserProfile> loader) {
		// Do nothing
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateView when savedInstanceState is not null.
		outState.putString(KEY_NAME, nameEdit.getText().toString());
		outState.putString(KEY_PHONE, phoneEdit.getText().toString());
		outState.putString(KEY_EMAIL, emailEdit.getText().toString());
		outState.putString(KEY_MESSAGE, messageEdit.getText().toString());
	}
	
	private void savePreferences() {
		ContactPreferences prefs = ContactPreferences.getInstance(getActivity());
		// clear() drops every key in the preferences before the four fields are written, and
		// commit() writes them synchronously.
		SharedPreferences.Editor editor = prefs.getEditor().clear();
		editor.putString(KEY_NAME, nameEdit.getText().toString());
		editor.putString(KEY_PHONE, phoneEdit.getText().toString());
		editor.putString(KEY_EMAIL, emailEdit.getText().toString());
		editor.putString(KEY_MESSAGE, messageEdit.getText().toString());
		
		editor.commit();
	}
	
	/**
	 * Valida se o formulário foi preenchido
	 * 
	 * @return true se nome, telefone e e-mail foram preenchidos
	 */
	private boolean validateForm() {
		Activity activity = getActivity();
		String message;
		boolean validation = false;
		
		String name = nameEdit.getText().toString();
		// Fields are checked in order name, phone, email and only the first empty one is reported;
		// for example a name of "  " trims to length 0 and shows the Name toast. The message is
		// never checked.
		if (name.trim().length() < 1) {
			message = getString(R.string.validate_not_empty, getText(R.string.Name));
			ToastHelper.show(activity, message, Toast.LENGTH_LONG);
		} else if (phoneEdit.getText().toString().trim().length() < 1) {
			message = getString(R.string.validate_not_empty, getText(R.string.Phone));
			ToastHelper.show(activity, message, Toast.LENGTH_LONG);
		} else if (emailEdit.getText().toString().trim().length() < 1) {
			message = getString(R.string.validate_not_empty, getText(R.string.Email));
			ToastHelper.show(activity, message, Toast.LENGTH_LONG);
		} else {
			validation = true;
		}
		
		return validation;
	}

	/**
	 * AsyncTask para enviar o formulário de contato 
	 */
	private class SendContactTask extends AsyncTask<Void, Void, Object> {
		/**
		 * Created in onPreExecute; onDestroy also dismisses it.
		 */
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// Exibe o ProgressDialog
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.Wait_Sending_Contact));
			// Touches outside do not close it, but the back key cancels it and fires the listener
			// below.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancela a tarefa ao cancelar no ProgressDialog
					if (sendContactTask != null) {
						sendContactTask.cancel(true);
						// Clearing the field keeps onDestroy from cancelling this task again.
						sendContactTask = null;
					}
				}
			});
			dialog.show();
		}

		@Override
		protected Object doInBackground(Void... params) {
			String name = nameEdit.getEditableText().toString();
			String phone = phoneEdit.getEditableText().toString();
			String email = emailEdit.getEditableText().toString();
			String message = messageEdit.getEditableText().toString();

			// A null result means the send succeeded; any exception is returned as the result
			// instead of being thrown, so onPostExecute decides what to show.
			Object result = null;
			try {
				MovingRest rest = MovingRest.getInstance(getActivity());
				rest.sendContact(entity, entityId, name, phone, email, message);
			} catch (Exception e) {
				result = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The progress dialog is closed in every case before the result is looked at.
			dialog.dismiss();
			
			// A cancelled task shows neither an error nor a confirmation.
			if (!isCancelled()) {
				if (result instanceof Exception) {
					AlertSupportDialog dialog = new AlertSupportDialog();
					// The exception's message is passed as the alert text.
					dialog.setArguments(((Exception) result).getMessage());
					dialog.show(getChildFragmentManager(), "dialog");
				} else {
					// Success shows a toast and records the "Email" Analytics event.
					ToastHelper.show(getActivity(), R.string.Contact_sent, Toast.LENGTH_LONG);
					
					// Inicializa o tracker Analytics
					MovingApplication application = (MovingApplication) getActivity().getApplication();
					Tracker t = application.getTracker();
					t.send(new HitBuilders.EventBuilder()
						  .setCategory("Email")
						  .setAction(company.name)
						  .setLabel(trackerId)
						  .build());
				}
			}
		}
	}
	
	/**
	 * Shows the company phone number with Call and Close buttons; it reads the company name, phone
	 * and tracker id from its arguments.
	 */
	public static class TelephoneDialog extends DialogFragment {
		static final String ARG_COMPANY = "company";
		static final String ARG_PHONE = "phone";
		static final String ARG_TRACKER_ID = "trackerId";
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			Activity activity = getActivity();
			Bundle args = getArguments();
			final String company = args.getString(ARG_COMPANY);
			final String phone = args.getString(ARG_PHONE);
			final String trackerId = args.getString(ARG_TRACKER_ID);
			
			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// The layout is inflated with no parent because the AlertDialog becomes its container.
			View view = inflater.inflate(R.layout.dialog_contact_phone, null);
			TextView phoneText = (TextView) view.findViewById(R.id.phoneText);
			phoneText.setText(phone);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view)
				.setPositiveButton(R.string.Call, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Inicializa o tracker Analytics
						MovingApplication application = (MovingApplication) getActivity().getApplication();
						Tracker t = application.getTracker();
						t.send(new HitBuilders.EventBuilder()
							  .setCategory("Call")
							  .setAction(company)
							  .setLabel(trackerId)
							  .build());
						
						// ACTION_CALL places the call directly instead of only opening the dialer
						// with the number.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(AppUtils.toPhoneUri(phone));
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
				  	@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
}
