/*
 * Lets the user view and edit one sleep-time window for a watch device, with an on/off switch and
 * "from" and "to" times, and sends it to the watch as a command. Switch and time-picker edits
 * change only the working copy `sleepTime1`, and `processVisibilityUpdate` redraws the times and
 * totals after each change. Submit checks the window, builds the request with the parser and sends
 * it through the TCP/IP manager. The manager's callbacks update the progress text, and a confirmed
 * `RESP_SLEEPTIME` response stores the copy on the device, updates the friends cache and closes
 * the dialog. The constructor locks the screen orientation and registers message receivers, and
 * `closeDialog` undoes both.
 */
package pl.tormedor.myfrap2.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;
import pl.tormedor.myfrap2.http.DeviceConfigurationSendToServerTask;

/**
 * Extends `ChartDialog` for the chart. Implements the watch-response and time-picker listener
 * interfaces so the device manager and `TimePickerFragment` call back into this dialog.
 */
public class KidsWatchDeviceSleepTimeDialog extends ChartDialog implements WatchDeviceManager.WatchDeviceResponseListener, TimePickerFragment.TimePickerFragmentListener {

	private final FragmentActivity context_;
	private final MyFriend device_;
	/**
	 * Holds the orientation the activity requested before the dialog locked it, so `closeDialog`
	 * can put it back.
	 */
	private int previousOrientation_;

	private final WatchDeviceTCPIPManager mDeviceManager;
	private final WatchDeviceParser mDeviceProtocolParser;

	private final ProgressBar progressBarChartLoading;

	private final ProgressBar progressBarAdding;
	private final TextView txtProgressTracker;

	private final Switch switch1;
	private final LinearLayout layoutSilenceTime1;
	private final TextView txtFrom1;
	private final TextView txtTo1;
	private final ImageView imgFromEdit1;
	private final ImageView imgToEdit1;
	private final TextView txtTotalHours1;
	private final TextView txtTotalMinutes1;

	private final Button btnSubmit;
	private final Button btnCancel;

	/**
	 * Working copy of the device's sleep window. It stays null if the device has none and the user
	 * has not touched the switch or a picker; the switch listener and the picker callback create
	 * it on first use.
	 */
	WatchDeviceParser.DisturbTime sleepTime1;

	public KidsWatchDeviceSleepTimeDialog(FragmentActivity activity, final MyFriend device) {
		super(activity);

		context_ = activity;
		device_ = device;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_kids_watch_device_sleep_time_dialog);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		setCancelable(false);

		// Saves the current value before forcing `NOSENSOR`, because `closeDialog` restores
		// exactly this value.
		previousOrientation_ = activity.getRequestedOrientation();
		context_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		if (device.sleeptime != null) {
			// A copy of the device's own object: picker and switch edits reach device.sleeptime
			// only when the watch confirms them.
			sleepTime1 = WatchDeviceParser.DisturbTime.fromJson(device.sleeptime.toJson());
		}

		mDeviceManager = new WatchDeviceTCPIPManager(activity, context_, this);
		// Receivers registered here are unregistered only in `closeDialog`. Every path in this
		// class that dismisses the dialog goes through that method.
		mDeviceManager.registerMessageReceivers();

		mDeviceProtocolParser = mDeviceManager.createParser();

		progressBarChartLoading = findViewById(R.id.progressBarChartLoading);

		progressBarAdding = findViewById(R.id.progressBarAdding);
		txtProgressTracker = findViewById(R.id.txtProgressTracker);

		switch1 = findViewById(R.id.switch1);
		layoutSilenceTime1 = findViewById(R.id.layoutSilenceTime1);
		txtFrom1 = findViewById(R.id.txtFrom1);
		txtTo1 = findViewById(R.id.txtTo1);
		imgFromEdit1 = findViewById(R.id.imgFromEdit1);
		imgToEdit1 = findViewById(R.id.imgToEdit1);
		txtTotalHours1 = findViewById(R.id.txtTotalHours1);
		txtTotalMinutes1= findViewById(R.id.txtTotalMinutes1);


		// Sets the switch before its listener is attached below, so this initial `setChecked` does
		// not run the listener and create an empty `DisturbTime`.
		checkSwitches(switch1, sleepTime1);

