/*
 * Turns the actions a user picks for a tracked device or friend into dialogs, activity launches,
 * device commands and map updates, and reacts to the devices' replies. processContextMenuAction
 * sends each chosen menu action to its helper. Command helpers build a request with the
 * WatchDeviceManager's parser, register its receivers and send it; messageSent gives feedback once
 * a request has gone out, and responseReceived parses the reply and updates the matching MyFriend
 * and its cache. Most map changes are broadcast locally as a GMapAction on "gmap-action-event",
 * but the distance line is drawn here on a GoogleMap passed in and kept in fields between calls.
 * The requested sound profile and the own last known location are instance state that must be set
 * before the reply or redraw that reads them.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.activity.DeviceContextMenuDialog;
import pl.tormedor.myfrap2.activity.DeviceOperatingModeContextMenuDialog;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceAlarmSetDialog;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceDoNotDisturbDialog;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceEditDialog;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceHeartsDialog;
import pl.tormedor.myfrap2.activity.KidsWatchDevicePhoneNumberConfirmDialog;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceSMSAlertsDialog;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceSleepTimeDialog;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceWalkTimeDialog;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceWhitelistDialog;
import pl.tormedor.myfrap2.activity.LocationHistoryActivity;
import pl.tormedor.myfrap2.activity.MyAlertsEditorActivity;
import pl.tormedor.myfrap2.activity.MyAlertsListActivity;
import pl.tormedor.myfrap2.activity.MyAudioMessagesActivity;
import pl.tormedor.myfrap2.activity.MyImageMessagesActivity;
import pl.tormedor.myfrap2.activity.MyPlacesEditorActivity;
import pl.tormedor.myfrap2.activity.MyPlacesListActivity;
import pl.tormedor.myfrap2.activity.NotificationsActivity;
import pl.tormedor.myfrap2.activity.PairDevicesActivity;
import pl.tormedor.myfrap2.http.DeviceConfigurationSendToServerTask;

public class DialogActionProcessor {

	public Map<String, Circle> accuracyCircles = new HashMap<String, Circle>();
	public Map<String, Polygon> accuracyPolygons = new HashMap<String, Polygon>();
	/**
	 * Key of the friend the distance line currently targets, or null when no line is wanted.
	 * redrawDistanceLineFrom draws nothing while it is null; only redrawDistanceLineTo sets it and
	 * only removeDistanceLine clears it.
	 */
	private String drawingLineToMyFriendUID;
	/**
	 * Polyline of the distance line. The first draw creates it and later draws move it with
	 * setPoints; null means the next draw adds a new one.
	 */
	private Polyline mDistanceline;
	/**
	 * Text marker showing the distance at the line's midpoint. The icon carries the text, so every
	 * redraw removes it and adds it again.
	 */
	private Marker mDistanceTextMarker;
	/**
	 * Own position, set from outside through setLastKnownLocation. While it is null,
	 * redrawDistanceLineTo shows a message instead of drawing.
	 */
	private LatLng mLastKnownLocation;
	
	/**
	 * Activity used for dialogs, intents, strings, preferences and startActivityForResult, so
	 * editor results come back to this activity's onActivityResult.
	 */
	private final FragmentActivity ctx_;
	/**
	 * May be null; each helper that closes the drawers checks for null first.
	 */
	private final DrawerLayout drawer_;
	/**
	 * Friend cache written after unpairing, sound profile and upload time changes and map removal,
	 * so those changes outlive the in-memory MyFriend objects.
	 */
	private final MyFriendsCache myFriendsCache;

	/**
	 * Sound profile code from the last sound-profile menu: 0 none chosen, 1 sound and vibration, 2
	 * sound only, 3 vibration only, 4 silent. responseReceived applies it only when it is above 0.
	 */
	private int requestedSoundProfile = 0;
	
	/**
	 * Each instance creates its own MyFriendsCache on the given activity. The drawer may be null.
	 */
	public DialogActionProcessor(FragmentActivity ctx, DrawerLayout drawer) {
		ctx_ = ctx;
		drawer_ = drawer;
		myFriendsCache = new MyFriendsCache(ctx_);
	}

	/**
	 * Null when no distance line is being drawn.
	 */
	public String getDrawingLineToMyFriendUID() {

		return drawingLineToMyFriendUID;
	}
	
	/**
	 * Map operations that this class sends as the "gmapaction" extra of a local broadcast through
	 * executeGMapAction. This class does not carry them out itself.
	 */
	public enum GMapAction {
		REFRESH_MARKERS,
		FAST_TRACKING_FOR_CR,
		REDRAW_ACCURACY,
		REMOVE_ACCURACY,
		REMOVE_DISTANCE_LINE,
		REDRAW_DISTANCE_LINE,
        REDRAW_PLACES,
        REMOVE_FROM_CLUSTER,
		ZOOM_TO,
	}
	
	/**
	 * Handles a reply to a command that managerThatSent issued. It returns that manager's parse of
	 * the reply, or null when the reply is ERROR or OFFLINE or the parser returns nothing.
	 * Feedback dialogs and MyFriend updates happen only for a successful parse while the activity
	 * is not finishing. The friend is looked up by senderPhoneNumber.
	 */
	public WatchDeviceParser.WatchDeviceParserResult responseReceived(String senderPhoneNumber, String email,  MyCommandServiceTaskResult result, long requestID, WatchDeviceManager managerThatSent) {

		// queued requests, or requests rejected by a full queue, only get a status message
		if (result.queuefull || result.queued) {
			// Queued or rejected requests still fall through to the parse below, so their response
			// string is parsed too.
			AlertDialogHelper.showWatchResponseMessage(ctx_, result, "");
		} else if (result.response.equals("ERROR")) {
			Toast.makeText(ctx_, ctx_.getString(R.string.request_cannot_be_processed_by_device), Toast.LENGTH_LONG).show();
			return null;
		} else if (result.response.equals("OFFLINE")) {
			Toast.makeText(ctx_, ctx_.getString(R.string.request_cannot_be_processed_by_offline_device), Toast.LENGTH_LONG).show();
			return null;
		}

		// The same manager that built the request supplies the parser, so the reply is read in the
		// format that request used.
		WatchDeviceParser.WatchDeviceParserResult parsedResult = managerThatSent.createParser().parse(result.response);

		if (parsedResult != null) {
			if (parsedResult.success) {
				
				managerThatSent.isSMSChannel();
				// Dialogs are not shown on a finishing activity, because a dialog on a window that
				// is going away can throw.
				if (!ctx_.isFinishing()) {
					
					switch (parsedResult.responseType) {
					case RESP_FIND:
						AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.device_beeping), ctx_.getString(R.string.device_beeping_message));
						break;
					case RESP_MONITOR:
						AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.incomming_voice_in_progress));
						break;
					// A successful unpair sets the friend's paired value to 0 and saves it to the
					// cache. When configuration sharing is on, the friend is also handed to
					// DeviceConfigurationSendToServerTask.
					case RESP_ppr:
						MyFriend friendUppr = MapsActivityHelper.findMyFriendByNumberOrEmail(senderPhoneNumber);
						if (friendUppr!=null) {
							friendUppr.paired = 0;
							myFriendsCache.updateCacheByEmail(ctx_, friendUppr);
							if (LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
								String userUniqueUID = LocalConfiguration.getUniqueDeviceUID(ctx_.getContentResolver(), ctx_);
								new DeviceConfigurationSendToServerTask(ctx_, userUniqueUID, friendUppr).execute();
							}
						}
						AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.device_unpaired_message));
						break;
					case RESP_rcapture:
						AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.making_picture));
						break;
					case RESP_AUDIOUPLOAD:
						AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.audio_message_successfully_delivered));
						break;
					case RESP_UPLOAD:
						AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.operation_mode_changed));
						break;
					case RESP_POWER_OFF:
						AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.device_powered_off));
						break;
					case RESP_PEDO:
						// pedoenabled is a nullable Boolean; when it is null nothing changes and
						// no message is shown. The new mode is set on the in-memory friend only,
						// with no cache update.
						if (parsedResult.pedoenabled != null) {
							MyFriend friendPedo = MapsActivityHelper.findMyFriendByNumberOrEmail(senderPhoneNumber);
							if (friendPedo!=null) {
								if (parsedResult.pedoenabled) {
									friendPedo.pedometerMode = MyFriend.PedometerMode.PedoEnabled;
								} else {
									friendPedo.pedometerMode = MyFriend.PedometerMode.PedoDisabledOrNotMoving;
								}
							}
							AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_pedometer), ctx_.getString(R.string.pedometer_request_delivered));
						}
						break;
					// Moves the friend's CR flag to CrRUNNING. Before this, sending the request
					// had set it to CrPREPARING.
					case RESP_CR:
						AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.operation_mode_changed));
						MyFriend friendCr = MapsActivityHelper.findMyFriendByNumberOrEmail(senderPhoneNumber);
						if (friendCr!=null) {
							friendCr.activateCrModeFlag(MyFriend.CrMode.CrRUNNING);
						}
						break;
					case RESP_FLOWER:
						// BadTokenException is caught so that a dialog on a window that is no
						// longer valid only logs a stack trace and does not crash.
						try {
							AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.love_hearts_delivered));
						} catch (WindowManager.BadTokenException e) {
							e.printStackTrace();
						}
						break;
					case RESP_PROFILE:
						// The profile applied is the one the last sound-profile menu stored, not a
						// value from the reply. With 0 (nothing chosen) the friend stays
						// unchanged, but the success message is still shown.
						MyFriend friendProfile = MapsActivityHelper.findMyFriendByNumberOrEmail(senderPhoneNumber);
						if (friendProfile!=null && getRequestedSoundProfile()>0) {
							friendProfile.soundProfile = getRequestedSoundProfile();
							myFriendsCache.updateCacheByEmail(ctx_, friendProfile);
							if (LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
								String userUniqueUID = LocalConfiguration.getUniqueDeviceUID(ctx_.getContentResolver(), ctx_);
								new DeviceConfigurationSendToServerTask(ctx_, userUniqueUID, friendProfile).execute();
							}
						}
						AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_success), ctx_.getString(R.string.change_sound_profile_received));
						break;
					default:
						break;
					}
					
				}
			}
		}
		
		return parsedResult;
	}
	
	public int getRequestedSoundProfile() {
		return requestedSoundProfile;
	}
	
	/**
	 * Runs after a request has been sent. The listed command types get a "request sent" toast. A
	 * CR request also marks the friend CrPREPARING and asks the map for fast tracking.
	 */
	public void messageSent(WatchDeviceParser.ReqType reqType, String phoneNumber, String senderEmail) {

		if (reqType == WatchDeviceParser.ReqType.REQ_FIND || 
			reqType == WatchDeviceParser.ReqType.REQ_FLOWER ||
			reqType == WatchDeviceParser.ReqType.REQ_PEDO ||
			reqType == WatchDeviceParser.ReqType.REQ_MONITOR ||
			reqType == WatchDeviceParser.ReqType.REQ_rcapture ||
			reqType == WatchDeviceParser.ReqType.REQ_AUDIOUPLOAD ||
			reqType == WatchDeviceParser.ReqType.REQ_ppr ||
			reqType == WatchDeviceParser.ReqType.REQ_POWER_OFF) {
			Toast.makeText(ctx_, R.string.device_request_sent, Toast.LENGTH_LONG).show();
		}
		
		if (reqType == WatchDeviceParser.ReqType.REQ_CR) {
			// The friend is found by senderEmail here, while responseReceived searches by phone
			// number; both use the same findMyFriendByNumberOrEmail lookup.
			MyFriend selectedMyFriend = MapsActivityHelper.findMyFriendByNumberOrEmail(senderEmail);
			if (selectedMyFriend!=null) {
				selectedMyFriend.activateCrModeFlag(MyFriend.CrMode.CrPREPARING);
				// The fast-tracking broadcast goes out only when the friend was found.
				executeGMapAction(GMapAction.FAST_TRACKING_FOR_CR);
			}
		}
	}
	
	/**
	 * Posts a map action as a local broadcast with action "gmap-action-event", with the enum as a
	 * Serializable extra under "gmapaction". LocalBroadcastManager delivers only inside this app's
	 * process.
	 */
	public void executeGMapAction(GMapAction gmapactionEnum) {
		Intent intent = new Intent("gmap-action-event");
		intent.putExtra("gmapaction", gmapactionEnum);
		LocalBroadcastManager.getInstance(ctx_).sendBroadcast(intent);
	}
	
	/**
	 * Same broadcast, with the point added as separate "lat" and "lon" double extras; ZOOM_TO uses
	 * it. point is dereferenced, so it must not be null.
	 */
	public void executeGMapAction(GMapAction gmapactionEnum, LatLng point) {
		Intent intent = new Intent("gmap-action-event");
		intent.putExtra("gmapaction", gmapactionEnum);
		intent.putExtra("lat", point.latitude);
		intent.putExtra("lon", point.longitude);
		LocalBroadcastManager.getInstance(ctx_).sendBroadcast(intent);
	}
	
	/**
	 * Same broadcast, with a friend's email under "user_email" to name the friend the action
	 * applies to, for example REDRAW_ACCURACY for one friend.
	 */
	public void executeGMapAction(GMapAction gmapactionEnum, String data) {
		Intent intent = new Intent("gmap-action-event");
		intent.putExtra("gmapaction", gmapactionEnum);
		intent.putExtra("user_email", data);
		LocalBroadcastManager.getInstance(ctx_).sendBroadcast(intent);
	}
	
	/**
	 * Routes an action picked in a device's context menu to its helper. Each branch does nothing
	 * when selectedMyFriend is null. Branches whose helpers read getPosition also require a
	 * position, because those helpers dereference it without checking. Only the helpers that send
	 * device commands receive mDeviceManager.
	 */
	public void processContextMenuAction(DeviceContextMenuDialog.DialogAction action, MyFriend selectedMyFriend, WatchDeviceManager mDeviceManager) {
		switch (action) {
		case DialogActionEdit:
			if (selectedMyFriend!=null)
				openDeviceEditDialog(selectedMyFriend);
			break;
		case DialogActionZoomIn:
			if (selectedMyFriend!=null && selectedMyFriend.getPosition()!=null) {
				executeGMapAction(GMapAction.ZOOM_TO, selectedMyFriend.getPosition());
			}
			break;
		case DialogActionCall:
			if (selectedMyFriend!=null)
				openDeviceCallDialog(selectedMyFriend);
			break;
		case DialogActionFind:
			if (selectedMyFriend!=null)
				findDeviceIndoors(selectedMyFriend, mDeviceManager);
			break;
		case DialogActionShowGPS:
			if (selectedMyFriend!=null && selectedMyFriend.getPosition()!=null)
				openShowGPSInfoDialog(selectedMyFriend);
			break;
		case DialogActionShareGPS:
			if (selectedMyFriend!=null && selectedMyFriend.getPosition()!=null)
				AlertDialogHelper.showShareLocationMapDialog(ctx_, ctx_.getString(R.string.share_friend_location_via), selectedMyFriend.getPosition().latitude, selectedMyFriend.getPosition().longitude, selectedMyFriend.user_name);
			break;
		case DialogActionOperModeChange:
			if (selectedMyFriend!=null) {
				openChangeDeviceOperatingModeDialog(selectedMyFriend, mDeviceManager);
			}
			break;
		case DialogActionNavigateTo:
			if (selectedMyFriend!=null && selectedMyFriend.getPosition()!=null) {
				openNavigateToDialog(selectedMyFriend);
			}
			break;
		case DialogActionCreatePlace:
			if (selectedMyFriend!=null && selectedMyFriend.getPosition()!=null) {
				openCreatePlaceDialog(selectedMyFriend);
			}
			break;
		case DialogActionCreateAlert:
			if (selectedMyFriend!=null && selectedMyFriend.getPosition()!=null) {
				openCreateAlertDialog(selectedMyFriend);
			}
			break;
		case DialogActionDrawDistanceLine:
			if (selectedMyFriend!=null && selectedMyFriend.getPosition()!=null) {
				// Works as a toggle: if a line to this friend is already drawn, removal is
				// requested, otherwise drawing is requested. Both requests go out as map
				// broadcasts keyed by the friend's email.
				if (selectedMyFriend.drawingDistanceTo) {
					executeGMapAction(GMapAction.REMOVE_DISTANCE_LINE, selectedMyFriend.user_email);
				} else {
					executeGMapAction(GMapAction.REDRAW_DISTANCE_LINE, selectedMyFriend.user_email);
				}
			}
			break;
		case DialogActionDrawAccuracy:
			if (selectedMyFriend!=null && selectedMyFriend.getPosition()!=null) {
				// Toggles the accuracy shape the same way, based on the friend's current drawing
				// state.
				if (selectedMyFriend.isDrawingAccuracy()) {
					removeAccuracy(selectedMyFriend);
				} else {
					redrawAccuracy(selectedMyFriend);
				}
			}
			break;
		case DialogActionSleepTime:
			if (selectedMyFriend!=null) {
				openSleepTimeDialog(selectedMyFriend);
			}
			break;
		case DialogActionAudioMessages:
			if (selectedMyFriend!=null) {
				openShowAudioMessagesDialog(selectedMyFriend);
			}
			break;
		case DialogActionLocationHistory:
			if (selectedMyFriend!=null) {
				openLocationHistoryDialog(selectedMyFriend);
			}
			break;
		case DialogActionImageMessages:
			if (selectedMyFriend!=null) {
				openShowImageMessagesDialog(selectedMyFriend);
			}
			break;
		case DialogActionPedometer:
			if (selectedMyFriend!=null) {
				openPedometerDialog(selectedMyFriend);
			}
			break;
		case DialogActionMakeFriend:
			if (selectedMyFriend!=null) {
				openMakeFriendDialog(selectedMyFriend, mDeviceManager);
			}
			break;
		case DialogActionPowerOff:
			if (selectedMyFriend!=null) {
				powerOffDeviceDialog(selectedMyFriend, mDeviceManager);
			}
			break;
		case DialogActionSoundProfile:
			if (selectedMyFriend!=null) {
				openSoundProfileDialog(selectedMyFriend, mDeviceManager);
			}
			break;
		case DialogActionLove:
			if (selectedMyFriend!=null) {
				showSendLoveDialog(selectedMyFriend);
			}
			break;
		case DialogActionBuzzer:
			if (selectedMyFriend!=null) {
				showBuzzerSettingsDialog(selectedMyFriend);
			}
			break;
		case DialogActionWhitelist:
			if (selectedMyFriend!=null) {
				showWhitelistSettingsDialog(selectedMyFriend);
			}
			break;
		case DialogActionRemoteMonitor:
			if (selectedMyFriend!=null) {
				showRemoteMonitorDialog(selectedMyFriend,mDeviceManager);
			}
			break;
		case DialogActionDoNotDisturb:
			if (selectedMyFriend!=null) {
				showDoNotDisturbDialog(selectedMyFriend);
			}
			break;
		case DialogActionSMSAlerts:
			if (selectedMyFriend!=null) {
				showSMSAlertsDialog(selectedMyFriend);
			}
			break;
		case DialogActionRemove:
			if (selectedMyFriend!=null) {
				showRemoveFromMapDialog(selectedMyFriend);
			}
			break;
		case DialogActionNotifications:
			if (selectedMyFriend!=null) {
				openNotificationsDialog(selectedMyFriend);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the edit dialog, then closes the navigation drawers when a drawer was given. The other
	 * simple dialog helpers below follow the same pattern.
	 */
	public void openDeviceEditDialog(MyFriend selectedMyFriend) {
		KidsWatchDeviceEditDialog dialog = new KidsWatchDeviceEditDialog(ctx_, selectedMyFriend);
		dialog.show();
		if (drawer_!=null) {
			drawer_.closeDrawers();
		}
	}

	/**
	 * With a null friend the notifications activity starts without the user_email extra.
	 */
	public void openNotificationsDialog(MyFriend selectedMyFriend) {

		Intent intent = new Intent(ctx_, NotificationsActivity.class);
		if (selectedMyFriend!=null) {
			intent.putExtra("user_email", selectedMyFriend.user_email);
		}
		ctx_.startActivity(intent);
	}

	public void showDoNotDisturbDialog(MyFriend selectedMyFriend) {
		KidsWatchDeviceDoNotDisturbDialog dialog = new KidsWatchDeviceDoNotDisturbDialog(ctx_, selectedMyFriend);
		dialog.show();
		if (drawer_!=null) {
			drawer_.closeDrawers();
		}
	}

	public void showSMSAlertsDialog(MyFriend selectedMyFriend) {
		KidsWatchDeviceSMSAlertsDialog dialog = new KidsWatchDeviceSMSAlertsDialog(ctx_, selectedMyFriend);
		dialog.show();
		if (drawer_!=null) {
			drawer_.closeDrawers();
		}
	}
	
	/**
	 * Asks the user to confirm the phone number that the device should call back for remote
	 * listening, then sends the monitor command.
	 */
	public void showRemoteMonitorDialog(final MyFriend selectedMyFriend, final WatchDeviceManager mDeviceManager) {

		// The last confirmed number is stored in the private preferences file
		// "confirmed_phone_number" as a separate prefix and number.
		SharedPreferences preferences = ctx_.getSharedPreferences("confirmed_phone_number", Context.MODE_PRIVATE);
		String myPhonePrefix = preferences.getString("myPhonePrefix", "");
		String myPhoneNumber = preferences.getString("myPhoneNumber", "");
		
		// When no number is saved, both prefix and number come from OwnerInfo, and any saved
		// prefix is replaced as well.
		if (myPhoneNumber.isEmpty()) {
			OwnerInfo owner = new OwnerInfo(ctx_, true);
			myPhonePrefix = owner.countryZipCode;
			myPhoneNumber = owner.phone;
		}
		
		KidsWatchDevicePhoneNumberConfirmDialog confirmDialog = 
				new KidsWatchDevicePhoneNumberConfirmDialog(ctx_, myPhonePrefix, myPhoneNumber, selectedMyFriend, new KidsWatchDevicePhoneNumberConfirmDialog.PhoneNumberConfirmDialogResult() {
					@Override
					public void phoneNumberConfirmed(boolean confirmed, String phonePrefix, String phoneNumber, MyFriend friend,
							int monitorLength) {
						// Only a confirmed dialog saves the values and sends the command. The
						// entered values are saved first, so the next call starts from them.
						if (confirmed) {

							SharedPreferences preferences = ctx_.getSharedPreferences("confirmed_phone_number", Context.MODE_PRIVATE);
		    		    	SharedPreferences.Editor editor = preferences.edit();
		    		    	editor.putString("myPhonePrefix", phonePrefix);
		    		    	editor.putString("myPhoneNumber", phoneNumber);
		    		    	// commit writes synchronously on this thread and returns once the
		    		    	// values are stored.
		    		    	editor.commit();

							WatchDeviceParser parser = mDeviceManager.createParser();
							
							String password = friend.devicePassword;
							// The callback number is the prefix and number joined without a
							// separator: prefix 48 and number 123456789 give 48123456789.
							String request = parser.generateRequestMonitor(password, friend.user_email, phonePrefix+phoneNumber);
							// Receivers are registered before sendCommand. Each command sender in
							// this class keeps this order.
							mDeviceManager.registerMessageReceivers();
							mDeviceManager.sendCommand(friend.phone_number, friend.user_email, request, WatchDeviceParser.ReqType.REQ_MONITOR);
						}
					}
				}, 1);
		confirmDialog.show();
	}

	public void showWhitelistSettingsDialog(MyFriend selectedMyFriend) {
		KidsWatchDeviceWhitelistDialog dialog = new KidsWatchDeviceWhitelistDialog(ctx_, selectedMyFriend);
		dialog.show();
		if (drawer_!=null) {
			drawer_.closeDrawers();
		}
	}
	
	public void showSendLoveDialog(MyFriend selectedMyFriend) {
		KidsWatchDeviceHeartsDialog dialog = new KidsWatchDeviceHeartsDialog(ctx_, selectedMyFriend);
		dialog.show();
		if (drawer_!=null) {
			drawer_.closeDrawers();
		}
	}

	public void showBuzzerSettingsDialog(MyFriend selectedMyFriend) {
		KidsWatchDeviceAlarmSetDialog dialog = new KidsWatchDeviceAlarmSetDialog(ctx_, selectedMyFriend);
		dialog.show();
		if (drawer_!=null) {
			drawer_.closeDrawers();
		}
	}

	public void openSleepTimeDialog(MyFriend selectedMyFriend) {
		KidsWatchDeviceSleepTimeDialog dialog = new KidsWatchDeviceSleepTimeDialog(ctx_, selectedMyFriend);
		dialog.show();
		if (drawer_!=null) {
			drawer_.closeDrawers();
		}
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
	 * A null or empty number, or no app to handle the intent, ends in an information dialog.
	 */
	private void openDeviceCallDialog(final MyFriend selectedMyFriend) {

		if (selectedMyFriend.phone_number!=null && !selectedMyFriend.phone_number.isEmpty()) {
			
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:"+selectedMyFriend.phone_number));
			try {
				ctx_.startActivity(callIntent);
			} catch (ActivityNotFoundException e) {
				AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.cannot_start_voice_call), ctx_.getString(R.string.cannot_make_voice_call_message));
			}
			
		} else {
			AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.cannot_start_voice_call), ctx_.getString(R.string.cannot_start_voice_call_message));
		}

	}
	
	/**
	 * Sends the find command only when both the device password and the phone number are
	 * non-empty. Otherwise the user is told the password is missing.
	 */
	private void findDeviceIndoors(final MyFriend selectedMyFriend, WatchDeviceManager mDeviceManager) {
		
		if (selectedMyFriend.devicePassword!=null && !selectedMyFriend.devicePassword.isEmpty() &&
			selectedMyFriend.phone_number!=null && !selectedMyFriend.phone_number.isEmpty()) {
			
			WatchDeviceParser parser = mDeviceManager.createParser();
			
			String password = selectedMyFriend.devicePassword;
			String request = parser.generateRequestFind(password, selectedMyFriend.user_email);
			mDeviceManager.registerMessageReceivers();
			mDeviceManager.sendCommand(selectedMyFriend.phone_number, selectedMyFriend.user_email, request, WatchDeviceParser.ReqType.REQ_FIND);
		} else {
			AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.password_empty), ctx_.getString(R.string.password_empty_message));
		}
	}
	
	/**
	 * Asks before hiding a friend from the map. Yes saves the flag in the cache, sets it on the
	 * in-memory friend as well, and then broadcasts REFRESH_MARKERS.
	 */
	private void showRemoveFromMapDialog(final MyFriend selectedMyFriend) {
		
		AlertDialog.Builder alertconfirm = new AlertDialog.Builder(ctx_);
		alertconfirm.setTitle(R.string.remove_user_device);
		alertconfirm.setMessage(R.string.remove_user_device_message);
		
		// Not cancelable, so only the two buttons close the dialog.
		alertconfirm
			.setCancelable(false)
			.setNegativeButton(R.string.text_cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
				
	        })
	        .setPositiveButton(R.string.text_yes,new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		
	        		myFriendsCache.setRemoveFromTheMap(ctx_, selectedMyFriend.user_email, true);
	        		selectedMyFriend.removedfrommap = true;
	        		executeGMapAction(GMapAction.REFRESH_MARKERS);
	        	}
			});
		AlertDialog alert = alertconfirm.create();
		alert.show();
	}
	
	/**
	 * Confirms before sending a power-off command. The command uses the friend's stored password
	 * and number as they are.
	 */
	private void powerOffDeviceDialog(final MyFriend selectedMyFriend, WatchDeviceManager mDeviceManager) {
		
		AlertDialog.Builder alertconfirm = new AlertDialog.Builder(ctx_);
		alertconfirm.setTitle(R.string.power_off_question);
		alertconfirm.setMessage(R.string.power_off_message);
		
		alertconfirm
			.setCancelable(false)
			.setNegativeButton(R.string.text_cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
				
	        })
	        .setPositiveButton(R.string.power_off,new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {

	    			WatchDeviceParser parser = mDeviceManager.createParser();
	    			
	    			String password = selectedMyFriend.devicePassword;
	    			String request = parser.generateRequestPowerOff(password, selectedMyFriend.user_email);
	    			mDeviceManager.registerMessageReceivers();
	    			mDeviceManager.sendCommand(selectedMyFriend.phone_number, selectedMyFriend.user_email, request, WatchDeviceParser.ReqType.REQ_POWER_OFF);
	        	}
			});
		AlertDialog alert = alertconfirm.create();
		alert.show();
	}
	
	/**
	 * Tries the YouTube app's vnd.youtube scheme first. If no app handles it, the same id opens as
	 * a web page. The fallback start is not inside a try, so an ActivityNotFoundException there
	 * reaches the caller.
	 */
	public void watchYoutubeVideo(String id) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+id));
		try {
			ctx_.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+id));
			ctx_.startActivity(intent);
		}
	}
	
	/**
	 * Offers unpairing for a paired device, and pairing instructions for any other device.
	 */
	private void openMakeFriendDialog(final MyFriend selectedMyFriend, final WatchDeviceManager mDeviceManager) {
		
		// paired is a nullable Integer. The null check comes first so the comparison with 1 never
		// unboxes null. Any value other than 1, null included, leads to the instructions branch.
		if (selectedMyFriend.paired!=null && selectedMyFriend.paired==1) {

			AlertDialog.Builder alertconfirm = new AlertDialog.Builder(ctx_);
			alertconfirm.setTitle(R.string.make_friend);
			alertconfirm.setMessage(R.string.unpair_message);
			
			alertconfirm
				.setCancelable(false)
				.setNegativeButton(R.string.text_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
					
		        })
		        .setPositiveButton(R.string.text_unpair,new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {

		     			WatchDeviceParser parser = mDeviceManager.createParser();
		     			
		     			String password = selectedMyFriend.devicePassword;
		     			String request = parser.generateRequestPPR(password, selectedMyFriend.user_email);
		     			mDeviceManager.registerMessageReceivers();
		     			// A successful REQ_ppr reply is handled in responseReceived, which resets
		     			// paired to 0.
		     			mDeviceManager.sendCommand(selectedMyFriend.phone_number, selectedMyFriend.user_email, request, WatchDeviceParser.ReqType.REQ_ppr);
		        	}
				});
			AlertDialog alert = alertconfirm.create();
			alert.show();
			
		} else {

			AlertDialog.Builder alertconfirm = new AlertDialog.Builder(ctx_);
			alertconfirm.setTitle(R.string.make_friend);
			alertconfirm.setMessage(R.string.pair_message);
			
			alertconfirm
				.setCancelable(false)
				.setNegativeButton(R.string.watch_youtube,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Opens a fixed video id through watchYoutubeVideo, then closes the
						// dialog.
						watchYoutubeVideo("8o0riVsHtcg");
						
						dialog.dismiss();
					}
					
		        })
		        .setPositiveButton(R.string.text_ok_gotit,new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		
		        		dialog.dismiss();

		        		// Collects the DEVICE contacts among all map friends. Pairing is offered
		        		// only when there are at least two; for example, one device and one phone
		        		// contact give a list of 1 and no dialog.
		        		List<MyFriend> friends = new ArrayList<MyFriend>();
		        		for (MyFriend friend : MapsActivityHelper.mAllFriendsMarkers.values()) {
		        			if (friend.getContactType()==MyFriend.FriendContactType.DEVICE) {
		        				friends.add(friend);
		        			}
		        		}
		        		
		        		if (friends.size()>1) {
		        			showDevicesPairingDialog();
		        		}
		        	}
				});
			AlertDialog alert = alertconfirm.create();
			alert.show();
		}
	}
	
	/**
	 * Yes opens PairDevicesActivity; No only closes the dialog.
	 */
	private void showDevicesPairingDialog() {

		AlertDialog.Builder alertconfirm = new AlertDialog.Builder(ctx_);
		alertconfirm.setTitle(R.string.make_friend);
		alertconfirm.setMessage(R.string.question_pair_devices_together);
		
		alertconfirm
			.setCancelable(false)
			.setNegativeButton(R.string.text_no,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();
				}
				
	        })
	        .setPositiveButton(R.string.text_yes,new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		
	        		dialog.dismiss();
	        		Intent intent = new Intent(ctx_, PairDevicesActivity.class);
	        		ctx_.startActivity(intent);
	        	}
			});
		
		AlertDialog alert = alertconfirm.create();
		alert.show();
	}
	
	private void openPedometerDialog(MyFriend selectedMyFriend) {
		KidsWatchDeviceWalkTimeDialog dialog = new KidsWatchDeviceWalkTimeDialog(ctx_, selectedMyFriend);
		dialog.show();
		if (drawer_!=null) {
			drawer_.closeDrawers();
		}
	}
	
	/**
	 * Shows the sound profile menu and sends the chosen profile to the device.
	 */
	private void openSoundProfileDialog(final MyFriend selectedMyFriend, final WatchDeviceManager mDeviceManager) {

		// Reset before the menu opens, so until an item is chosen responseReceived sees 0 and
		// leaves the friend's profile unchanged.
		requestedSoundProfile = 0;
		IconContextMenu menu = new IconContextMenu(ctx_, R.menu.soundprofilemenu);
		menu.setTitle(ctx_.getString(R.string.select_option));
		menu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
			
			@Override
			public void onIconContextItemSelected(MenuItem item, Object args) {
				// Stays empty for any item not listed below, and then nothing is sent.
				String returnedRequest = "";
				
				int itemId = item.getItemId();
				
				WatchDeviceParser parser = mDeviceManager.createParser();
	        	switch(itemId) {
				case R.id.action_silent_profile:
					// The code is stored before the request is built and sent, because
					// responseReceived reads this field when the reply arrives.
					requestedSoundProfile = 4;
					returnedRequest = parser.generateRequestProfile(selectedMyFriend.devicePassword, selectedMyFriend.user_email, requestedSoundProfile);
					break;
				case R.id.action_only_sound_profile:
					requestedSoundProfile = 2;
					returnedRequest = parser.generateRequestProfile(selectedMyFriend.devicePassword, selectedMyFriend.user_email, requestedSoundProfile);
					break;
				case R.id.action_only_vibration_profile:
					requestedSoundProfile = 3;
					returnedRequest = parser.generateRequestProfile(selectedMyFriend.devicePassword, selectedMyFriend.user_email, requestedSoundProfile);
					break;
				case R.id.action_sound_and_vibration_profile:
					requestedSoundProfile = 1;
					returnedRequest = parser.generateRequestProfile(selectedMyFriend.devicePassword, selectedMyFriend.user_email, requestedSoundProfile);
					break;
				default:
					break;
				}
				// Sends only when an item produced a request, registering receivers first.
				if (!returnedRequest.isEmpty()) {
					mDeviceManager.registerMessageReceivers();
					mDeviceManager.sendCommand(selectedMyFriend.phone_number, selectedMyFriend.user_email, returnedRequest, WatchDeviceParser.ReqType.REQ_PROFILE);
				}
			}
		});
		menu.show();
	}
		
	/**
	 * Prefills a new place at the friend's position and opens the editor for a result with
	 * REQUEST_PLACE_EDIT. onActivityResult(int, int, MyPlace) saves the edited place when the
	 * activity passes it on.
	 */
	private void openCreatePlaceDialog(MyFriend selectedMyFriend) {
		MyPlace myplace = new MyPlace();
		myplace.setLat(selectedMyFriend.getPosition().latitude);
		myplace.setLon(selectedMyFriend.getPosition().longitude);
		
		Intent myPlaceEditorIntent = new Intent(ctx_, MyPlacesEditorActivity.class);
		myplace.toIntent("", myPlaceEditorIntent);
		ctx_.startActivityForResult(myPlaceEditorIntent, MyPlacesListActivity.REQUEST_PLACE_EDIT);
	}
	
	/**
	 * Skipped while the activity is finishing. Builds a navigation URI from the position; lat 52.1
	 * and lon 21.0 give google.navigation:q=52.1,21.0. The intent is pinned to the Google Maps
	 * package, so without that app the start throws and an error dialog is shown.
	 */
	private void openNavigateToDialog(MyFriend selectedMyFriend) {

		if (!ctx_.isFinishing()) {
			try {
				Uri gmmIntentUri = Uri.parse("google.navigation:q="+selectedMyFriend.getPosition().latitude+","+selectedMyFriend.getPosition().longitude);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setPackage("com.google.android.apps.maps");
				ctx_.startActivity(mapIntent);
			} catch (ActivityNotFoundException e) {
				AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.text_error), ctx_.getString(R.string.missing_google_maps_message));
			}
		}
	}
	
	/**
	 * The full text, with report and heartbeat times each followed by an "ago" string from
	 * GeoHelper, is used only when both timestamps are above 0. Otherwise only the coordinates are
	 * shown. Callers must ensure a position exists, as processContextMenuAction does.
	 */
	private void openShowGPSInfoDialog(MyFriend selectedMyFriend) {
		
		System.currentTimeMillis();

		if (selectedMyFriend.reportdate>0 && 
			selectedMyFriend.heartbeat_date>0) {	
			
			String ago1 = GeoHelper.generateAgo(ctx_, selectedMyFriend.reportdate);
			String ago2 = GeoHelper.generateAgo(ctx_, selectedMyFriend.heartbeat_date);
			
			AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.gps_position), ctx_.getString(R.string.text_last_known_position)+"\n"+
                    selectedMyFriend.getPosition().latitude+" , "+selectedMyFriend.getPosition().longitude+"\n"+selectedMyFriend.getFormattedGPSTimestamp()+" ("+ago1+")"+"\n\n"+
                    ctx_.getString(R.string.text_last_device_heartbeat)+"\n"+selectedMyFriend.getFormattedHeartbeat()+" ("+ago2+")"+"\n");
		} else {
            AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.gps_position), ctx_.getString(R.string.text_last_known_position) + "\n" + selectedMyFriend.getPosition().latitude + " , " + selectedMyFriend.getPosition().longitude);
		}
	}
	
	/**
	 * Removal happens on the map side and is requested by a broadcast keyed by email.
	 */
	private void removeAccuracy(MyFriend myFriend) {
		executeGMapAction(GMapAction.REMOVE_ACCURACY, myFriend.user_email);
	}

	/**
	 * Requests an accuracy shape only for a non-null, nonzero accuracy. The null check must come
	 * first because getAccuracy returns a boxed value that is unboxed for the comparison with
	 * 0.0f.
	 */
	public void redrawAccuracy(MyFriend myFriend) {
		if (myFriend.getAccuracy()!=null && myFriend.getAccuracy() != 0.0f) {
			executeGMapAction(GMapAction.REDRAW_ACCURACY, myFriend.user_email);
		}
	}

	/**
	 * Clears the target key and the friend's flag and removes both map objects. The fields are set
	 * to null so the next draw creates a new polyline, and redrawDistanceLineFrom stays idle until
	 * a new target is set.
	 */
	public void removeDistanceLine(MyFriend myFriend) {

		drawingLineToMyFriendUID = null;
		myFriend.drawingDistanceTo = false;
		if (mDistanceline!=null) {
			mDistanceline.remove();
		}
		mDistanceline = null;
		if (mDistanceTextMarker!=null) {
			mDistanceTextMarker.remove();
		}
		mDistanceTextMarker = null;
	}
	
	/**
	 * With a null friend the audio message activity starts without friend data.
	 */
	public void openShowAudioMessagesDialog(MyFriend selectedMyFriend) {
		Intent audiomessagesIntent = new Intent(ctx_, MyAudioMessagesActivity.class);
		if (selectedMyFriend!=null) {
			selectedMyFriend.toIntent(audiomessagesIntent, true);
		}
		ctx_.startActivity(audiomessagesIntent);
	}
	
	/**
	 * Passes the email and, when the friend has an avatar, the bitmap as a Base64 string made by
	 * MyFriendsHelper under "bitmap".
	 */
	private void openLocationHistoryDialog(MyFriend selectedMyFriend) {
		Intent intent = new Intent(ctx_, LocationHistoryActivity.class);
		intent.putExtra("email", selectedMyFriend.user_email);
		
		if (selectedMyFriend.getBitmap()!=null) {
			String base64_AvatarImage = MyFriendsHelper.encodeTobase64(selectedMyFriend.getBitmap());
			intent.putExtra("bitmap", base64_AvatarImage);
		}
		ctx_.startActivity(intent);
	}
	
	/**
	 * With no friend, or a null or empty email, the image message list opens with no friend data.
	 * Otherwise the friend is written into the intent.
	 */
	public void openShowImageMessagesDialog(MyFriend selectedMyFriend) {
		
		if (selectedMyFriend==null || selectedMyFriend.user_email==null || selectedMyFriend.user_email.isEmpty()) {
			
			Intent imageMessagesIntent = new Intent(ctx_, MyImageMessagesActivity.class);
			ctx_.startActivity(imageMessagesIntent);
			
		} else {
			Intent imageMessagesIntent = new Intent(ctx_, MyImageMessagesActivity.class);
			if (selectedMyFriend!=null) {
				selectedMyFriend.toIntent(imageMessagesIntent, true);
			}
			ctx_.startActivity(imageMessagesIntent);
		}
	}
	
	/**
	 * An operatingMode of 0 or below does nothing, and 20 starts CR mode. Any other positive value
	 * is the upload interval: 10, for example, sets uploadTime to 10, saves the friend, sends an
	 * upload request with 10 minutes and, when sharing is on, passes the friend to
	 * DeviceConfigurationSendToServerTask.
	 */
	public void executeOperatingModeDialogActionEx(MyFriend selectedMyFriend, int operatingMode, WatchDeviceManager mDeviceManager) {
		
		if (operatingMode>0) {
			if (operatingMode==20 /* CR */) {
				changeDeviceOperatingMode(selectedMyFriend, mDeviceManager);
			} else {
				// uploadTime is set before setDeviceUploadConfiguration runs, because that method
				// reads the interval from the friend and not from a parameter.
				selectedMyFriend.uploadTime = operatingMode;
				myFriendsCache.updateCacheByEmail(ctx_, selectedMyFriend);
				setDeviceUploadConfiguration(selectedMyFriend, mDeviceManager);
				
				if (LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
					String userUniqueUID = LocalConfiguration.getUniqueDeviceUID(ctx_.getContentResolver(), ctx_);
					new DeviceConfigurationSendToServerTask(ctx_, userUniqueUID, selectedMyFriend).execute();
				}
			}
		}
	}
	
	/**
	 * Sends REQ_UPLOAD with the friend's stored password and email, and with uploadTime as
	 * minutes.
	 */
	private void setDeviceUploadConfiguration(MyFriend selectedMyFriend, WatchDeviceManager mDeviceManager) {

		WatchDeviceParser parser = mDeviceManager.createParser();
		String password = selectedMyFriend.devicePassword;
		int minutes = selectedMyFriend.uploadTime;
		String request = parser.generateRequestUpload(password, selectedMyFriend.user_email, minutes);
		mDeviceManager.registerMessageReceivers();
		mDeviceManager.sendCommand(selectedMyFriend.phone_number, selectedMyFriend.user_email, request, WatchDeviceParser.ReqType.REQ_UPLOAD);
	}
	
	/**
	 * Returns at once while CR is running or being prepared, so no second CR request is sent on
	 * top of one in progress. Otherwise it needs a non-empty password and phone number, sends
	 * REQ_CR and marks the friend CrPREPARING; a successful reply later sets CrRUNNING.
	 */
	private void changeDeviceOperatingMode(MyFriend selectedMyFriend, WatchDeviceManager mDeviceManager) {

		if (selectedMyFriend.crModeActive()==MyFriend.CrMode.CrRUNNING || selectedMyFriend.crModeActive()==MyFriend.CrMode.CrPREPARING) {
			return;
		}
		
		if (selectedMyFriend.devicePassword!=null && !selectedMyFriend.devicePassword.isEmpty() &&
			selectedMyFriend.phone_number!=null && !selectedMyFriend.phone_number.isEmpty()) {

			WatchDeviceParser parser = mDeviceManager.createParser();
			
			String password = selectedMyFriend.devicePassword;
			String request = parser.generateRequestCr(password, selectedMyFriend.user_email);
			mDeviceManager.registerMessageReceivers();
			mDeviceManager.sendCommand(selectedMyFriend.phone_number, selectedMyFriend.user_email, request, WatchDeviceParser.ReqType.REQ_CR);
			// messageSent also sets this same flag for REQ_CR.
			selectedMyFriend.activateCrModeFlag(MyFriend.CrMode.CrPREPARING);
		} else {
			AlertDialogHelper.showInformationMessage(ctx_, ctx_.getString(R.string.password_empty), ctx_.getString(R.string.password_empty_message));
		}
	}
	
	/**
	 * The operating mode dialog reports its choice through a callback. The callback forwards the
	 * choice to executeOperatingModeDialogActionEx with the manager captured here.
	 */
	private void openChangeDeviceOperatingModeDialog(MyFriend selectedMyFriend, final WatchDeviceManager mDeviceManager) {
		
		new DeviceOperatingModeContextMenuDialog(ctx_, selectedMyFriend, new DeviceOperatingModeContextMenuDialog.DeviceOperatingModeContextMenuDialogResult() {

			@Override
			public void executeOperatingModeDialogAction(MyFriend selectedMyFriend, int operatingMode) {
				executeOperatingModeDialogActionEx(selectedMyFriend, operatingMode, mDeviceManager);
			}
			
		}).show();
	}
	
	/**
	 * Prefills a new alert for this friend's email, with a place at the friend's position named by
	 * the default new-place string. The editor is opened for a result with REQUEST_ALERT_EDIT.
	 */
	private void openCreateAlertDialog(MyFriend selectedMyFriend) {

		MyPlace place = new MyPlace();
		place.setLat(selectedMyFriend.getPosition().latitude);
		place.setLon(selectedMyFriend.getPosition().longitude);
		place.placename = ctx_.getString(R.string.my_new_place);
		
		MyAlert alert = new MyAlert();
		alert.userids = selectedMyFriend.user_email;
		alert.place = place;
		
		Intent alertEditorIntent = new Intent(ctx_, MyAlertsEditorActivity.class);
		alert.toIntent(alertEditorIntent);
		ctx_.startActivityForResult(alertEditorIntent, MyAlertsListActivity.REQUEST_ALERT_EDIT);
	}
	
	/**
	 * Draws from the given point to the friend only while a target key is set and the friend has a
	 * position.
	 */
	public void redrawDistanceLineFrom(double lat1, double lon1, MyFriend selectedMyFriend, GoogleMap googleMap) {

		if (drawingLineToMyFriendUID==null) {
			return;
		}
		
		if (selectedMyFriend != null && selectedMyFriend.getPosition()!=null) {
			redrawDistanceLineFromTo(lat1, lon1, selectedMyFriend.getPosition().latitude, selectedMyFriend.getPosition().longitude, googleMap);
		}
	}
	
	/**
	 * Starts a distance line from the own last known location to selectedMyFriend. Without a
	 * location it shows a toast and also broadcasts "message-box-show-event" with a
	 * MyFrapMessageBox. Otherwise it stores the friend's key and drawing flag first, because
	 * redrawDistanceLineFrom returns early while the key is null.
	 */
	public void redrawDistanceLineTo(Activity ctx, MyFriend selectedMyFriend, MyFriend myFriend, GoogleMap googleMap) {
			if (mLastKnownLocation==null) {
				Toast.makeText(ctx, ctx.getString(R.string.unknown_location_message), Toast.LENGTH_LONG).show();
				
				MyFrapMessageBox msg = new MyFrapMessageBox(ctx.getString(R.string.unknown_location), ctx.getString(R.string.unknown_location_message));
				Intent intent = new Intent("message-box-show-event");
				msg.toIntent(intent);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
			} else {
			
				drawingLineToMyFriendUID = selectedMyFriend.uniqueStirngKey();
				selectedMyFriend.drawingDistanceTo = true;
				redrawDistanceLineFrom(mLastKnownLocation.latitude,mLastKnownLocation.longitude, selectedMyFriend, googleMap);
			}
		
	}
	
	private void redrawDistanceLineFromTo(double lat1, double lon1, double lat2, double lon2, GoogleMap googleMap) {

		// The polyline is added once, 3 px wide and blue, and afterwards only moved with
		// setPoints, so a single line stays on the map.
		if (mDistanceline==null) {
		
	            mDistanceline = googleMap.addPolyline(new PolylineOptions().add(
		                    new LatLng(lat1, lon1),
		                    new LatLng(lat2, lon2))
		                    .width(3)
		                    .color(Color.BLUE));
		} else {
			
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(new LatLng(lat1, lon1));
			points.add(new LatLng(lat2, lon2));
			
			mDistanceline.setPoints(points);
		}
		
		// The old distance label is removed before the new one is added, so only one label is on
		// the map.
		if (mDistanceTextMarker!=null) {
			mDistanceTextMarker.remove();
		}
		
		float[] res = {0};
		// distanceBetween writes the distance in meters into res[0].
		Location.distanceBetween(lat1, lon1, lat2, lon2, res);
		
		GeoHelper.DistanceUnit distanceUnit = GeoHelper.getPrefferedDistanceUnit(ctx_);
		double distanceExpressedInUnits = GeoHelper.convertMetersToUnit(res[0], distanceUnit);
		
		// The converted value is cast to int, which drops the fraction: 1534.7 becomes 1534 and
		// 1.53 becomes 1, followed by the unit text.
		BitmapDescriptor distanceTextIcon = GeoHelper.createPureTextIcon(ctx_, (int) distanceExpressedInUnits+GeoHelper.getDistanceUnitText(distanceUnit), true);
        
		// The label sits at the plain average of the two coordinates; (52, 21) and (54, 23) give
		// (53, 22).
		mDistanceTextMarker = googleMap.addMarker(new MarkerOptions()
		.position(new LatLng((lat1+lat2)/2,(lon1+lon2)/2))
		.icon(distanceTextIcon));   
		
	}

	/**
	 * Saves an edited place under the owner's display email, but only for REQUEST_PLACE_EDIT.
	 * myProfile is dereferenced, so it must not be null.
	 */
	public void onActivityResult(int requestCode, int resultCode, final MyPlace m) {
		if (requestCode==MyPlacesListActivity.REQUEST_PLACE_EDIT) {
			m.storeInLocalCache(ctx_, MapsActivityHelper.myProfile.getDisplayEmail());
		}
	}
	
	/**
	 * Unlike the place variant, this does not check requestCode, so callers choose which results
	 * reach it.
	 */
	public void onActivityResult(int requestCode, int resultCode, final MyAlert m) {
		m.storeInLocalCache(ctx_, MapsActivityHelper.myProfile.getDisplayEmail());
	}

	/**
	 * Must be called with the own position before redrawDistanceLineTo can draw. Passing null
	 * brings back the unknown-location message.
	 */
	public void setLastKnownLocation(LatLng lastKnownLocation) {
		mLastKnownLocation = lastKnownLocation;
	}
}
