/*
 * Edits a watch device's settings and sends the changes to the device one command at a time: name,
 * GSM number, password, three SOS numbers, up to ten phone book rows, upload interval, language
 * and time zone. The constructor builds the views and spinner adapters, and onCreate fills the
 * form from mFriend and then attaches listeners that set a change flag per command. Submit either
 * opens the password dialog or calls processDeviceCommands, which sends the first pending command.
 * Each parsed reply in responseReceived clears its flag and calls processNextCommandOrClose, which
 * repeats until nothing is pending and then closeDialog(true) restores the screen orientation that
 * the constructor locked.
 */
package pl.tormedor.myfrap2.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.DeviceOperatingMode;
import pl.tormedor.myfrap2.common.EmailHelper;
import pl.tormedor.myfrap2.common.KeyValueItem;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFrapServerError;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.common.SmsHelper;
import pl.tormedor.myfrap2.common.VersionInformation;
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceParser.ReqType;
import pl.tormedor.myfrap2.common.WatchDeviceParser.WatchDeviceParserResult;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;
import pl.tormedor.myfrap2.http.DeviceConfigurationSendToServerTask;
import pl.tormedor.myfrap2.http.SendErrorToServerTask;

/**
 * Receives three kinds of callback: device manager replies and delivery reports, the password
 * dialog's confirmation, and the chosen icon from the icon dialog.
 */
public class KidsWatchDeviceEditDialog extends Dialog implements WatchDeviceManager.WatchDeviceResponseListener, KidsWatchDevicePasswordChangeDialog.PasswordChangeDialogResult, KidsWatchDeviceEditSelectIconDialog.DeviceIconEditDialogResult {

	/**
	 * Created with this dialog as its response listener; onCreate registers its receivers and
	 * closeDialog unregisters and disposes it.
	 */
	private final WatchDeviceManager mDeviceManager;
	private final FragmentActivity context_;
	/**
	 * Changed in place: fillMyFriendObject copies the form into it before each command, so the
	 * cache and the commands use the edited values.
	 */
	private final MyFriend mFriend;

	private final EditText txtDeviceName;
	private final EditText txtGSMNumber;
	private final EditText txtWatchPassword;
	private final EditText txtSOSNumber1;
	private final EditText txtSOSNumber2;
	private final EditText txtSOSNumber3;

	private final Spinner spinnerUploadTime;
	private final Spinner spinnerLanguage;
	private final Spinner spinnerTimeZone;
	
	private final TextView txtProgressInfo;
	/**
	 * Orientation requested before the constructor locked it; closeDialog puts it back.
	 */
	private final int previousOrientation_;
	
	/**
	 * True while the password text differs from mFriend.devicePassword, or that is null; it routes
	 * submit through the password dialog.
	 */
	private boolean passwordChanged = false;
	/**
	 * Both phone book flags are set together by any phone book edit. The first drives REQ_PHB, the
	 * second drives REQ_PHB2 for entries after the fifth, and each is cleared only by its own
	 * reply.
	 */
	private boolean phoneBookChanged1 = false;
	private boolean phoneBookChanged2 = false;
	private boolean sosNumberChanged = false;
	/**
	 * Like the flags beside it, marks one pending command; processDeviceCommands sends the first
	 * set flag in a fixed order and the matching reply clears it.
	 */
	private boolean uplaodTimeChanged = false;
	private boolean deviceLanguageTimeZoneChanged = false;
	
	/**
	 * Set while updatePhoneBookTextBoxesVisibility rewrites row text itself, so the shared watcher
	 * does not call it again from inside.
	 */
	private boolean blockPhoneBookEntriesOnTextChange = false;
	
	private Timer timerSMSread;
	/**
	 * Replaced by a new Timer on each processSMSDelete call.
	 */
	private Timer timerSMSdelete;
	private Timer timerSMSread2;
	private Timer timerSMSread3;
	private Timer timerSMSread4;
	
	private Button btnCancel;
	private Button btnSubmit;
	private ProgressBar progressBarAdding;
	
	private ImageView imgHeader;
	private ImageView imgHeaderEdit;
	
	private EditText txtPersonName1;
	private EditText txtPersonName2;
	private EditText txtPersonName3;
	private EditText txtPersonName4;
	private EditText txtPersonName5;
	private EditText txtPersonName6;
	private EditText txtPersonName7;
	private EditText txtPersonName8;
	private EditText txtPersonName9;
	private EditText txtPersonName10;
	
	private EditText txtPersonNumber1;
	private EditText txtPersonNumber2;
	private EditText txtPersonNumber3;
	private EditText txtPersonNumber4;
	private EditText txtPersonNumber5;
	private EditText txtPersonNumber6;
	private EditText txtPersonNumber7;
	private EditText txtPersonNumber8;
	private EditText txtPersonNumber9;
	private EditText txtPersonNumber10;
	
	
	private LinearLayout layoutRow1;
	private LinearLayout layoutRow2;
	private LinearLayout layoutRow3;
	private LinearLayout layoutRow4;
	private LinearLayout layoutRow5;
	private LinearLayout layoutRow6;
	private LinearLayout layoutRow7;
	private LinearLayout layoutRow8;
	private LinearLayout layoutRow9;
	private LinearLayout layoutRow10;
	