		// The numbers 1 and 2 tell `timePickerDialogTimeSelected` which end of the window to set:
		// 1 is "from" and 2 is "to".
		imgFromEdit1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimePickerDialog(txtFrom1, 1);
			}
		});

		imgToEdit1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimePickerDialog(txtTo1, 2);
			}
		});


		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the `whichOne` number from the view's tag, so `txtFrom1` and `txtTo1` must
				// carry tags matching the 1 and 2 used by the edit icons above.
				int tag = Integer.parseInt(v.getTag().toString());

				openTimePickerDialog((TextView)v, tag);
			}
		};

		txtFrom1.setOnClickListener(onClickListener);
		txtTo1.setOnClickListener(onClickListener);

		// First render, after `checkSwitches`, so the layout visibility matches the restored
		// switch state.
		processVisibilityUpdate();

		switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Creates the window on first toggle, so the enabled flag can be recorded even
				// when the device had no sleep time.
				if (sleepTime1 == null) {
					sleepTime1 = new WatchDeviceParser.DisturbTime();
				}
				sleepTime1.enabled = isChecked;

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
				// A missing window counts as offset 0. When the switch is on, a missing window or
				// a span that is not positive shows a message and nothing is sent. When the switch
				// is off, no range check is made.
				int timeOffset1 = sleepTime1 != null ? sleepTime1.calcMinutesOffset() : 0;

				if (switch1.isChecked() && (sleepTime1 == null || timeOffset1 <= 0)) {
					AlertDialogHelper.showInformationMessage(
							context_,
							context_.getString(R.string.select_time_dont_disturb),
							context_.getString(R.string.select_time_sleeptime_message)
					);
					return;
				}

				// A null request means nothing is sent and no progress text is shown.
				String content = mDeviceProtocolParser.generateRequestSleepTime(device_.devicePassword, device_.user_email, sleepTime1);
				if (content != null) {
					showProgressInfo(context_.getString(R.string.preparing_request));

					mDeviceManager.sendCommand(
							device_.phone_number,
							device_.user_email,
							content,
							WatchDeviceParser.ReqType.REQ_SLEEPTIME
					);
				}
			}
		});

		setupChart();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts the chart data task with this installation's UID, the device's email, the
		// constant 1 and the chart's loading spinner.
		String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);

		ChartDialog.DeviceValuesDataTask deviceValuesDataTask = new ChartDialog.DeviceValuesDataTask(
				context_,
				uniqueDeviceUID,
				device_.user_email,
				1,
				progressBarChartLoading
		);
		deviceValuesDataTask.execute();
	}

	/**
	 * Reverses the constructor's setup by unregistering receivers and restoring the orientation.
	 * It also hides the progress text before dismissing.
	 */
	private void closeDialog() {
		mDeviceManager.unregisterMessageReceivers();

		context_.setRequestedOrientation(previousOrientation_);
		showProgressInfo(null);
		this.dismiss();
	}

	private void processVisibilityUpdate() {
		processVisibilityUpdate (
			switch1,
			layoutSilenceTime1,
			sleepTime1,
			txtFrom1,
			txtTo1,
			txtTotalHours1,
			txtTotalMinutes1
		);
	}

	/**
	 * Takes its views as parameters; the no-argument overload passes the first window's set.
	 * Layout visibility follows the switch, not `sleepTime.enabled`. When `sleepTime` is null, the
	 * texts keep whatever they already show.
	 */
	private void processVisibilityUpdate (
			Switch switch1,
			LinearLayout layoutSilenceTime,
			WatchDeviceParser.DisturbTime sleepTime,
			TextView txtFrom,
			TextView txtTo,
			TextView txtTotalHours,
			TextView txtTotalMinutes
	) {
		if (switch1.isChecked()) {
			layoutSilenceTime.setVisibility(View.VISIBLE);
		} else {
			layoutSilenceTime.setVisibility(View.GONE);
		}

		if (sleepTime != null) {
			// `%02d` pads each part to two digits, so 7 and 5 display as "07:05".
			String fromTextDisplay = String.format("%02d", sleepTime.hourFrom) + ":" + String.format("%02d", sleepTime.minuteFrom);
			txtFrom.setText(fromTextDisplay);

			String toTextDisplay = String.format("%02d", sleepTime.hourTo) + ":" + String.format("%02d", sleepTime.minuteTo);
			txtTo.setText(toTextDisplay);

			// Whole hours and the minutes left of the range's length, so an hour is borrowed when
			// the minutes go negative. For example, 21:45 to 23:15 shows "1" hour and "30" minutes.
			int minutes = sleepTime.calcMinutesOffset();
			txtTotalHours.setText(Math.floorDiv(minutes, 60) + " " + context_.getString(R.string.text_hours));
			txtTotalMinutes.setText(Math.floorMod(minutes, 60) + " " + context_.getString(R.string.text_minutes));
		}
	}

	/**
	 * With no stored window, the switch keeps its layout default.
	 */
	private void checkSwitches(Switch switch1, WatchDeviceParser.DisturbTime sleepTime) {
		if (sleepTime == null)
			return;

		if (sleepTime.enabled)
			switch1.setChecked(true);
		else
			switch1.setChecked(false);
	}

	/**
	 * `whichOne` and the target view are handed to the fragment and come back unchanged in
	 * `timePickerDialogTimeSelected`.
	 */
	private void openTimePickerDialog(TextView target, int whichOne) {
		TimePickerFragment newFragment = new TimePickerFragment();
		newFragment.setTargetListener(this, target, whichOne);
		newFragment.show(context_.getFragmentManager(), "TimePicker");
	}

	private void showProgressInfo(String message) {
		if (message == null) {
			txtProgressTracker.setVisibility(View.GONE);
		} else {
			txtProgressTracker.setVisibility(View.VISIBLE);
			txtProgressTracker.setText(message);
		}
	}

	@Override
	public void timePickerDialogTimeSelected(int hourOfDay, int minute, TextView target, int whichOne) {
		// Values other than 1 or 2 change nothing, but the view is still redrawn.
		if (whichOne == 1) {
			if (sleepTime1 == null) {
				sleepTime1 = new WatchDeviceParser.DisturbTime();
			}
			sleepTime1.hourFrom = hourOfDay;
			sleepTime1.minuteFrom = minute;

		}else if (whichOne == 2) {
			if (sleepTime1 == null) {
				sleepTime1 = new WatchDeviceParser.DisturbTime();
			}
			sleepTime1.hourTo = hourOfDay;
			sleepTime1.minuteTo = minute;
		}

		// Redrawing recomputes the total hours and minutes from the new times.
		processVisibilityUpdate();
	}

	@Override
	public void messageSent(WatchDeviceParser.ReqType requestType, String message, String recipient) {
		// The first progress stage, reported by the manager after sending. It hides the submit
		// button through `showProgress`.
		showProgressInfo(context_.getString(R.string.request_sent));

		showProgress(true);
	}

	@Override
	public void messageDelivered(WatchDeviceParser.ReqType requestType, String message, String recipient) {
		// The second stage, after the manager reports delivery.
		showProgressInfo(context_.getString(R.string.request_received));

		showProgress(true);
	}

	@Override
	public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult response, long receivedTime) {
		// A missing or unsuccessful parse hides the progress text and shows the watch's reply
		// together with the sleep-time error message.
		WatchDeviceParser.WatchDeviceParserResult parserResult = mDeviceProtocolParser.parse(response.response);

		if (parserResult == null || !parserResult.success) {
			showProgressInfo(null);

			AlertDialogHelper.showWatchResponseMessage(context_, response, context_.getString(R.string.sleeptime_cannot_be_set_message));

			return;
		}

		switch (parserResult.responseType) {
			case RESP_SLEEPTIME: {
				// The copy becomes the device's object only here, once the watch has confirmed it.
				device_.sleeptime = this.sleepTime1;

				/* update friends cache */
				MyFriendsCache myFriendsCache = new MyFriendsCache(context_);
				myFriendsCache.updateCacheByEmail(context_, device_);

				// The configuration is pushed to the server only when sharing is switched on in
				// `LocalConfiguration`.
				if (LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
					String uid = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);

					DeviceConfigurationSendToServerTask deviceConfigurationSendToServerTask = new DeviceConfigurationSendToServerTask(context_, uid, device_);
					deviceConfigurationSendToServerTask.execute();
				}

				AlertDialogHelper.showInformationMessage(
						context_,
						context_.getString(R.string.text_success),
						context_.getString(R.string.new_sleeptime_received_message)
				);

				closeDialog();
				break;
			}
			// Other response types are ignored and the dialog stays open.
			default:
				break;
		}
	}

	/**
	 * Swaps the adding spinner and the submit button, so submit cannot be tapped while progress
	 * shows.
	 */
	@Override
	public void showProgress(boolean activate) {
		if (activate) {
			progressBarAdding.setVisibility(View.VISIBLE);
			btnSubmit.setVisibility(View.GONE);
		} else {
			progressBarAdding.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String createMarkerDescription(int pointValue) {
		return pointValue + " " + context_.getString(R.string.text_turnover);
	}
}
