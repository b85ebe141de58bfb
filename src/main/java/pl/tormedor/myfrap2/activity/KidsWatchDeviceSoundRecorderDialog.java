/*
 * Records a voice message from the microphone into a fixed file in the app's files directory and
 * uploads it to a watch device. The start button and the mic image both toggle recording: starting
 * builds a fresh `MediaRecorder` and a one-second timer that updates the shown length, and
 * stopping releases the recorder and, if stop succeeded, uploads. `uploadRecording` reads the
 * whole file, encodes it as Base64 and sends it with a `REQ_AUDIOUPLOAD` command. Manager
 * callbacks update the progress text. A failed reply offers a retry that re-sends the same file,
 * and a confirmed reply copies the file into the local audio-message store and closes the dialog.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.FileHelper;
import pl.tormedor.myfrap2.common.MyAudioMessage;
import pl.tormedor.myfrap2.common.MyAudioMessagesCache;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;
import pl.tormedor.myfrap2.dotprogressbar.DotProgressBar;

/**
 * A plain `Dialog` with no chart. It implements the watch-response listener so the device manager
 * reports send, delivery and reply back here.
 */
public class KidsWatchDeviceSoundRecorderDialog extends Dialog implements WatchDeviceManager.WatchDeviceResponseListener {

	private final FragmentActivity context_;
	private final MyFriend device_;
	private int previousOrientation_;

	private final WatchDeviceTCPIPManager mDeviceManager;
	private final WatchDeviceParser mDeviceProtocolParser;

	private final ImageView imgMic;
	private final ProgressBar progressBarAdding;
	private final DotProgressBar progressDots;
	private final TextView txtRecordingLen;
	private final TextView txtProgressTracker;
	private final Button btnStartRecording;
	private final Button btnUploadRetry;
	private final Button btnCancel;

	/**
	 * A new recorder is built by `setupMediaRecorder` before each recording, and `stopRecording`
	 * releases it and sets it to null.
	 */
	private MediaRecorder myRecorder;
	private boolean recording_ = false;
	/**
	 * Always the same path, so each recording overwrites the last, and retry or the success copy
	 * use the latest file.
	 */
	private String recorderFilePath;

	/**
	 * Seconds counted by the timer thread and read on the UI thread. It is reset to 0 when a
	 * recording starts.
	 */
	private int recordingTime_ = 0;
	private Timer timer1;

	public KidsWatchDeviceSoundRecorderDialog(FragmentActivity activity, final MyFriend device) {
		super(activity);

		context_ = activity;
		device_ = device;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_kids_watch_device_sound_recorder_dialog);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		setCancelable(false);

		// Saves the requested orientation for `closeDialog` to restore after the `NOSENSOR` lock.
		previousOrientation_ = activity.getRequestedOrientation();
		context_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mDeviceManager = new WatchDeviceTCPIPManager(activity, context_, this);
		mDeviceManager.registerMessageReceivers();

		mDeviceProtocolParser = mDeviceManager.createParser();

		imgMic = findViewById(R.id.imgMic);
		progressBarAdding = findViewById(R.id.progressBarAdding);
		progressDots = findViewById(R.id.progressDots);
		txtRecordingLen = findViewById(R.id.txtRecordingLen);
		txtProgressTracker = findViewById(R.id.txtProgressTracker);
		btnStartRecording = findViewById(R.id.btnStartRecording);
		btnUploadRetry = findViewById(R.id.btnUploadRetry);
		btnCancel = findViewById(R.id.btnCancel);

