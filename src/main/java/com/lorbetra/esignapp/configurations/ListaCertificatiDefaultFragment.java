/*
 * Shows the logged-in user's certificates as a single-choice preference list and saves the chosen
 * one as the user's default. onCreate takes the list from the saved state on recreation, or from
 * the fragment arguments on first creation. It appends a synthetic deselect entry at the end and
 * preselects the default held by the static SettingsHamburgerFragment.utenteLoggato. A change in
 * the list sets certificatoDefault and actionOnDb, then starts EseguiOperazioniSuDB, which writes
 * the choice to the database on a background thread and reloads the static user. The listener and
 * the task share this fragment's fields, so actionOnDb must be set before execute().
 */
package com.lorbetra.esignapp.configurations;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.lorbetra.esignapp.LoginActivity;
import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.utility.Utils;

import java.util.ArrayList;

public class ListaCertificatiDefaultFragment extends PreferenceFragment {

	public static final String ARG_ITEM_ID = "listaCertificati";
	private static final String TAG = "ListaCertificatiDefFrag";
	private int userId;
	private int indexCertifSelected;
	
	private String password;
	private String username;
	private String defaultUserId;
	private String defaultCertif;
	
	private Cert certificatoDefault;
	private ListPreference listPreferenceCertificati;
	private ProgressDialog pDialogM;
	private String actionOnDb;
	private ArrayList<Cert> listaCertificati;
	private ArrayList<String> listaCertificatiToString;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		addPreferencesFromResource(R.xml.pref_certif_list);
		// Get the intent that started this activity
	    Intent intent = getActivity().getIntent();
	    // Credentials come from the host activity's intent, not from the fragment arguments; when
	    // the intent or its extras are missing, both stay null.
	    if (intent != null && intent.getExtras() != null){
	    	username = intent.getExtras().getString("username");
	    	password = intent.getExtras().getString("password");	    	
	    }else{
			Log.d(TAG, "onCreate():intent o extras sono nulli");
		}
		
		//listPreferenceCertificati
		listPreferenceCertificati = (ListPreference) findPreference("listaCertificati");
				
