/*
 * Provides the settings screen where the owner composes the message: optional text before, then
 * either a picked contact's name with its checked phone numbers and contact methods or a free
 * text, then optional text after. `buildInfoMessage` assembles these parts and shows them in the
 * preview. `setInfoMessage` saves the result under `MESSAGE_KEY` and starts `InfoService` with
 * `ACTION_INFO_MESSAGE_CHANGED` so the service reloads it. A shared preference listener rebuilds
 * and saves on each relevant key change. `displayContact` suppresses that listener through
 * `mDisableMessageUpdates` while it repopulates the contact's checkboxes. Contacts come from the
 * platform picker over the legacy Contacts API, and the result arrives in `onActivityResult`.
 */
package com.rennelin.paranoid_android.lost;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.view.Gravity;
import android.widget.ListAdapter;

public class InfoSetup extends PreferenceActivity {

    private static final String TAG = "Info.Setup";
    private static final boolean DEBUG = false;

    // Clearing the preferences (erasing stored information) can be done by setting CLEAR_PREFERENCES to true.
    // Assertions must be enabled to use this feature (use "-ea" in Run -> Debug Configurations -> Arguments -> VM Arguments)
    private static final boolean CLEAR_PREFERENCES = false;
    
    private static final int REQUEST_CODE_PICK_CONTACT = 13;
    
    public static final String MESSAGE_KEY = "message";
    public static final String TEXT_BEFORE_KEY = "text_before";
    public static final String TEXT_AFTER_KEY = "text_after";
    public static final String TEXT_SOURCE_KEY = "text_source";
    public static final String TEXT_MESSAGE_KEY = "text_message";
    /**
     * Checkbox keys are prefix + person id + "_" + method id, so each contact method's checked
     * state persists per contact and the listener can match them by prefix.
     */
    private static final String CONTACT_METHOD_KEY_PREFIX = "contact_method_";
    private static final String PHONE_KEY_PREFIX = "phone_";
    private static final String MESSAGE_PREVIEW_KEY = "message_preview";
    private static final String CONTACT_KEY = "contact";
    private static final String PREVIEW_GROUP = "preview_group";
    private static final String CONTACT_SCREEN = "contact_screen";
    private static final String CONTACT_METHODS_GROUP = "contact_methods_group";
    
    private ListPreference mTextSource;
    private EditTextPreference mTextBefore;
    private EditTextPreference mTextMessage;
    private EditTextPreference mTextAfter;
    private LongTextPreference mMessagePreview;
    private PreferenceScreen mContactScreen;
    private PreferenceScreen mMainScreen;
    private Preference mContact;
    private PreferenceCategory mContactMethodsGroup;
    private PreferenceCategory mPreviewGroup;
    private SharedPreferences mPreferences;
    /**
     * Tracks whether a contact URI is stored; while true, tapping the contact screen goes straight
     * to the picker.
     */
    private boolean mNoContact;
    private boolean mNoTextMessage;
    /**
     * True while `displayContact` rebuilds the checkbox list, so per-checkbox preference writes do
     * not each trigger a rebuild and save.
     */
    private boolean mDisableMessageUpdates;
    private PreferenceChangeListener mPreferenceChangeListener;

    private static final int CRASH_WARNING_DIALOG = 130;
    
    /**
     * Enables either the contact screen or the free-text field, depending on the source; the
     * before and after texts stay disabled until a contact or a text message has been saved.
     */
    private void togglePreferenceVisibility() {
        if (mTextSource != null && mTextMessage != null && mContactScreen != null) {
            if (!useContactSource()) {
                mContactScreen.setEnabled(false);
                mTextMessage.setEnabled(true);   
            } else {
                mContactScreen.setEnabled(true);
                mTextMessage.setEnabled(false);   
            }
        }
        
        String contact = mPreferences.getString(CONTACT_KEY, null);
        String textMessage = mPreferences.getString(TEXT_MESSAGE_KEY, null);
        mNoContact = (contact == null);
        mNoTextMessage = (textMessage == null);

        mTextBefore.setEnabled(!(mNoContact && mNoTextMessage));
        mTextAfter.setEnabled(!(mNoContact && mNoTextMessage));        
    }
    
