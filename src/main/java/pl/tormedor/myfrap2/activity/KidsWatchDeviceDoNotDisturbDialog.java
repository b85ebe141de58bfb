/*
 * Lets the user edit up to three do-not-disturb time ranges for a watch and send them to it,
 * saving them on the friend only after the watch confirms. The constructor copies the friend's
 * stored ranges into three slots, wires the switches, time pickers and buttons, and registers for
 * replies through a WatchDeviceTCPIPManager. Each switch toggle or picked time updates a slot
 * object and then re-renders all three slots. Submit checks the switched-on slots, packs the
 * enabled ones into one command and sends it, and the manager reports sending, delivery and the
 * reply through this dialog's listener methods. A confirmed silence-time reply stores the
 * submitted list, refreshes the cache and closes the dialog, which unregisters the receivers and
 * restores the screen orientation.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.activity.TimePickerFragment.TimePickerFragmentListener;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.WatchDeviceManager.WatchDeviceResponseListener;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceParser.DisturbTime;
import pl.tormedor.myfrap2.common.WatchDeviceParser.ReqType;
import pl.tormedor.myfrap2.common.WatchDeviceParser.WatchDeviceParserResult;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;
import pl.tormedor.myfrap2.http.DeviceConfigurationSendToServerTask;

public class KidsWatchDeviceDoNotDisturbDialog extends Dialog implements WatchDeviceResponseListener, TimePickerFragmentListener {

	/**
	 * Markers tell the picker callback which slot and which end a picked time belongs to: slot n
	 * uses 2n-1 for its start and 2n for its end. The from/to text views must carry the same
	 * numbers as their tags, because the shared click listener parses the tag into a marker.
	 */
	private final static int FROM1_POSITION_MARKER = 1;
	private final static int TO1_POSITION_MARKER = 2;
	private final static int FROM2_POSITION_MARKER = 3;
	private final static int TO2_POSITION_MARKER = 4;
	private final static int FROM3_POSITION_MARKER = 5;
	private final static int TO3_POSITION_MARKER = 6;

	private final FragmentActivity context_;
	private final MyFriend device_;
	/**
	 * Orientation the activity requested before the dialog locked it; closeDialog restores it.
	 */
	private int previousOrientation_;
	private final WatchDeviceTCPIPManager mDeviceManager;
	/**
	 * Ranges from the last submit, in slot order with disabled slots left out; a confirmed reply
	 * makes this list the friend's stored ranges.
	 */
	private List<DisturbTime> mGeneratedTimeRanges;
	/**
	 * Taken from the manager, so commands are built and replies parsed with the same protocol the
	 * manager sends on.
	 */
	private final WatchDeviceParser mDeviceProtocolParser;
	
	/**
	 * Working range for each slot. A slot stays null until stored data fills it, its switch is
	 * toggled, or a time is picked for it.
	 */
	DisturbTime disturbTime1;
	DisturbTime disturbTime2;
	DisturbTime disturbTime3;

	private final Switch switch1;
	private final Switch switch2;
	private final Switch switch3;
	
	private final LinearLayout layoutSilenceTime1;
	private final LinearLayout layoutSilenceTime2;
	private final LinearLayout layoutSilenceTime3;

	private final Button btnSubmit;
	private final Button btnCancel;
	private final ProgressBar progressBarAdding;
	private final TextView txtProgressTracker;
	
	private final TextView txtFrom1;
	private final TextView txtTo1;
	private final TextView txtFrom2;
	private final TextView txtTo2;
	private final TextView txtFrom3;
	private final TextView txtTo3;

	private final ImageView imgFromEdit1;
	private final ImageView imgFromEdit2;
	private final ImageView imgFromEdit3;
	private final ImageView imgToEdit1;
	private final ImageView imgToEdit2;
	private final ImageView imgToEdit3;
	
	private final TextView txtTotalHours1;
	private final TextView txtTotalHours2;
	private final TextView txtTotalHours3;
	private final TextView txtTotalMinutes1;
	private final TextView txtTotalMinutes2;
	private final TextView txtTotalMinutes3;

	
	/**
	 * All view setup runs in the constructor, which already calls setContentView, so this only
	 * delegates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public KidsWatchDeviceDoNotDisturbDialog(FragmentActivity context, MyFriend friend) {
		super(context);
		context_ = context;
		device_ = friend;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_kids_watch_device_do_not_disturb_dialog);
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// With cancelling off, back and outside touches do not dismiss the dialog, so it closes
		// through closeDialog, which also unregisters receivers and restores orientation.
		setCancelable(false);
		
		previousOrientation_ = context.getRequestedOrientation();
		// The orientation is locked while the dialog is open and put back in closeDialog.
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		// Only the first three stored ranges are used, as copies, so edits reach the device only
		// when the watch confirms them. With fewer than three, the remaining slots stay null, and
		// a null list leaves all three null.
		if (this.device_.dontdisturb != null) {
			if (this.device_.dontdisturb.size() >= 3) {
					disturbTime1 = DisturbTime.fromJson(this.device_.dontdisturb.get(0).toJson());
					disturbTime2 = DisturbTime.fromJson(this.device_.dontdisturb.get(1).toJson());
					disturbTime3 = DisturbTime.fromJson(this.device_.dontdisturb.get(2).toJson());

			} else if (this.device_.dontdisturb.size() == 2) {
					disturbTime1 = DisturbTime.fromJson(this.device_.dontdisturb.get(0).toJson());
					disturbTime2 = DisturbTime.fromJson(this.device_.dontdisturb.get(1).toJson());

			} else if (this.device_.dontdisturb.size() == 1) {
					disturbTime1 = DisturbTime.fromJson(this.device_.dontdisturb.get(0).toJson());
			}
		}
		
		switch1 = findViewById(R.id.switch1);
		switch2 = findViewById(R.id.switch2);
		switch3 = findViewById(R.id.switch3);
		
		// Runs before the switch listeners are attached, so setting the initial checked state does
		// not trigger them or create empty slots.
		checkSwitches(switch1, disturbTime1);
		checkSwitches(switch2, disturbTime2);
		checkSwitches(switch3, disturbTime3);
		
		layoutSilenceTime1 = findViewById(R.id.layoutSilenceTime1);
		layoutSilenceTime2 = findViewById(R.id.layoutSilenceTime2);
		layoutSilenceTime3 = findViewById(R.id.layoutSilenceTime3);
		
		// The dialog is the response listener; the receivers registered here stay active until
		// closeDialog unregisters them.
		mDeviceManager = new WatchDeviceTCPIPManager(context, context, this);
		mDeviceManager.registerMessageReceivers();
		mDeviceProtocolParser = mDeviceManager.createParser();
		
		progressBarAdding = findViewById(R.id.progressBarAdding);
		txtProgressTracker = findViewById(R.id.txtProgressTracker);
		
		
		txtFrom1 = findViewById(R.id.txtFrom1);
		txtTo1 = findViewById(R.id.txtTo1);
		txtFrom2 = findViewById(R.id.txtFrom2);
		txtTo2 = findViewById(R.id.txtTo2);
		txtFrom3 = findViewById(R.id.txtFrom3);
		txtTo3 = findViewById(R.id.txtTo3);
		
		imgFromEdit1 = findViewById(R.id.imgFromEdit1);
		imgFromEdit2 = findViewById(R.id.imgFromEdit2);
		imgFromEdit3 = findViewById(R.id.imgFromEdit3);
		imgToEdit1 = findViewById(R.id.imgToEdit1);
		imgToEdit2 = findViewById(R.id.imgToEdit2);
		imgToEdit3 = findViewById(R.id.imgToEdit3);
		
		// The edit icons open the same picker as tapping the time text, with the marker given
		// directly rather than read from a tag.
		imgFromEdit1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimePickerDialog(txtFrom1, KidsWatchDeviceDoNotDisturbDialog.FROM1_POSITION_MARKER);
			}
		});

		imgFromEdit2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimePickerDialog(txtFrom2, KidsWatchDeviceDoNotDisturbDialog.FROM2_POSITION_MARKER);
			}
		});

		imgFromEdit3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimePickerDialog(txtFrom3, KidsWatchDeviceDoNotDisturbDialog.FROM3_POSITION_MARKER);
			}
		});

		imgToEdit1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimePickerDialog(txtTo1, KidsWatchDeviceDoNotDisturbDialog.TO1_POSITION_MARKER);
			}
		});

		imgToEdit2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimePickerDialog(txtTo2, KidsWatchDeviceDoNotDisturbDialog.TO2_POSITION_MARKER);
			}
		});

		imgToEdit3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimePickerDialog(txtTo3, KidsWatchDeviceDoNotDisturbDialog.TO3_POSITION_MARKER);
			}
		});

		
		txtTotalHours1 = findViewById(R.id.txtTotalHours1);
		txtTotalHours2 = findViewById(R.id.txtTotalHours2);
		txtTotalHours3 = findViewById(R.id.txtTotalHours3);

		txtTotalMinutes1 = findViewById(R.id.txtTotalMinutes1);
		txtTotalMinutes2 = findViewById(R.id.txtTotalMinutes2);
		txtTotalMinutes3 = findViewById(R.id.txtTotalMinutes3);

		// the view's tag holds its position marker
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openTimePickerDialog((TextView)v, Integer.parseInt(v.getTag().toString()));
			}
		};
		
		txtFrom1.setOnClickListener(listener);
		txtTo1.setOnClickListener(listener);
		txtFrom2.setOnClickListener(listener);
		txtTo2.setOnClickListener(listener);
		txtFrom3.setOnClickListener(listener);
		txtTo3.setOnClickListener(listener);
		
		// Every view read by the per-slot update has been looked up above, so this first render
		// can run here; it happens before the switch listeners exist.
		processVisibilityUpdate();
		
		switch1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Toggling a switch on an empty slot creates a DisturbTime, so the enabled flag
				// has an object to live on.
				if (disturbTime1 == null)
					disturbTime1 = new DisturbTime();
				
				disturbTime1.enabled = isChecked;
				processVisibilityUpdate();
			}
		});
		
		switch2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (disturbTime2 == null)
					disturbTime2 = new DisturbTime();
				
				disturbTime2.enabled = isChecked;
				processVisibilityUpdate();
			}
		});

		switch3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (disturbTime3 == null)
					disturbTime3 = new DisturbTime();
				
				disturbTime3.enabled = isChecked;
				processVisibilityUpdate();
			}
		});
		
		btnSubmit = findViewById(R.id.btnSubmit);
		btnCancel = findViewById(R.id.btnCancel);

		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
		
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int minutes;
				
				// A switched-on slot must hold a range whose calcMinutesOffset is positive, or an
				// information message is shown and nothing is sent. A switched-off slot skips this
				// check and is left out of the command below.
				minutes = (disturbTime1 != null ? disturbTime1.calcMinutesOffset() : 0);
				if (switch1.isChecked() && (disturbTime1 == null || minutes <= 0)) {
					AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.select_time_dont_disturb), context_.getString(R.string.select_time_dont_disturb_message));
					return;
				}

				minutes = (disturbTime2 != null ? disturbTime2.calcMinutesOffset() : 0);
				if (switch2.isChecked() && (disturbTime2 == null || minutes <= 0)) {
					AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.select_time_dont_disturb), context_.getString(R.string.select_time_dont_disturb_message));
					return;
				}

				minutes = (disturbTime3 != null ? disturbTime3.calcMinutesOffset() : 0);
				if (switch3.isChecked() && (disturbTime3 == null || minutes <= 0)) {
					AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.select_time_dont_disturb), context_.getString(R.string.select_time_dont_disturb_message));
					return;
				}
				
				// submit ...
				if (mGeneratedTimeRanges != null)
					mGeneratedTimeRanges.clear();
				
				// The list holds the dialog's own slot objects, not copies, so it reflects the
				// ranges exactly as they stand at submit time.
				mGeneratedTimeRanges = new ArrayList<DisturbTime>();
				
				// A slot is included only when its switch is on and its enabled flag is set. The
				// switch listener keeps the two in step, and checkSwitches sets the switch from
				// the flag.
				if (switch1.isChecked() && disturbTime1 != null && disturbTime1.enabled)
					mGeneratedTimeRanges.add(disturbTime1);

				if (switch2.isChecked() && disturbTime2 != null && disturbTime2.enabled)
					mGeneratedTimeRanges.add(disturbTime2);

				if (switch3.isChecked() && disturbTime3 != null && disturbTime3.enabled)
					mGeneratedTimeRanges.add(disturbTime3);
				

				String command;
				
				// Ranges are packed with no gaps: with slots 1 and 3 on, the list has two entries
				// and slot 3 goes in as the second range. With no slot on, a command carrying no
				// ranges is still generated.
				if (mGeneratedTimeRanges.size() == 3)
					command = mDeviceProtocolParser.generateRequestDontDisturb(device_.devicePassword, device_.user_email, mGeneratedTimeRanges.get(0), mGeneratedTimeRanges.get(1), mGeneratedTimeRanges.get(2));
				else if (mGeneratedTimeRanges.size() == 2)
					command = mDeviceProtocolParser.generateRequestDontDisturb(device_.devicePassword, device_.user_email, mGeneratedTimeRanges.get(0), mGeneratedTimeRanges.get(1));
				else if (mGeneratedTimeRanges.size() == 1)
					command = mDeviceProtocolParser.generateRequestDontDisturb(device_.devicePassword, device_.user_email, mGeneratedTimeRanges.get(0));
				else
					command = mDeviceProtocolParser.generateRequestDontDisturb(device_.devicePassword, device_.user_email);

				
				// A null command sends nothing and gives no message. Otherwise the request goes
				// out as REQ_SILENCETIME, and progress then comes back through messageSent,
				// messageDelivered and responseReceived.
				if (command != null) {
					showProgressInfo(context_.getString(R.string.preparing_request));
					mDeviceManager.sendCommand(device_.phone_number, device_.user_email, command, ReqType.REQ_SILENCETIME);
				}

			}
		});
		
	}

	/**
	 * A null slot leaves the switch at its layout default; otherwise the switch mirrors the slot's
	 * enabled flag.
	 */
	private void checkSwitches(Switch switch1,
			DisturbTime disturbTime) {
		if (disturbTime == null) {
			return;
		}
		
		if (disturbTime.enabled)
			switch1.setChecked(true);
		else
			switch1.setChecked(false);
	}

	
	/**
	 * The picker gets this dialog as its listener plus the field and marker, which come back
	 * unchanged in timePickerDialogTimeSelected.
	 */
	private void openTimePickerDialog(TextView field, int positionMarker) {
		TimePickerFragment ft = new TimePickerFragment();
		ft.setTargetListener(KidsWatchDeviceDoNotDisturbDialog.this, field, positionMarker);
		// The picker is shown through the activity's platform fragment manager, not the support
		// one.
		ft.show(context_.getFragmentManager(), "TimePicker");
	}
	
	@Override
	public void timePickerDialogTimeSelected(int hour, int minute, TextView field, int positionMarker) {
		
		// The marker chooses which slot and which end to update, creating the slot if needed. A
		// new slot's enabled flag is not set here, so picking a time does not switch a slot on.
		if (positionMarker == KidsWatchDeviceDoNotDisturbDialog.FROM1_POSITION_MARKER) {
			if (disturbTime1 == null)
				disturbTime1 = new DisturbTime();
			disturbTime1.hourFrom = hour;
			disturbTime1.minuteFrom = minute;
		} else if (positionMarker == KidsWatchDeviceDoNotDisturbDialog.TO1_POSITION_MARKER) {
			if (disturbTime1 == null)
				disturbTime1 = new DisturbTime();
			disturbTime1.hourTo = hour;
			disturbTime1.minuteTo = minute;
		}



		if (positionMarker == KidsWatchDeviceDoNotDisturbDialog.FROM2_POSITION_MARKER) {
			if (disturbTime2 == null)
				disturbTime2 = new DisturbTime();
			disturbTime2.hourFrom = hour;
			disturbTime2.minuteFrom = minute;
		} else if (positionMarker == KidsWatchDeviceDoNotDisturbDialog.TO2_POSITION_MARKER) {
			if (disturbTime2 == null)
				disturbTime2 = new DisturbTime();
			disturbTime2.hourTo = hour;
			disturbTime2.minuteTo = minute;
		}


		if (positionMarker == KidsWatchDeviceDoNotDisturbDialog.FROM3_POSITION_MARKER) {
			if (disturbTime3 == null)
				disturbTime3 = new DisturbTime();
			disturbTime3.hourFrom = hour;
			disturbTime3.minuteFrom = minute;
		} else if (positionMarker == KidsWatchDeviceDoNotDisturbDialog.TO3_POSITION_MARKER) {
			if (disturbTime3 == null)
				disturbTime3 = new DisturbTime();
			disturbTime3.hourTo = hour;
			disturbTime3.minuteTo = minute;
		}

		// The displayed times come from the slot objects, so all three slots are re-rendered,
		// including the one just edited.
		processVisibilityUpdate();
	}


	private void closeDialog() {
		
		// Unregistering first keeps late replies from reaching a dismissed dialog.
		mDeviceManager.unregisterMessageReceivers();
		context_.setRequestedOrientation(previousOrientation_);
		// Only the status text is hidden; the progress bar's state is left as it was.
		showProgressInfo(null);
		
    	dismiss();
	}

	
	private void processVisibilityUpdate() {
		processVisibilityUpdate(switch1, layoutSilenceTime1, disturbTime1, txtFrom1, txtTo1, txtTotalHours1, txtTotalMinutes1);
		processVisibilityUpdate(switch2, layoutSilenceTime2, disturbTime2, txtFrom2, txtTo2, txtTotalHours2, txtTotalMinutes2);
		processVisibilityUpdate(switch3, layoutSilenceTime3, disturbTime3, txtFrom3, txtTo3, txtTotalHours3, txtTotalMinutes3);
	}

	/**
	 * Shows the slot's layout only while its switch is on. The duration is computed by borrowing
	 * an hour when the minutes go negative. For 08:15 to 10:05 that gives h=2, m=-10, then m=50,
	 * h=1. A range that crosses midnight runs into the next day: 22:00 to 06:00 gives 8 hours.
	 */
	private void processVisibilityUpdate(Switch switch1, LinearLayout layout, DisturbTime disturbTime, TextView txtFrom, TextView txtTo, TextView txtHours, TextView txtMinutes) {
		if (switch1.isChecked()) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
		
		// Nothing is written for a null slot, so its views keep whatever they showed before.
		int h, m;
		
		if (disturbTime != null) {
			txtFrom.setText(String.format("%02d", disturbTime.hourFrom) + ":" + String.format("%02d", disturbTime.minuteFrom));
			txtTo.setText(String.format("%02d", disturbTime.hourTo) + ":" + String.format("%02d", disturbTime.minuteTo));
			
			h = disturbTime.hourTo - disturbTime.hourFrom;
			m = disturbTime.minuteTo - disturbTime.minuteFrom;
			
			if (m < 0) {
				m = 60 + m;
				--h;
			}
			if (h < 0)
				h = 24 + h;
			
			txtHours.setText(h + " " + context_.getString(R.string.text_hours));
			txtMinutes.setText(m + " " + context_.getString(R.string.text_minutes));
		}
	}


	@Override
	public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult response, long receivedTime) {

		// The raw reply text in response.response is parsed with the same parser that built the
		// command.
		WatchDeviceParserResult result = mDeviceProtocolParser.parse(response.response);
		
		if (result != null && result.success) {
			
			switch (result.responseType) {
			// Only a silence-time reply is acted on. Any other successful type is ignored, leaving
			// the dialog open and the progress display unchanged.
			case RESP_SILENCETIME:
				if (device_.dontdisturb == null)
					device_.dontdisturb = new ArrayList<DisturbTime>();
				
				// The submitted list replaces the stored ranges; the friend is then written to the
				// local cache by email and, when configuration sharing is on, sent to the server.
				device_.dontdisturb = mGeneratedTimeRanges;
				new MyFriendsCache(context_).updateCacheByEmail(context_, device_);

				if(LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {				
					final String uniqueId = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);
					DeviceConfigurationSendToServerTask task = new DeviceConfigurationSendToServerTask(context_, uniqueId, device_);
					task.execute();
				}

				AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_success), context_.getString(R.string.new_silencetime_received_message));
				closeDialog();
				break;
			default:
				break;
			}
			
		} else {
			// On a failed or unparsable reply, the status text is hidden and the watch's response
			// is shown with a fallback message; the dialog stays open so the user can try again.
			showProgressInfo(null);
			AlertDialogHelper.showWatchResponseMessage(context_, response, context_.getString(R.string.donotdisturb_cannot_be_set_message));
		}		
	}


	/**
	 * A null text hides the status line; any other text shows it.
	 */
	private void showProgressInfo(String progressInfo) {

		if (progressInfo == null) {
			txtProgressTracker.setVisibility(View.GONE);
		} else {
			txtProgressTracker.setVisibility(View.VISIBLE);
			txtProgressTracker.setText(progressInfo);
		}

	}

	@Override
	public void showProgress(boolean show) {
		// While a request is in progress the submit button is hidden, so a second command cannot
		// be sent from this dialog during the wait.
		if (show) {
			progressBarAdding.setVisibility(View.VISIBLE);
			btnSubmit.setVisibility(View.GONE);
		} else {
			progressBarAdding.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.VISIBLE);			
		}
	}

	@Override
	public void messageDelivered(ReqType reqType, String message, String recipient) {
		// Delivery and sending both show the progress bar and hide submit, differing only in the
		// status text.
		showProgressInfo(context_.getString(R.string.request_received));
		showProgress(true);
	}


	@Override
	public void messageSent(ReqType reqType, String message, String recipient) {
		showProgressInfo(context_.getString(R.string.request_sent));
		showProgress(true);
	}

}