		// On recreation the list comes from onSaveInstanceState, which drops the deselect entry,
		// so appending it again below does not duplicate it; if the key is missing the list stays
		// null and the empty branch runs.
		if(savedInstanceState != null){
			if (savedInstanceState.containsKey("listaCertificati")){
				listaCertificati = savedInstanceState.getParcelableArrayList("listaCertificati");
				Log.d(TAG, "onCreate() savedInstanceState non è nullo");
			}
		}else{
			Log.d(TAG, "onCreate() savedInstanceState è nullo");
			// Without a list in the arguments the method stops here, so the preference gets no
			// entries and no change listener.
			if (!getArguments().containsKey("listaCertificati")){
				return;
			}
			Log.d(TAG, "onCreate() getArguments() non è nullo");
			listaCertificati = getArguments().getParcelableArrayList("listaCertificati");
		}
		if (listaCertificati != null && listaCertificati.size() > 0){
			// The deselect entry is a Cert with only its common name set and is always the last
			// element; later code reaches it as size()-1, for example index 3 when there are three
			// real certificates.
			Cert c = new Cert();
			c.setCommonName(getString(R.string.deselectCertif));
			listaCertificati.add(c);
			listaCertificatiToString = Utils.listaCertificatiToString(listaCertificati, getActivity());			
			// The preselected entry is found by matching the default certificate's common name
			// against the display strings.
			if (SettingsHamburgerFragment.utenteLoggato.getDefaultCertif() !=null){
				Log.d(TAG, "onCreate() listaCertificati.size() "+listaCertificati.size()+" certificato di default: "+SettingsHamburgerFragment.utenteLoggato.getDefaultCertif().getCommonName());
				indexCertifSelected = Utils.getIndexNameCertificato(listaCertificatiToString, SettingsHamburgerFragment.utenteLoggato.getDefaultCertif().getCommonName());
			}else{
				Log.d(TAG, "onCreate() listaCertificati.size() "+listaCertificati.size()+" certificato di default è nullo!! ");				
				indexCertifSelected = -1;
			}			
			// Entries and values are the same strings, so the listener receives the display text
			// and compares it with the resource strings.
			listPreferenceCertificati.setEntries(listaCertificatiToString.toArray(new CharSequence[listaCertificatiToString.size()]));
			listPreferenceCertificati.setEntryValues(listaCertificatiToString.toArray(new CharSequence[listaCertificatiToString.size()]));
			// An index of -1 or below, whether from no default or no match, falls back to the
			// deselect entry.
			if (indexCertifSelected>-1){
				listPreferenceCertificati.setValueIndex(indexCertifSelected);
				listPreferenceCertificati.setSummary(SettingsHamburgerFragment.utenteLoggato.getDefaultCertif().getCommonName());
			}
			else{
				listPreferenceCertificati.setValueIndex(listaCertificati.size()-1);
				listPreferenceCertificati.setSummary(getString(R.string.deselectCertif));
			}
		}else{
			Log.d(TAG, "onCreate() onSuccess(): listaCertificati vuota ");	
			// With no certificates, only a message entry is set, with no entry values and no
			// selection.
			CharSequence entries[] = {getString(R.string.noCertifMsg)};			
			listPreferenceCertificati.setEntries(entries);
		}
		//listener per cliccare su uno dei certificati
		listPreferenceCertificati.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				String textValue = value.toString();
				Log.d(TAG, "setOnPreferenceChangeListener: listPreferenceCertificati: textValue: "+textValue);
				// Picking the no-certificate message changes nothing locally, while the deselect
				// entry clears certificatoDefault; both still fall through to the database save
				// below.
				if (textValue.equals(getString(R.string.noCertifMsg)) || textValue.equals(getString(R.string.deselectCertif))){				
					if (textValue.equals(getString(R.string.deselectCertif))){
						certificatoDefault = null;
						listPreferenceCertificati.setValueIndex(listaCertificati.size()-1);
						listPreferenceCertificati.setSummary(getString(R.string.deselectCertif));
						Log.d(TAG, "listPreferenceCertificati(else if): index(ultimo), imposto come Summary: "+getString(R.string.deselectCertif));
					}					
				}else{
					// The chosen name is looked up twice: in the display strings for the index to
					// select, and in the Cert list for the object to save; a name not found resets
					// to the deselect entry.
					defaultCertif = textValue;
					//recupero l'oggetto per il confronto
					indexCertifSelected = Utils.getIndexNameCertificato(listaCertificatiToString, defaultCertif);
					//impostalo come valore selezionato
					if (indexCertifSelected >-1){					
						listPreferenceCertificati.setValueIndex(indexCertifSelected);
						listPreferenceCertificati.setSummary(defaultCertif);					
						certificatoDefault = Utils.getCertFromNameCertificato(listaCertificati, textValue);
						Log.d(TAG, "listPreferenceCertificati: index("+indexCertifSelected+"), imposto come Summary: "+defaultCertif);						
					}else{
						certificatoDefault = null;
						listPreferenceCertificati.setValueIndex(listaCertificati.size()-1);
						listPreferenceCertificati.setSummary(getString(R.string.deselectCertif));
						Log.d(TAG, "listPreferenceCertificati(else): index(ultimo), imposto come Summary: "+getString(R.string.deselectCertif));
					}
				}
				// The task reads actionOnDb on both threads, so it is set before execute(); the
				// task is started with no arguments, so its User result is null.
				actionOnDb = "ScegliCertificatoDefault";
				new EseguiOperazioniSuDB().execute();
				return true;
			}
		});
	}

	/**
	 * Keeps the list across a recreation, without the deselect entry that onCreate appends again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (listaCertificati != null && listaCertificati.size() > 0) {
			// subList(0, size-1) leaves out the last element, so three certificates plus the
			// deselect entry save as three.
			outState.putParcelableArrayList("listaCertificati", new ArrayList<>(listaCertificati.subList(0, listaCertificati.size() - 1)));
		}
	}

	/**
	 * Runs the database work chosen by actionOnDb; only ScegliCertificatoDefault does anything,
	 * and other values skip every step.
	 */
	public class EseguiOperazioniSuDB extends AsyncTask<User, Object, User> {
		/**
		 * Set in doInBackground and read in onPostExecute to choose between the error alert and
		 * closing the dialog.
		 */
		private boolean erroreDecodifica = false;
		DatabaseHelper db = null;
		@Override
		protected void onPreExecute(){
			//inizializza il progress dialog
			if (pDialogM == null){				
				// The dialog is created once and reused by later runs, which only change its
				// message.
				pDialogM = new ProgressDialog(getActivity());
			}			
			switch (actionOnDb) {
			case "ScegliCertificatoDefault":
				pDialogM.setMessage(getString(R.string.SalvataggioMsg));
				break;			
			default:
				break;
			}
		}
		@Override
		protected User doInBackground(User... args) {
			User usr = null;
			if (args != null && args.length > 0){
				usr = args[0];
			}
			db = new DatabaseHelper(getActivity());
			String invokeNativeFunctionResponse;
			switch (actionOnDb) {
			case "ScegliCertificatoDefault":
				Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): DatabaseInfo.SCEGLI_CERTIFICATO_DEFAULT");
				// Saves the choice under the logged user's id, with null clearing the default,
				// then reloads the user from the database so the static copy matches what was
				// stored.
				db.impostaCertificatoUtente(SettingsHamburgerFragment.utenteLoggato.getId(), certificatoDefault);
				SettingsHamburgerFragment.utenteLoggato = db.retrieveLoggedUser();
				// The native call's response goes to decodePwdIfNecessary along with the reloaded
				// user; a true return marks a decode error.
				invokeNativeFunctionResponse = LoginActivity.invokeNativeFunction();
				Log.d(TAG, "invokeNativeFunction(): eseguita");
				erroreDecodifica = Utils.decodePwdIfNecessary(getActivity(),invokeNativeFunctionResponse,SettingsHamburgerFragment.utenteLoggato);
				username = SettingsHamburgerFragment.utenteLoggato.getUsername();
				break;			
			default:
				break;
			}
			return usr;
		}
		@Override
		protected void onPostExecute(User utenteRecuperatoDaServer) {
			// On a decode error only the alert is shown; the progress dialog is not dismissed in
			// this branch.
			if (erroreDecodifica){
				Utils.Alert(getActivity(),getString(R.string.decodeErrorMsg),getString(R.string.serverErrorResponseTitle),true,R.mipmap.exclamation_point);
			}else{
				switch (actionOnDb) {
				case "ScegliCertificatoDefault":
					if (pDialogM != null && pDialogM.isShowing()){
						pDialogM.dismiss();
					}
					break;				
				default:
					break;
				}
			}
		}
	}
}