		// Retry re-reads and re-sends whatever file is currently at `recorderFilePath`.
		btnUploadRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadRecording();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		btnStartRecording.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startStopRecording();
			}
		});

		imgMic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startStopRecording();
			}
		});
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If setup fails here, the dialog shows the error and closes right after opening.
		setupMediaRecorder();

		updateUI();
	}

	private void updateUI() {
		if (recording_) {
			progressDots.setVisibility(View.VISIBLE);
			btnStartRecording.setText(R.string.stop_recording);
		} else {
			progressDots.setVisibility(View.GONE);
			btnStartRecording.setText(R.string.start_recording);
		}
	}

	/**
	 * Stop uploads only when the recorder stopped cleanly. Start rebuilds the recorder first,
	 * because the previous one was released on stop.
	 */
	private void startStopRecording() {
		if (recording_) {
			if (stopRecording())
				uploadRecording();
		} else {
			setupMediaRecorder();
			startRecording();
		}
	}

	private void uploadRecording() {
		btnUploadRetry.setVisibility(View.GONE);

		// The whole file is read into one array sized by its length. A missing file makes
		// `FileInputStream` throw, which brings back the retry button.
		File file = new File(recorderFilePath);

		byte[] bytes = new byte[(int)file.length()];
		BufferedInputStream bis;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			bis.read(bytes, 0, bytes.length);
			bis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			btnUploadRetry.setVisibility(View.VISIBLE);
			return;
		}catch (IOException e) {
			e.printStackTrace();
			btnUploadRetry.setVisibility(View.VISIBLE);
			return;
		}

		// `Base64.DEFAULT` wraps the output with line breaks.
		String b64Content = Base64.encodeToString(bytes, Base64.DEFAULT);

		showProgressInfo(context_.getString(R.string.preparing_request));

		// The command text carries only the password and email; the audio travels as a separate
		// Base64 argument to `sendCommand`.
		final String content = mDeviceProtocolParser.generateRequestAudioFile(device_.devicePassword, device_.user_email);
		if (content != null) {
			showProgressInfo(context_.getString(R.string.preparing_request));

			mDeviceManager.sendCommand(
					device_.phone_number,
					device_.user_email,
					content,
					b64Content,
					WatchDeviceParser.ReqType.REQ_AUDIOUPLOAD
			);
		}
	}

	private void setupMediaRecorder() {
		try {
			// The file name ends in "amr", and the success path relies on that three-letter
			// ending.
			recorderFilePath = context_.getFilesDir().toString() + "/audiorecording.amr";

			myRecorder = new MediaRecorder();
			// `MediaRecorder` needs this order: the source, then the output format, then the
			// encoder and file. If any step throws, the catch below reports it and closes.
			myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			myRecorder.setOutputFile(recorderFilePath);
		}catch(Exception e) {
			e.printStackTrace();

			AlertDialogHelper.showInformationMessage(
					context_,
					context_.getString(R.string.text_error),
					context_.getString(R.string.mediarecorder_setup_error_message) + e.getMessage()
			);
			closeDialog();
		}
	}

	private void startRecording() {
		try{
			txtRecordingLen.setText(R.string.init_recording_time);

			// `prepare` must come before `start`. The counter, flag and timer are set only after
			// `start` succeeds, so a failure leaves `recording_` false.
			myRecorder.prepare();
			myRecorder.start();
			recordingTime_= 0;
			recording_ = true;

			// The zero delay runs the first tick at once, so `recordingTime_` is 1 right after
			// start and n after n−1 seconds.
			restartTimer();

			updateUI();
		} catch (IllegalStateException e) {
			e.printStackTrace();

			AlertDialogHelper.showInformationMessage(
					context_,
					context_.getString(R.string.text_error),
					context_.getString(R.string.cannot_start_recording) + e.getMessage()
			);
		} catch (IOException e) {
			e.printStackTrace();

			AlertDialogHelper.showInformationMessage(
					context_,
					context_.getString(R.string.text_error),
					context_.getString(R.string.cannot_start_recording) + e.getMessage()
			);
		} catch (RuntimeException e) {
			e.printStackTrace();

			AlertDialogHelper.showInformationMessage(
					context_,
					context_.getString(R.string.text_error),
					context_.getString(R.string.cannot_start_recording) + e.getMessage()
			);
		}
	}

	/**
	 * A cancelled `Timer` cannot be reused, which is why `restartTimer` creates a new one each
	 * time.
	 */
	private void stopTimer() {
		if (timer1 != null) {
			timer1.cancel();
		}
	}

	private void restartTimer() {
		stopTimer();
		timer1 = new Timer();
		timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 0, 1000);
	}

	private void TimerMethod() {
		recordingTime_++;

		//This method is called directly by the timer
		//and runs in the same thread as the timer.
		//We call the method that will work with the UI
		//through the runOnUiThread method.
		context_.runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			// Splits the seconds into minutes and seconds, so 125 shows as "2 min 5 sec".
			int min = recordingTime_ / 60;
			int sec = recordingTime_ % 60;
			txtRecordingLen.setText(min + " min " + sec + " sec");
		}
	};

	/**
	 * Returns false when stop fails (stop tapped before any audio was captured); the recorder is
	 * released and the timer stopped all the same, and there is nothing to upload.
	 */
	private boolean stopRecording() {
		// The `finally` block runs after the `return true` as well, so release, flag reset and
		// timer stop happen on both paths.
		try{
			myRecorder.stop();
			return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			myRecorder.release();
			myRecorder  = null;

			recording_ = false;
			stopTimer();

			updateUI();
		}
		return false;
	}

	/**
	 * Stops a running recording first so the microphone is released. It then tears down the timer,
	 * receivers and orientation lock before dismissing.
	 */
	private void closeDialog() {
		if (recording_) {
			stopRecording();
		}
		stopTimer();

		mDeviceManager.unregisterMessageReceivers();

		context_.setRequestedOrientation(previousOrientation_);
		showProgressInfo(null);
		this.dismiss();
	}

	/**
	 * While a message shows, the spinner replaces the start button; null restores the button and
	 * hides both.
	 */
	private void showProgressInfo(String message) {
		if (message == null) {
			txtProgressTracker.setVisibility(View.GONE);
			progressBarAdding.setVisibility(View.GONE);
			btnStartRecording.setVisibility(View.VISIBLE);
		} else {
			txtProgressTracker.setVisibility(View.VISIBLE);
			txtProgressTracker.setText(message);
			btnStartRecording.setVisibility(View.GONE);
			progressBarAdding.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * `showProgress` does nothing here; `showProgressInfo` already swaps the button and spinner.
	 */
	@Override
	public void messageSent(WatchDeviceParser.ReqType requestType, String message, String recipient) {
		showProgressInfo(context_.getString(R.string.request_sent));

		showProgress(true);
	}

	@Override
	public void messageDelivered(WatchDeviceParser.ReqType requestType, String message, String recipient) {
		showProgressInfo(context_.getString(R.string.request_received));

		showProgress(true);
	}

	@Override
	public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult response, long receivedTime) {
		// On failure the retry button re-sends the same recorded file without recording again.
		WatchDeviceParser.WatchDeviceParserResult parserResult = mDeviceProtocolParser.parse(response.response);

		if (parserResult == null || !parserResult.success) {
			showProgressInfo(null);
			AlertDialogHelper.showWatchResponseMessage(context_, response, context_.getString(R.string.audioupload_cannot_be_set_message));

			btnUploadRetry.setVisibility(View.VISIBLE);
			return;
		}

		btnUploadRetry.setVisibility(View.GONE);

		switch (parserResult.responseType) {
			case RESP_AUDIOUPLOAD:
				AlertDialogHelper.showInformationMessage(
						context_,
						context_.getString(R.string.text_success),
						context_.getString(R.string.audio_message_successfully_delivered)
				);

				MyAudioMessage audioMsg = new MyAudioMessage();
				audioMsg.reportdate = System.currentTimeMillis();
				audioMsg.email = device_.user_email;
				// The stored name is the report time in milliseconds, "_mine." and the path's last
				// three characters; a report date of 123 gives "123_mine.amr".
				audioMsg.fnameOrText = "" + audioMsg.reportdate + "_mine." + recorderFilePath.substring(recorderFilePath.length() - 3, recorderFilePath.length());
				audioMsg.mine = true;

				File localFile = new File(recorderFilePath);
				// The message is cached only when the copy succeeds, but the dialog closes either
				// way.
				if (!FileHelper.copyFile(context_, localFile, audioMsg.fnameOrText)) {
					AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_error), context_.getString(R.string.toring_voice_message_locally_error_message));
				}else{
					MyAudioMessagesCache cache = new MyAudioMessagesCache(context_);
					cache.upsertMyAudioMessage(audioMsg);
				}

				closeDialog();
				break;
			default:
				break;
		}
	}

	@Override
	public void showProgress(boolean activate) {

	}
}