    /**
     * Only the exact value "Text" selects free text; a null value or missing list means contact
     * source.
     */
    private boolean useContactSource() {
        if (mTextSource != null) {
            String value = mTextSource.getValue();
            if (value != null && value.equals("Text")) {
               return false;
            } 
        } 
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The casts below expect these keys in the setup XML, with those preference types.
        addPreferencesFromResource(R.xml.setup);
        
        mMainScreen = getPreferenceScreen();
        
        mTextSource = (ListPreference) findPreference(TEXT_SOURCE_KEY);
        mTextBefore = (EditTextPreference) findPreference(TEXT_BEFORE_KEY);
        mTextAfter = (EditTextPreference) findPreference(TEXT_AFTER_KEY);
        mTextMessage = (EditTextPreference) findPreference(TEXT_MESSAGE_KEY);
        mPreviewGroup = (PreferenceCategory) findPreference(PREVIEW_GROUP);
        mMessagePreview = (LongTextPreference) findPreference(MESSAGE_PREVIEW_KEY);
        mContactScreen = (PreferenceScreen) findPreference(CONTACT_SCREEN);
        // With no contact stored, a tap opens the subscreen and launches the picker at once;
        // returning false otherwise lets the subscreen open normally.
        mContactScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (mNoContact) {
                    openContactScreen();
                    launchPickContact();
                    return true;
                } else {
                    return false;
                }
            }
        });
        mContact = findPreference(CONTACT_KEY);
        mContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                launchPickContact();
                return true;
            }
        });
        mContactMethodsGroup = (PreferenceCategory) findPreference(CONTACT_METHODS_GROUP);
        
        if (!mPreferences.contains(TEXT_SOURCE_KEY)) {
            // Initialize default values the first time.
            mTextSource.setDefaultValue("Contact");
        }
        // Do not override defaults when user has saved these settings. Especially important for clearing lists!
        if (!mPreferences.contains(TEXT_BEFORE_KEY)) {
            mTextBefore.setText(getResources().getString(R.string.default_message_header));
        }
        // The rest of the default values will be set when the user saves their contact information
        String contact = mPreferences.getString(CONTACT_KEY, null);
        String textMessage = mPreferences.getString(TEXT_MESSAGE_KEY, null);
        mNoContact = (contact == null);
        mNoTextMessage = (textMessage == null);
        // Nothing saved yet, so the preview area shows hint texts instead of a message.
        if (mNoContact && mNoTextMessage) {
            mPreviewGroup.setTitle(getResources().getString(R.string.hint_group));
            mMessagePreview.setTitle(getResources().getString(R.string.hint));
        } else {
            if (useContactSource() && !mNoContact) {
                // This is reached when either value exists. With only a text message saved, the
                // message is built as the change listener builds it.
                displayContact(Uri.parse(contact), false);
            } else {
                // Free-text source, or a contact source with only a text saved: rebuilds the
                // preview from the current fields without saving.
                buildInfoMessage();
            }
        }
        togglePreferenceVisibility();
        
        // A compile-time switch; when false, this call is never made.
        if (CLEAR_PREFERENCES) clearPreferences();
        
        mPreferenceChangeListener = new PreferenceChangeListener();
        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}
    
    @Override
    protected void onStart() {
        super.onStart();
        // The flag starts true and is ANDed per space-separated token, so one token not matching
        // the pattern clears it. A match shows the warning; otherwise the service is notified
        // directly, on every `onStart`.
        String[] buildInfo = Build.DISPLAY.split(" ");

        boolean mightBeHTCBuild = true;
        for (int i = 0; i < buildInfo.length; i++) {
            mightBeHTCBuild &= buildInfo[i].matches("[A-Z][DR][A-Z][0-9]{1,2}");
        }

        if (mightBeHTCBuild)
            showDialog(CRASH_WARNING_DIALOG);
        else
            notifyService();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The warning cannot be cancelled: "Yes" notifies the service, and "No" closes the
        // activity without notifying it.
        switch (id) {
        case CRASH_WARNING_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(
                    "HTC Android builds can crash the device when running Contact Owner.\n\n"
                            + "Your phone might be running on an HTC build. Are you sure you want to continue?")
                    .setCancelable(false).setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    notifyService();
                                    dialog.cancel();
                                }
                            }).setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    InfoSetup.this.finish();
                                }
                            });
            dialog = builder.create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters the listener so it stops referring to this finished activity's preferences.
        mPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        mPreferenceChangeListener = null;
        mContactScreen.setOnPreferenceClickListener(null);
        mContact.setOnPreferenceClickListener(null);
        super.onDestroy();
    }

	private void notifyService() {
        Context context = getApplicationContext();
        // Explicit component plus action: `InfoService` reloads `MESSAGE_KEY` from preferences for
        // this action.
        Intent service = new Intent(InfoService.ACTION_INFO_MESSAGE_CHANGED, null, context, InfoService.class);
        context.startService(service);
	}
	
	private void launchPickContact() {
        // Launch picker to choose the [preferable] contact who 
        // contains all the owner information.
        Intent i = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
        // The picked person URI comes back in `onActivityResult` under
        // `REQUEST_CODE_PICK_CONTACT`.
        startActivityForResult(i, REQUEST_CODE_PICK_CONTACT);
	}
	
	private void clearPreferences() {
	    // To prevent from being accidentally run in production, the whole method 
	    // only runs when assertions are enabled.
	    assert false;
	    SharedPreferences.Editor editor = mPreferences.edit();
	    editor.clear();
	    editor.commit();
	}

    private void openContactScreen() {
        // A null dialog means the subscreen is not showing; the loop finds its position in the
        // root adapter by key and simulates a tap there.
        if (mContactScreen.getDialog() == null) {
            // If we click on the disabled preference, it won't open the screen properly.
            // We therefore need to locate the real preference and click on it.
            ListAdapter adapter = mMainScreen.getRootAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (CONTACT_SCREEN.equals(((Preference) adapter.getItem(i)).getKey())) {
                    mMainScreen.onItemClick(null, null, i, 0);
                    break;
                }
            }
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and unknown request codes fall through to the superclass; a picked
		// contact is shown with `contactChanged` true, so it is also saved.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case REQUEST_CODE_PICK_CONTACT:
	                if (data != null) {
	                	Uri personUri = data.getData();
	                	if (personUri != null) {
	                		displayContact(personUri, true);
	                	}
	                }
	                return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Looks up the person, then lists their phones and then their other contact methods as
	 * checkboxes, primary entries first. With `contactChanged`, checks default to each entry's
	 * primary flag and the message is saved with the contact URI; otherwise the checkboxes keep
	 * their stored states and only the preview is rebuilt.
	 */
	private void displayContact(Uri personUri, boolean contactChanged) {
		Cursor c;

		c = getContentResolver().query(personUri, null, null, null, null);
		if (c != null && c.moveToNext()) {
			mNoContact = false;
            mTextBefore.setEnabled(true);
            mTextAfter.setEnabled(true);
    		mContact.setTitle(c.getString(c.getColumnIndexOrThrow(People.DISPLAY_NAME)));

    		int personId = c.getInt(c.getColumnIndexOrThrow(People._ID)); 
    		// Closed before the variable is reused for the phones query.
    		c.close();
    		
            mDisableMessageUpdates = true;
            // Drops the previous contact's entries before adding this one's.
            mContactMethodsGroup.removeAll();
			boolean hasContactInformation = false;
	        Uri phonesUri = Uri.withAppendedPath(personUri, People.Phones.CONTENT_DIRECTORY);
	        c = getContentResolver().query(phonesUri, null, null, null, "isprimary desc");
	        if (c != null) {       
    			String contactMethodPhone = getResources().getString(R.string.contact_method_phone);
	        	while (c.moveToNext()) { 
	        		String label;
	        		int phoneId = c.getInt(c.getColumnIndexOrThrow(People.Phones._ID));
	        		String number = c.getString(c.getColumnIndexOrThrow(People.Phones.NUMBER));
	        		int type = c.getInt(c.getColumnIndexOrThrow(People.Phones.TYPE));
	        		label = c.getString(c.getColumnIndexOrThrow(People.Phones.LABEL));
	        		label = Contacts.Phones.getDisplayLabel(this, type, label).toString();

    	   			CheckBoxPreference pref = new CheckBoxPreference(this);
    	   			pref.setTitle(number);
    	   			pref.setSummary(String.format(contactMethodPhone, label));
    	   			pref.setKey(PHONE_KEY_PREFIX + personId + "_" + phoneId);
    	            mContactMethodsGroup.addPreference(pref);
    	            // Applied only for a new pick, so on reload the user's stored choices are not
    	            // overwritten by primary flags.
    	            if (contactChanged) {
    	            	pref.setChecked(c.getInt(c.getColumnIndexOrThrow(People.Phones.ISPRIMARY)) != 0);
    	            }
    	            hasContactInformation = true;
	        	}
	        	c.close();
	 
	        	Uri contactMethodsUri = Uri.withAppendedPath(personUri, People.ContactMethods.CONTENT_DIRECTORY);
	        	c = getContentResolver().query(contactMethodsUri, null, null, null, "isprimary desc");
	        	// The message is rebuilt only when both the phone and the contact-method queries
	        	// returned cursors.
	        	if (c != null) { 
        			String contactMethodIm = getResources().getString(R.string.contact_method_im);
        			String contactMethodEmail = getResources().getString(R.string.contact_method_email);
        			String contactMethodPostal = getResources().getString(R.string.contact_method_postal);
        			String[] imProtocols = getResources().getStringArray(android.R.array.imProtocols);
        			String label;
        			String format;
	        		while (c.moveToNext()) { 
	        			int contactMethodId = c.getInt(c.getColumnIndexOrThrow(People.ContactMethods._ID));
	        			int kind = c.getInt(c.getColumnIndexOrThrow(People.ContactMethods.KIND));
	        			String data = c.getString(c.getColumnIndexOrThrow(People.ContactMethods.DATA));
	        			if (kind == Contacts.KIND_IM) {
	                		Object protocolObj =
	                			Contacts.ContactMethods.decodeImProtocol(c.getString(c.getColumnIndexOrThrow(People.ContactMethods.AUX_DATA)));
	                		// A numeric protocol indexes the platform's IM protocol names;
	                		// otherwise the decoded value is a custom protocol name.
	                		if (protocolObj instanceof Number) {
	                			int protocol = ((Number)protocolObj).intValue();
	                			label = imProtocols[protocol];
	                		} else {
	                			label = (String)protocolObj;
	                		}
	                		format = contactMethodIm;
	                	} else {
	                		label = c.getString(c.getColumnIndexOrThrow(People.ContactMethods.LABEL));
	                		int type = c.getInt(c.getColumnIndexOrThrow(People.ContactMethods.TYPE));
	                		label = Contacts.ContactMethods.getDisplayLabel(this, kind, type, label).toString();
	                		
	                		switch (kind) {
	                			case Contacts.KIND_EMAIL:
	                				format = contactMethodEmail;
	                				break;
	                			case Contacts.KIND_PHONE:
	                				format = contactMethodPhone;
	                				break;
	                			case Contacts.KIND_POSTAL:
	                				format = contactMethodPostal;
	                				break;
	                			default:
	                				// For other kinds the label is shown as is.
	                				format = "%s";
	                		}
	                	}
	        			
    	   				CheckBoxPreference pref = new CheckBoxPreference(this);
    	   				pref.setTitle(data);
    	   				pref.setSummary(String.format(format, label));
    	   				pref.setKey(CONTACT_METHOD_KEY_PREFIX + personId + "_" + contactMethodId);
    	   				mContactMethodsGroup.addPreference(pref);
    	   				if (contactChanged) {
    	   					pref.setChecked(c.getInt(c.getColumnIndexOrThrow(People.ContactMethods.ISPRIMARY)) != 0);
    	   				}
    	   				hasContactInformation = true;
             		}
        	   		c.close();
	        	
	        		if (!hasContactInformation) {
		        		// A plain preference, not a checkbox, so `buildInfoMessage` skips it when
		        		// collecting lines.
		        		LongTextPreference pref = new LongTextPreference(this);
		        		pref.setTitle(R.string.no_contact_method);
		        		mContactMethodsGroup.addPreference(pref);
		        	}

		        	String infoMessage = buildInfoMessage(); 

		        	if (contactChanged) {
		        		setInfoMessage(infoMessage, personUri.toString());
		        	}
	        	}
	        }
	        // Also reached when the phone query returned no cursor, so the flag never stays set.
	        mDisableMessageUpdates = false;
		} else if (c != null) {
			c.close();
		}
	}
	
	/**
	 * Returns null when no contact is stored and the text field is empty. Example: before "If
	 * found:", contact "Owner" with "555-0100" checked, after "Thanks" gives "If
	 * found:\nOwner\n555-0100\nThanks".
	 */
	private String buildInfoMessage() {
		String infoMessage = null;
	
		// Note that with the contact source and no contact stored, a non-null free text still lets
		// this branch run.
		if (!mNoContact || mTextMessage.getText() != null) {
	    	StringBuilder messageBuilder = new StringBuilder(100);

			String textBefore = mTextBefore.getText();
			if (textBefore != null && textBefore.length() > 0) {
				messageBuilder.append(textBefore);
				messageBuilder.append('\n');
			}
			
			if (!useContactSource()) {
				String textMessage = mTextMessage.getText();
				if (textMessage != null) {
					// Trimmed so stray whitespace does not add blank lines around the text.
					messageBuilder.append(textMessage.trim());
				}
			} else {
				messageBuilder.append(mContact.getTitle());
				// Only checked checkboxes contribute, in list order (primary first), one per line.
				for (int i = 0; i < mContactMethodsGroup.getPreferenceCount(); i++) {
					Preference pref = mContactMethodsGroup.getPreference(i);
					if (pref instanceof CheckBoxPreference && ((CheckBoxPreference) pref).isChecked()) { 
						messageBuilder.append('\n');
						messageBuilder.append(pref.getTitle());
					}
				}
			}
			
			String textAfter = mTextAfter.getText();
			if (textAfter != null && textAfter.length() > 0) {
				messageBuilder.append('\n');
				messageBuilder.append(textAfter);
			}

			infoMessage = messageBuilder.toString();
            // Replaces the hint titles set in `onCreate` once there is a real message.
            mPreviewGroup.setTitle(getResources().getString(R.string.preview_group));
            mMessagePreview.setGravity(Gravity.CENTER_HORIZONTAL);
			mMessagePreview.setTitle(infoMessage);
		}
		
		return infoMessage;
	}
	
	/**
	 * A null `contactUri` keeps the stored contact. `commit` writes synchronously, so the service
	 * sees the new message when it starts.
	 */
	private void setInfoMessage(String infoMessage, String contactUri) {
		SharedPreferences.Editor edit = mPreferences.edit();

		edit.putString(MESSAGE_KEY, infoMessage);
		if (contactUri != null) {
			edit.putString(CONTACT_KEY, contactUri);
		}
		edit.commit();

		notifyService();
	}
	
    /**
     * Rebuilds and saves for the text keys, the source key and any contact checkbox; the
     * visibility toggle runs for every key while updates are not suppressed.
     */
    class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (!mDisableMessageUpdates) {
                if (TEXT_BEFORE_KEY.equals(key) 
                        || TEXT_AFTER_KEY.equals(key) 
                        || TEXT_MESSAGE_KEY.equals(key)
                        || TEXT_SOURCE_KEY.equals(key)
                        || key.startsWith(PHONE_KEY_PREFIX)
                        || key.startsWith(CONTACT_METHOD_KEY_PREFIX))
                {
			        String message = buildInfoMessage();
			        // A null result (nothing to show) leaves the stored message untouched.
			        if (message != null) {
			            setInfoMessage(message, null);
			        }
                }
                togglePreferenceVisibility();
            }
        }
	}
}