	// last SMS message for error reporting
	private String lastSMSMessage; 

	
	/**
	 * Sets the content view before any findViewById call, because the lookups need the inflated
	 * layout.
	 */
	public KidsWatchDeviceEditDialog(FragmentActivity context, MyFriend friend) {
		super(context);
		
		this.context_ = context;
		this.mFriend = friend;
    	// Receives the activity twice plus this dialog as the listener that gets replies and
    	// delivery reports.
    	mDeviceManager = new WatchDeviceTCPIPManager(context, context, this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_kids_watch_device_edit_dialog);

		// Full width and height that wraps the content; ADJUST_RESIZE shrinks the window when the
		// soft keyboard opens.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Saves the current request and then disables sensor rotation until closeDialog restores
		// it.
		previousOrientation_ = context.getRequestedOrientation();
	    context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	    
	    txtSOSNumber1 = findViewById(R.id.txtSOSNumber1);
	    txtSOSNumber2 = findViewById(R.id.txtSOSNumber2);
	    txtSOSNumber3 = findViewById(R.id.txtSOSNumber3);	    
	    txtDeviceName = findViewById(R.id.txtDeviceName);
	    txtGSMNumber = findViewById(R.id.txtGSMNumber);
	    txtWatchPassword = findViewById(R.id.txtWatchPassword);
	    txtProgressInfo = findViewById(R.id.txtProgressInfo);
	    
	    spinnerUploadTime = findViewById(R.id.spinnerUploadTime);
	    // Preselects position 4 without animation. fillForm later picks the position from
	    // mFriend.uploadTime, and its default case also falls back to 4.
	    spinnerUploadTime.setSelection(4, false);
	    
	    
	    spinnerLanguage = findViewById(R.id.spinnerLanguage);
	    spinnerTimeZone = findViewById(R.id.spinnerTimeZone);
	    
	    // Language entries have two parts, so the language code is the first number, which
	    // KeyValueItem returns through getTzHour.
	    ArrayList<KeyValueItem> list1 = generateKeyValueListFromResource(R.array.arrayTypeOfDeviceLanguages);
	    ArrayAdapter<KeyValueItem> adapter1 = new ArrayAdapter<KeyValueItem>(context,
				android.R.layout.simple_spinner_item, list1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLanguage.setAdapter(adapter1);
        
	    // Time zone entries have three parts, giving an hour and a minute per item.
	    ArrayList<KeyValueItem> list2 = generateKeyValueListFromResource(R.array.arrayTypeOfDeviceTimeZones);
	    ArrayAdapter<KeyValueItem> adapter2 = new ArrayAdapter<KeyValueItem>(context,
				android.R.layout.simple_spinner_item, list2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeZone.setAdapter(adapter2);
	    
        // The progress text stays hidden until a command is sent.
        showProgressInfo(null);
	}

    /**
     * Parses each resource entry by its comma count. For example, "3, Name" gives key 3 with label
     * "Name", and "5,30,Name" gives hour 5, minute 30. A non-numeric first field throws
     * NumberFormatException, and an entry without a comma throws ArrayIndexOutOfBoundsException in
     * the three-part branch.
     */
    ArrayList<KeyValueItem> generateKeyValueListFromResource(int resourceID) {
        // items for the spinner, built from "key,name" or "hour,minute,name" entries
        ArrayList<KeyValueItem> spinnerValues=new ArrayList<KeyValueItem>(); 
        Resources res = context_.getResources();
         // load the string array resource
         String[] values= res.getStringArray(resourceID); 

         for(int i = 0; i < values.length; i++) {
        	 String[] split = values[i].split(",");
             
        	 if (split.length == 2) {
		         KeyValueItem valueToAddToList = new KeyValueItem(
		        		 Integer.parseInt(split[0].trim()),
		        		 split[1].trim());
		         spinnerValues.add(valueToAddToList);
        	 }
        	 else {
        		 KeyValueItem valueToAddToList = new KeyValueItem(
		        		 Integer.parseInt(split[0].trim()),
		        		 Integer.parseInt(split[1].trim()),
		        		 split[2].trim());
		         spinnerValues.add(valueToAddToList);
        	 }
         }

        return spinnerValues;
    }
	
	/**
	 * A null message hides the line; any other message shows it with that text.
	 */
	private void showProgressInfo(String message) {
		if (message == null) {
			txtProgressInfo.setVisibility(View.GONE);
		}
		else {
			txtProgressInfo.setVisibility(View.VISIBLE);
			txtProgressInfo.setText(message);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Registered before any command can be sent, so no reply is missed.
		mDeviceManager.registerMessageReceivers();
		
		// Back and outside touches do nothing; the dialog closes only through closeDialog or the
		// success alert, and those paths unregister receivers and restore the orientation.
		setCancelable(false);
		
	    imgHeader = findViewById(R.id.imgHeader);
	    imgHeaderEdit = findViewById(R.id.imgHeaderEdit);
		
	    btnSubmit = findViewById(R.id.btnSubmit);	    
	    btnCancel = findViewById(R.id.btnCancel);
	    progressBarAdding = findViewById(R.id.progressBarAdding);

	    
	    txtPersonName1 = findViewById(R.id.txtPersonName1);
	    txtPersonName2 = findViewById(R.id.txtPersonName2);
	    txtPersonName3 = findViewById(R.id.txtPersonName3);
	    txtPersonName4 = findViewById(R.id.txtPersonName4);
	    txtPersonName5 = findViewById(R.id.txtPersonName5);
	    txtPersonName6 = findViewById(R.id.txtPersonName6);
	    txtPersonName7 = findViewById(R.id.txtPersonName7);
	    txtPersonName8 = findViewById(R.id.txtPersonName8);	    
	    txtPersonName9 = findViewById(R.id.txtPersonName9);
	    txtPersonName10 = findViewById(R.id.txtPersonName10);
	    
	    txtPersonNumber1 = findViewById(R.id.txtPersonNumber1);
	    txtPersonNumber2 = findViewById(R.id.txtPersonNumber2);
	    txtPersonNumber3 = findViewById(R.id.txtPersonNumber3);
	    txtPersonNumber4 = findViewById(R.id.txtPersonNumber4);
	    txtPersonNumber5 = findViewById(R.id.txtPersonNumber5);
	    txtPersonNumber6 = findViewById(R.id.txtPersonNumber6);
	    txtPersonNumber7 = findViewById(R.id.txtPersonNumber7);
	    txtPersonNumber8 = findViewById(R.id.txtPersonNumber8);
	    txtPersonNumber9 = findViewById(R.id.txtPersonNumber9);
	    txtPersonNumber10= findViewById(R.id.txtPersonNumber10);
	    
	    layoutRow1 = findViewById(R.id.layoutRow1);
	    layoutRow2 = findViewById(R.id.layoutRow2);
	    layoutRow3 = findViewById(R.id.layoutRow3);
	    layoutRow4 = findViewById(R.id.layoutRow4);
	    layoutRow5 = findViewById(R.id.layoutRow5);
	    layoutRow6 = findViewById(R.id.layoutRow6);
	    layoutRow7 = findViewById(R.id.layoutRow7);
	    layoutRow8 = findViewById(R.id.layoutRow8);
	    layoutRow9 = findViewById(R.id.layoutRow9);
	    layoutRow10= findViewById(R.id.layoutRow10);
	    
	    // Both the header image and its edit icon open the icon picker, whose choice comes back
	    // through deviceIconResourceSelected.
	    imgHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new KidsWatchDeviceEditSelectIconDialog(context_, KidsWatchDeviceEditDialog.this).show();
			}
		});
	    
	    imgHeaderEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new KidsWatchDeviceEditSelectIconDialog(context_, KidsWatchDeviceEditDialog.this).show();				
			}
		});
	    
	    // Shared by all twenty phone book fields. Any keystroke sets both phone book flags, even
	    // if the text ends up as it was, and re-compacts the rows unless a compaction is already
	    // running.
	    TextWatcher phoneBookChangedWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				phoneBookChanged1 = true;
				phoneBookChanged2 = true;
				
				if (!blockPhoneBookEntriesOnTextChange) {
					updatePhoneBookTextBoxesVisibility();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	    
	    // Runs before the text watchers are attached, so loading the stored values sets no change
	    // flags.
	    fillForm(mFriend);
	    
	    // Like the language and time zone listeners, only a selection that differs from mFriend
	    // marks the upload time as changed (the first layout reports the initial selection).
	    spinnerUploadTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
				// Maps the position to seconds and compares it with the stored value, so
				// reselecting the stored interval leaves the flag alone.
				if (mFriend.uploadTime.intValue() != DeviceOperatingMode.stringOptionToUploadTimeInSeconds(position)) {
					uplaodTimeChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
			}
	    	
	    });
	    
	    spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
				// The language code sits in the item's first number, read through getTzHour.
				KeyValueItem kvi = ((KeyValueItem)spinnerLanguage.getAdapter().getItem(position));
				if (mFriend.lang.intValue() != kvi.getTzHour()) {
					deviceLanguageTimeZoneChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
			}
	    	
	    });

	    
	    spinnerTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
				KeyValueItem kvi = ((KeyValueItem)spinnerTimeZone.getAdapter().getItem(position));
				// Either the hour or the minute differing is enough. Language and time zone share
				// one flag because a single REQ_LZ command carries both.
				if (mFriend.timezoneHour.intValue() != kvi.getTzHour() || mFriend.timezoneMin.intValue() != kvi.getTzMin()) {
					deviceLanguageTimeZoneChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
			}
	    	
	    });

	    
	    // Any edit of any SOS field sets the flag; nothing in this watcher clears it.
	    TextWatcher sosNumberChangedWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				sosNumberChanged = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	    
 	    // Recomputed on every keystroke, so typing the stored password back clears the flag again.
 	    txtWatchPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence string, int start, int before, int count) {
				
				if (mFriend.devicePassword == null) {
					passwordChanged = true;
				}
				else {
					if (txtWatchPassword.getText().toString().equals(mFriend.devicePassword)) {
						passwordChanged = false;
					}
					else {
						passwordChanged = true;
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	    
	    txtSOSNumber1.addTextChangedListener(sosNumberChangedWatcher);
	    txtSOSNumber2.addTextChangedListener(sosNumberChangedWatcher);
	    txtSOSNumber3.addTextChangedListener(sosNumberChangedWatcher);
	    
	    txtPersonName1.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonName2.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonName3.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonName4.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonName5.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonName6.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonName7.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonName8.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonName9.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonName10.addTextChangedListener(phoneBookChangedWatcher);
	    
	    txtPersonNumber1.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonNumber2.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonNumber3.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonNumber4.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonNumber5.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonNumber6.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonNumber7.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonNumber8.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonNumber9.addTextChangedListener(phoneBookChangedWatcher);
	    txtPersonNumber10.addTextChangedListener(phoneBookChangedWatcher);
	    
	    // Compacts and hides rows once after fillForm has loaded the phone book.
	    updatePhoneBookTextBoxesVisibility();
	    
		btnCancel.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View view)
		    {
		    	// Closes without success, so no success alert appears and no configuration upload
		    	// happens.
		    	closeDialog(false);
		     }
		    
		   });
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View view)
		    {
		    	// Writes the cleaned number back into the field, because fillMyFriendObject, the
		    	// sender check in responseReceived and closeDialog all read the field. For
		    	// example, "600 123-456" becomes "600123456".
		    	txtGSMNumber.setText(txtGSMNumber.getText().toString().replace(" ", "").replace("-", ""));
		    	String phone_number = txtGSMNumber.getText().toString();		    	
		    	String watch_password = txtWatchPassword.getText().toString();
		    	
		    	// Checks the phone number first, then the password; each empty case only shows a
		    	// message and sends nothing.
		    	if (phone_number.isEmpty()) {
		    		AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.phone_cannot_be_empty), context_.getString(R.string.phone_cannot_be_empty_message));
		    	}
		    	else if (watch_password.isEmpty()) {
		    		AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.password_cannot_be_empty), context_.getString(R.string.password_cannot_be_empty_message));
		    	}
		    	else {
		    		btnSubmitProcess();
		    	}
		     }
		    
		   });
	}
	
	/**
	 * A changed password is sent first: the confirmation arrives in watchDevicePAsswordsMatch and
	 * its reply moves on to the other commands. With no password change and no flag set,
	 * processDeviceCommands returns false and the dialog closes as a success at once.
	 */
	private void btnSubmitProcess() {
    	if (passwordChanged) {
    		// Passes the text now in the field as the existing password shown to the password
    		// dialog.
    		String existingPassword = txtWatchPassword.getText().toString();  		
    		KidsWatchDevicePasswordChangeDialog changePasswordDialog = new KidsWatchDevicePasswordChangeDialog(context_, mFriend, existingPassword, this);
    		changePasswordDialog.show();
    	}
    	else {
    		if (!processDeviceCommands()) {
    			closeDialog(true);
    		}
    	}		
	}

	// password changed confirmation from KidsWatchDevicePasswordChangeDialog
	@Override
	public void watchDevicePAsswordsMatch(boolean match, String oldPassword, String newPassword) {
		// A mismatch does nothing, so this dialog stays open with submit visible.
		if (match) {
			String phone_number = txtGSMNumber.getText().toString();
			String watch_password = txtWatchPassword.getText().toString();
			// Uses the old and new passwords from the password dialog and sends to the number in
			// the field, because mFriend is not filled from the form until processDeviceCommands
			// runs.
			String command = mDeviceManager.createParser().generateRequestPassword(oldPassword, newPassword, mFriend.user_email);
			showProgressInfo(context_.getString(R.string.changing_device_password));
			mDeviceManager.sendCommand(phone_number, mFriend.user_email, command, ReqType.REQ_PASSWORD);
			showProgress(true);			
		}
	}
	
	/**
	 * Each call copies the form into mFriend, saves it in the cache and then sends at most one
	 * command. The first set flag is chosen in this order: phone book, phone book part two, upload
	 * interval, language and time zone, SOS. True means a reply is awaited; false means the caller
	 * closes the dialog as a success.
	 */
	private boolean processDeviceCommands() {
		boolean proceeded = false;
		
		MyFriendsCache myFriendsCache = new MyFriendsCache(context_);
		fillMyFriendObject(mFriend);			
		myFriendsCache.updateCacheByEmail(context_, mFriend);

		WatchDeviceParser deviceParser = mDeviceManager.createParser();
		
		// Sends the whole phone book. If the manager reports that phone book commands return no
		// reply, the result is false and the caller closes right after sending.
		if (phoneBookChanged1) {
			String command = deviceParser.generateRequestPhb(mFriend.devicePassword, mFriend.user_email, mFriend.phonebook);
			showProgressInfo(context_.getString(R.string.updating_phone_book));
			mDeviceManager.sendCommand(mFriend.phone_number, mFriend.user_email, command, ReqType.REQ_PHB);
			proceeded = mDeviceManager.isPHBReturningResponse(); 
			showProgress(true);
		}
		else if (phoneBookChanged2 && mFriend.phonebook.size() > 5) {
			List<Pair<String, String>> remaining = new ArrayList<Pair<String, String>>();
			for(int i = 5; i < mFriend.phonebook.size(); i++) {
				remaining.add(mFriend.phonebook.get(i));
			}
			
			String command = deviceParser.generateRequestPhb2(mFriend.devicePassword, mFriend.user_email, remaining);
			showProgressInfo(context_.getString(R.string.updating_phone_book));
			mDeviceManager.sendCommand(mFriend.phone_number, mFriend.user_email, command, ReqType.REQ_PHB2);
			proceeded = mDeviceManager.isPHBReturningResponse();
			showProgress(true);
		}
		else if (uplaodTimeChanged) {
			String command = deviceParser.generateRequestUpload(mFriend.devicePassword, mFriend.user_email, mFriend.uploadTime); 
			showProgressInfo(context_.getString(R.string.changing_upload_interval));
			mDeviceManager.sendCommand(mFriend.phone_number, mFriend.user_email, command, ReqType.REQ_UPLOAD);
			proceeded = true;
			showProgress(true);
		}
		else if (deviceLanguageTimeZoneChanged) {
			String command = deviceParser.generateRequestLz(mFriend.devicePassword, mFriend.user_email, mFriend.timezoneHour.intValue(), mFriend.timezoneMin.intValue(), mFriend.lang);
			showProgressInfo(context_.getString(R.string.setting_language_timezone));
			mDeviceManager.sendCommand(mFriend.phone_number, mFriend.user_email, command, ReqType.REQ_LZ);
			proceeded = true;
			showProgress(true);
		}
		else if (sosNumberChanged) {
			String command = "";
			List<String> sosNumbers = new ArrayList<String>();
			if (!mFriend.sosNumber1.isEmpty())
				sosNumbers.add(mFriend.sosNumber1);
			
			if (!mFriend.sosNumber2.isEmpty())
				sosNumbers.add(mFriend.sosNumber2);
			
			if (!mFriend.sosNumber3.isEmpty())
				sosNumbers.add(mFriend.sosNumber3);
			
			// With no numbers no case matches, so the command stays empty, nothing is sent and the
			// method returns false.
			switch (sosNumbers.size()) 
			{
				case 1:
					command = deviceParser.generateRequestSos(mFriend.devicePassword, mFriend.user_email,
							sosNumbers.get(0));
					break;
				case 2:
					command = deviceParser.generateRequestSos(mFriend.devicePassword, mFriend.user_email,
							sosNumbers.get(0), sosNumbers.get(1));
					break;
				case 3:
					command = deviceParser.generateRequestSos(mFriend.devicePassword, mFriend.user_email,
							sosNumbers.get(0), sosNumbers.get(1), sosNumbers.get(2));
					break;
			}
			
			if (!command.isEmpty()) {
				showProgressInfo(context_.getString(R.string.updating_sos_numbers));
				mDeviceManager.sendCommand(mFriend.phone_number, mFriend.user_email, command, ReqType.REQ_SOS);
				proceeded = true;
				showProgress(true);
			}
		}
		
		return proceeded;
	}
	
	/**
	 * Overwrites mFriend's fields from the form. SOS numbers and phone book numbers pass through
	 * MyFriendsHelper.normalizePhone, and the names are kept as typed.
	 */
	private void fillMyFriendObject(MyFriend mFriend) {
		mFriend.user_name = txtDeviceName.getText().toString();
		mFriend.phone_number = txtGSMNumber.getText().toString();
		mFriend.devicePassword = txtWatchPassword.getText().toString();
		
		mFriend.sosNumber1 = txtSOSNumber1.getText().toString();
		mFriend.sosNumber2 = txtSOSNumber2.getText().toString();
		mFriend.sosNumber3 = txtSOSNumber3.getText().toString();
		
		mFriend.sosNumber1 = MyFriendsHelper.normalizePhone(mFriend.sosNumber1);
		mFriend.sosNumber2 = MyFriendsHelper.normalizePhone(mFriend.sosNumber2);
		mFriend.sosNumber3 = MyFriendsHelper.normalizePhone(mFriend.sosNumber3);
		
		// Clearing the list before refilling it drops rows the user emptied.
		if (mFriend.phonebook == null)
			mFriend.phonebook = new ArrayList<Pair<String,String>>();
		
		mFriend.phonebook.clear();
		
		EditText[] names = new EditText[10];
		names[0] = txtPersonName1;
		names[1] = txtPersonName2;
		names[2] = txtPersonName3;
		names[3] = txtPersonName4;
		names[4] = txtPersonName5;
		names[5] = txtPersonName6;
		names[6] = txtPersonName7;
		names[7] = txtPersonName8;
		names[8] = txtPersonName9;
		names[9] = txtPersonName10;	
		
		EditText[] numbers = new EditText[10];
		numbers[0] = txtPersonNumber1;
		numbers[1] = txtPersonNumber2;
		numbers[2] = txtPersonNumber3;
		numbers[3] = txtPersonNumber4;
		numbers[4] = txtPersonNumber5;
		numbers[5] = txtPersonNumber6;
		numbers[6] = txtPersonNumber7;
		numbers[7] = txtPersonNumber8;
		numbers[8] = txtPersonNumber9;
		numbers[9] = txtPersonNumber10;
		
		// A row counts when its name or its number is filled, and rows keep their order, so entry
		// 6 of the list is the sixth non-empty row.
		for (int i = 0; i < 10; i++) {
			if (!names[i].getText().toString().isEmpty() ||
					!numbers[i].getText().toString().isEmpty()) {
				final String number = MyFriendsHelper.normalizePhone(numbers[i].getText().toString());
				mFriend.phonebook.add(new Pair<String, String>(names[i].getText().toString(), number));
			}
		}

		// Reads the upload time, language code and time zone from the selected spinner items,
		// using the same mappings the selection listeners compare against.
		mFriend.uploadTime = DeviceOperatingMode.stringOptionToUploadTimeInSeconds(spinnerUploadTime.getSelectedItemPosition());
		
		KeyValueItem languageItem = (KeyValueItem)spinnerLanguage.getAdapter().getItem(spinnerLanguage.getSelectedItemPosition());
		mFriend.lang = languageItem.getTzHour();
		
		KeyValueItem timezoneItem = (KeyValueItem)spinnerTimeZone.getAdapter().getItem(spinnerTimeZone.getSelectedItemPosition());
		mFriend.timezoneHour = timezoneItem.getTzHour();
		mFriend.timezoneMin = timezoneItem.getTzMin();
	}
	
	/**
	 * Loads mFriend into the form. The header icon is replaced only when a drawable is produced.
	 * Null upload time, language and time zone get defaults written into mFriend itself, so the
	 * spinner listeners compare against those defaults.
	 */
	private void fillForm(MyFriend mFriend) {
		Drawable drw = mFriend.generateDrawableForDialog(context_);
		if (drw != null) {
			imgHeader.setImageDrawable(drw);
		}
		
		txtDeviceName.setText(mFriend.user_name);
		txtGSMNumber.setText(mFriend.phone_number);
		txtWatchPassword.setText(mFriend.devicePassword);
		
		txtSOSNumber1.setText(mFriend.sosNumber1);
		txtSOSNumber2.setText(mFriend.sosNumber2);
		txtSOSNumber3.setText(mFriend.sosNumber3);
		
		if (mFriend.phonebook != null) {
			
			EditText[] names = new EditText[10];
			names[0] = txtPersonName1;
			names[1] = txtPersonName2;
			names[2] = txtPersonName3;
			names[3] = txtPersonName4;
			names[4] = txtPersonName5;
			names[5] = txtPersonName6;
			names[6] = txtPersonName7;
			names[7] = txtPersonName8;
			names[8] = txtPersonName9;
			names[9] = txtPersonName10;	
			
			EditText[] numbers = new EditText[10];
			numbers[0] = txtPersonNumber1;
			numbers[1] = txtPersonNumber2;
			numbers[2] = txtPersonNumber3;
			numbers[3] = txtPersonNumber4;
			numbers[4] = txtPersonNumber5;
			numbers[5] = txtPersonNumber6;
			numbers[6] = txtPersonNumber7;
			numbers[7] = txtPersonNumber8;
			numbers[8] = txtPersonNumber9;
			numbers[9] = txtPersonNumber10;
		    
			int idx = 0;
			// Each entry fills the next row from the top, so the ten rows take at most ten
			// entries.
			for (Pair<String, String> item : mFriend.phonebook) {
				names[idx].setText(item.first);
				numbers[idx].setText(item.second);
				idx++;
			}
		}
		
		if (mFriend.uploadTime == null) {
			mFriend.uploadTime = MyFriend.DEFAULT_WATCH_UPLOAD_TIME;
		}
		// Maps stored seconds to a spinner position; for example, 120 selects position 2 and any
		// unlisted value selects 4.
		switch (mFriend.uploadTime) {
			case 30:
				spinnerUploadTime.setSelection(0);
				break;
			case 60:
				spinnerUploadTime.setSelection(1);
				break;
			case 120:
				spinnerUploadTime.setSelection(2);
				break;
			case 180:
				spinnerUploadTime.setSelection(3);
				break;
			case 300:
				spinnerUploadTime.setSelection(4);
				break;
			case 480:
				spinnerUploadTime.setSelection(5);
				break;
			case 720:
				spinnerUploadTime.setSelection(6);
				break;
				
			case 1800:
				spinnerUploadTime.setSelection(7);
				break;
				
			case 3600:
				spinnerUploadTime.setSelection(8);
				break;
			default:
				spinnerUploadTime.setSelection(4);
				break;
		}
		
		if (mFriend.lang == null)
			mFriend.lang = 0;
		
		if (mFriend.timezoneHour == null)
		{
			// An unset time zone takes the phone's own zone as hour and minute.
			final Pair<Integer, Integer> tz = MyFriendsHelper.getLocalDeviceTimeZone();
			mFriend.timezoneHour = tz.first; 
			mFriend.timezoneMin = tz.second;
		}

		// Selects the first item whose key equals mFriend.lang. With no match the spinner keeps
		// its current selection.
		for (int i = 0; i < spinnerLanguage.getAdapter().getCount(); i++) {
			final KeyValueItem kvi = (KeyValueItem)spinnerLanguage.getAdapter().getItem(i);
			if (kvi.getTzHour() == mFriend.lang.intValue()) {
				spinnerLanguage.setSelection(i);
				break;
			}
		}
		
		// Both hour and minute must match; for example, hour 5 with minute 30 matches only an
		// entry with 5 and 30.
		for (int i = 0; i < spinnerTimeZone.getAdapter().getCount(); i++) {
			final KeyValueItem kvi = (KeyValueItem)spinnerTimeZone.getAdapter().getItem(i);
			if (kvi.getTzHour() == mFriend.timezoneHour.intValue() && kvi.getTzMin() == mFriend.timezoneMin.intValue()) {
				spinnerTimeZone.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Its setText calls fire the phone book watcher, which sets both change flags but does not
	 * re-enter here because the block flag is set.
	 */
	private void updatePhoneBookTextBoxesVisibility() {
		blockPhoneBookEntriesOnTextChange = true;
		
		EditText[] names = new EditText[10];
		names[0] = txtPersonName1;
		names[1] = txtPersonName2;
		names[2] = txtPersonName3;
		names[3] = txtPersonName4;
		names[4] = txtPersonName5;
		names[5] = txtPersonName6;
		names[6] = txtPersonName7;
		names[7] = txtPersonName8;
		names[8] = txtPersonName9;
		names[9] = txtPersonName10;	
		
		EditText[] numbers = new EditText[10];
		numbers[0] = txtPersonNumber1;
		numbers[1] = txtPersonNumber2;
		numbers[2] = txtPersonNumber3;
		numbers[3] = txtPersonNumber4;
		numbers[4] = txtPersonNumber5;
		numbers[5] = txtPersonNumber6;
		numbers[6] = txtPersonNumber7;
		numbers[7] = txtPersonNumber8;
		numbers[8] = txtPersonNumber9;
		numbers[9] = txtPersonNumber10;
		
		LinearLayout[] layouts = new LinearLayout[10];
		layouts[0] = layoutRow1;
		layouts[1] = layoutRow2;
		layouts[2] = layoutRow3;
		layouts[3] = layoutRow4;
		layouts[4] = layoutRow5;
		layouts[5] = layoutRow6;
		layouts[6] = layoutRow7;
		layouts[7] = layoutRow8;
		layouts[8] = layoutRow9;
		layouts[9] = layoutRow10;
		
		// move entries up into empty rows
		for (int i = 0; i < 9; i++)
		{
			// An empty row takes the next row's entry, and that row is cleared. For example, rows
			// A, empty, B become A, B, empty after the pass.
			if (names[i].getText().toString().isEmpty() && numbers[i].getText().toString().isEmpty()) {
				if (!names[i+1].getText().toString().isEmpty() || !numbers[i+1].getText().toString().isEmpty()) {
					names[i].setText(names[i+1].getText());
					numbers[i].setText(numbers[i+1].getText());
					names[i+1].setText("");
					numbers[i+1].setText("");					
				}				
			}
		}
		
		// set GONE to last empty layouts 
		for (int i = 9; i > 0; i--) {
			if (names[i].getText().toString().isEmpty() && numbers[i].getText().toString().isEmpty() &&
				names[i-1].getText().toString().isEmpty() && numbers[i-1].getText().toString().isEmpty()){				
				layouts[i].setVisibility(View.GONE);
			}
			else {
				layouts[i].setVisibility(View.VISIBLE);
			}
		}
		
		blockPhoneBookEntriesOnTextChange = false;
	}
	
	/**
	 * Unregisters and disposes the manager first, so replies that arrive later are not handled. On
	 * the SMS channel it deletes outbox and inbox messages for the number with an empty message
	 * text. On success the dialog is dismissed only from the alert's OK button.
	 */
	private void closeDialog(boolean success) {
		mDeviceManager.unregisterMessageReceivers();
		mDeviceManager.Dispose();
		
		String phone_number = txtGSMNumber.getText().toString();
    	if (mDeviceManager.isSMSChannel()) {
			processSMSDelete(true,"", phone_number);
			processSMSDelete(false,"", phone_number);
        }
    	
		context_.setRequestedOrientation(previousOrientation_);
		
		if (success) {
			// Uploads the edited configuration only when
			// LocalConfiguration.SHARING_DEVICE_CONFIGURATION is on.
			if (LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
					String deviceAndroidID = LocalConfiguration.getUniqueDeviceUID(
    						context_.getContentResolver(), context_);
    				DeviceConfigurationSendToServerTask task = new DeviceConfigurationSendToServerTask(context_, deviceAndroidID, mFriend);
    				task.execute();			
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context_);
			builder.setTitle(R.string.text_success);
			builder.setMessage(R.string.device_edit_success_message)
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                dismiss();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			dismiss();
		}
	}

	@Override
	public void showProgress(boolean show) {
    	if (show) {
    		progressBarAdding.setVisibility(View.VISIBLE);
    		btnSubmit.setVisibility(View.GONE);
   		}
    	else {
    		progressBarAdding.setVisibility(View.GONE);
    		btnSubmit.setVisibility(View.VISIBLE);		
    	}
	}
	
	@Override
	public void messageSent(ReqType reqType, String sentMessage, String sentPhoneNumber) {
		// do nothing
	}

	@Override
	public void messageDelivered(ReqType reqType, String deliveryReportMessage, String deliveryReportPhone) {
		 // On the SMS channel, deletes the sent message that the delivery report refers to.
		 if (mDeviceManager.isSMSChannel()) {
			processSMSDelete(true, deliveryReportMessage, deliveryReportPhone);
	    }
	}
	
	/**
	 * Deletes at once, then again after 2000 ms on the UI thread through runOnUiThread.
	 */
	private void processSMSDelete(final boolean isOutBox,final String msg,final String num) {
        SmsHelper.deleteSMS(context_, isOutBox, msg, num);
		timerSMSdelete = new Timer();
		timerSMSdelete.schedule(new TimerTask() {
			
			@Override
			public void run() {				
				context_.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						SmsHelper.deleteSMS(context_, isOutBox, msg, num);						
					}
				});
			}
		}, 2000);
	}
	
	/**
	 * A queued or queue-full result shows the queue message and still goes on to the sender check
	 * and parsing. ERROR or OFFLINE without queueing shows a message and returns early, leaving
	 * the progress bar shown.
	 */
	@Override
	public void responseReceived(final String senderPhoneNumberOrEmail, String sentMessage, MyCommandServiceTaskResult result, long receivedTime) {
		if (result.queuefull || result.queued) {
			AlertDialogHelper.showWatchResponseMessage(context_, result, ""); 
		}
		else {
			if (result.response.equals("ERROR")) {
				if (!context_.isFinishing()) {
					AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_failure), context_.getString(R.string.request_cannot_be_processed_by_device));
				}
				return;
			}
			else if (result.response.equals("OFFLINE")) {
				if (!context_.isFinishing()) {
					AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_offline), context_.getString(R.string.request_cannot_be_processed_by_device));
				}
				return;
			}
		}
		
		String phone_number = txtGSMNumber.getText().toString();
		// Ignores messages from other senders. endsWith lets a number with a prefix match the
		// typed number; for example, "+44600123456" matches "600123456".
		if (!(senderPhoneNumberOrEmail.endsWith(phone_number) || senderPhoneNumberOrEmail.endsWith("@devices.tracker.example") ||
			  senderPhoneNumberOrEmail.endsWith("@campaigns.tracker.example"))) {
			return;
		}
		if (mDeviceManager.isSMSChannel()) {
			processSMSRead(senderPhoneNumberOrEmail);
			Log.d("gotSMS", senderPhoneNumberOrEmail + "=>" + result.response);
		}
		else {
			Log.d("gotBuffer", senderPhoneNumberOrEmail + "=>" + result.response);
		}
		// Kept for the server error report and the support email body.
		lastSMSMessage = result.response;
		WatchDeviceParserResult deviceResponse = mDeviceManager.createParser().parse(result.response);
		// Each successful reply clears its own flag and then sends the next pending command or
		// closes. RESP_PASSWORD clears no flag.
		if (deviceResponse != null && deviceResponse.success) {
			switch (deviceResponse.responseType) {
			case RESP_PASSWORD:
				processNextCommandOrClose();
				break;
				
			case RESP_PHB:
				phoneBookChanged1 = false;
				processNextCommandOrClose();				
				break;

			case RESP_PHB2:
				phoneBookChanged2 = false;
				processNextCommandOrClose();
				break;

			// On the SMS channel, the device's echoed numbers are compared with the raw field
			// text. A mismatch shows both lists, and the chain stops there without sending further
			// commands.
			case RESP_SOS:
				sosNumberChanged = false;
				if (mDeviceManager.isSMSChannel())
				{
					// VALIDATION OF SOS NUMBERS RESPONSE
					String fromTextBox1 = txtSOSNumber1.getText().toString();
					String fromTextBox2 = txtSOSNumber2.getText().toString();
					String fromTextBox3 = txtSOSNumber3.getText().toString();
					
					if (!deviceResponse.sos1.equals(fromTextBox1) ||
						!deviceResponse.sos2.equals(fromTextBox2) ||
						!deviceResponse.sos3.equals(fromTextBox3)) 
					{
						
						final String sentNumbers = fromTextBox1 + ", " + fromTextBox2 + ", " + fromTextBox3;
						final String receivedNumbers = deviceResponse.sos1 + ", " + deviceResponse.sos2 + ", " + deviceResponse.sos3;
						
						AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.settings_sos_error),
							context_.getString(R.string.settings_sos_error_message1) + " " + sentNumbers + 
							" " + context_.getString(R.string.settings_sos_error_message2) + " " + receivedNumbers + " ");
					}
					else {
						processNextCommandOrClose();
					}
				}
				else {
					processNextCommandOrClose();	
				}
				break;
				
			case RESP_UPLOAD:
				uplaodTimeChanged = false;
				processNextCommandOrClose();
				break;
				
			case RESP_LZ:
				deviceLanguageTimeZoneChanged = false;
				processNextCommandOrClose();
				break;
				
			default:
				break;
			}
			// On the SMS channel, deletes the received reply after handling it.
			if (mDeviceManager.isSMSChannel())				
				processSMSDelete(false, result.response, senderPhoneNumberOrEmail);
		}
		else {
			// Runs when the reply could not be parsed or reported no success. It reports the raw
			// reply to the server and offers either a support email or a plain close; both close
			// without success.
			showProgress(false);
			
			String extraInfo = "";
			// Adds an offline note to the title; this text only appears on the queued path, since
			// an unqueued OFFLINE reply returned earlier.
			if (result.response.equals("OFFLINE")) {
				extraInfo = " (" + context_.getString(R.string.device_is_offline) + ")"; 
			}
			String deviceAndroidID = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);
            SendErrorToServerTask errorTask = new SendErrorToServerTask(deviceAndroidID, "na",
            		new MyFrapServerError("Cannot parse: " + lastSMSMessage, 
            		"Android_" + VersionInformation.GetAppVersion(context_), "EditDevice"));
            errorTask.execute();
            
	       	AlertDialog.Builder builder = new AlertDialog.Builder(context_);
			builder.setTitle(context_.getString(R.string.cannot_configure_device) + extraInfo);
			builder.setMessage(R.string.cannot_configure_device_message2)	       
			       .setCancelable(false)
			       .setPositiveButton(R.string.text_report_the_problem, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   EmailHelper.openEmailWindow(context_, context_.getString(R.string.app_support_email), "MyFrap! report", "Such SMS response from device cannot be parsed:\n" + lastSMSMessage);
			        	   dialog.cancel();
		    			   closeDialog(false);
			           }
			       })
			       .setNegativeButton(R.string.text_no_just_close, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			    			closeDialog(false);
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Ends the chain: when processDeviceCommands sends nothing, every pending change has been
	 * confirmed, so the dialog closes as a success.
	 */
	private void processNextCommandOrClose() {
		if (!processDeviceCommands()) {
			closeDialog(true);
		}
	}
	
	private void processSMSRead(String fromPhone) {
	}

	@Override
	public void deviceIconResourceSelected(String resourceCode) {
	    Integer resourceID = context_.getResources().getIdentifier(resourceCode, "drawable", "pl.tormedor.myfrap2");
	    Bitmap bitmap = BitmapFactory.decodeResource(context_.getResources(), resourceID);
	    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
	    scaledBitmap = MyFriendsHelper.getCroppedBitmap(scaledBitmap);
	    Drawable drw = new BitmapDrawable(context_.getResources(), scaledBitmap);
	    
	    imgHeader.setImageDrawable(drw);
	    mFriend.fb_headicon = "resid://" + resourceCode;
	    mFriend.setBitmap(null);
	}
}
