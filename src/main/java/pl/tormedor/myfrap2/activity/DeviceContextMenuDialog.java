/*
 * Shows a popup menu for one map marker: a tracked watch device, a person, a campaign, or a bare
 * map point. Taps on its rows become DialogAction values that are handed to DialogActionProcessor.
 * onCreate reads the friend email and map coordinates from the launching intent, picks one of four
 * layouts and looks up views, any of which may be absent in the chosen layout. It then calls
 * fillButtonNames, which renders the labels and installs the click and long-click listeners.
 * Commands go out through a WatchDeviceTCPIPManager created per action and kept in mDeviceManager,
 * and replies come back through responseReceived. A local broadcast and the place and alert editor
 * results also feed back into this screen.
 */
package pl.tormedor.myfrap2.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import pl.tormedor.myfrap2.FacebookHelper;
import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.CampaignListAdapter;
import pl.tormedor.myfrap2.common.DialogActionProcessor;
import pl.tormedor.myfrap2.common.GeoHelper;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyAlert;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.common.MyPlace;
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;
import pl.tormedor.myfrap2.http.AlertSendToServerTask;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

/**
 * The activity is also the WatchDeviceResponseListener of every device manager it creates, so
 * replies and sent notices for commands started here arrive back on this same instance.
 */
public class DeviceContextMenuDialog extends AppCompatActivity implements WatchDeviceManager.WatchDeviceResponseListener {
    /**
     * Map coordinates from the map_position_lat and map_position_lon extras, or null when either
     * extra is missing; they seed the placeholder friend in executeDialogAction and the coordinate
     * label when no friend is resolved.
     */
    private LatLng position_;
    /**
     * Contact behind the marker, resolved in onCreate from the user_email extra; null selects the
     * map-point layout, the MyFrap! header and the placeholder-friend path in executeDialogAction.
     */
    private MyFriend friend_;
    /**
     * Set to this activity in onCreate; the anonymous click listener starts actions through it.
     */
    private DeviceContextMenuDialog interf_;

    /**
     * findViewById returns null for any id missing from the chosen layout, so these fields are
     * null-checked before most uses.
     */
    private ImageView imageLocationHistory, imgPersonHeader, imgEmailCopy, imgGPSType, imgBattery;
    private ProgressBar progressBarLocationHistory;

    /**
     * Does the actual work for each action and receives the forwarded replies and sent notices; it
     * is created in onCreate before fillButtonNames installs listeners that call into it.
     */
    private DialogActionProcessor dialogActionProcessor;
    private Context context_;

    private TextView txtName, txtEmail, txtBatteryPercent, txtHeartbeatDate, txtLastGPSLocation, txtPositionIsNotAccurate, txtLastGPSLocationExtraText, txtSquareMeters;

    /**
     * Clickable menu rows; the same click listener, and for a subset of rows the same long-click
     * listener, is attached to each non-null row and dispatches on the view id.
     */
    private LinearLayout layoutAudioMessages, layoutLocationHistory, layoutImageMessages, layoutPedometer, layoutLove,
            layoutBuzzer, layoutWhitelist, layoutRemoteMonitor, layoutDoNotDisturb, layoutSMSAlerts, layoutRemove, layoutNotifications,
            layoutFindDevice, layoutOperatingMode, layoutEditDevice, layoutCallDevice,
            layoutShareGPS, layoutDrawDistanceLine, layoutNavigateTo, layoutCreatePlace, layoutCreateAlert, layoutZoomIn,
            layoutDrawAccuracy, layoutSleepTime, layoutAccuracyDetails, layoutPairedDevice, layoutPowerOff, layoutSoundProfile;

    /**
     * Shared by all instances and formats the accuracy area with no decimal places, using
     * DecimalFormat's default half-even rounding, so 123.456 becomes 123.
     */
    private static DecimalFormat decimalAccuracyAreaFormatter = new DecimalFormat("#");


    /**
     * One value per menu action; the click listener maps each row id to one of these, and
     * DialogActionProcessor decides what each value does.
     */
    public enum DialogAction {
        DialogActionEdit,
        DialogActionZoomIn,
        DialogActionCall,
        DialogActionFind,
        DialogActionShowGPS,
        DialogActionShareGPS,
        DialogActionOperModeChange,
        DialogActionNavigateTo,
        DialogActionCreatePlace,
        DialogActionCreateAlert,
        DialogActionDrawDistanceLine,
        DialogActionAudioMessages,
        DialogActionLocationHistory,
        DialogActionImageMessages,
        DialogActionPedometer,
        DialogActionMakeFriend,
        DialogActionLove,
        DialogActionWhitelist,
        DialogActionRemoteMonitor,
        DialogActionDoNotDisturb,
        DialogActionSMSAlerts,
        DialogActionDrawAccuracy,
        DialogActionSleepTime,
        DialogActionBuzzer,
        DialogActionPowerOff,
        DialogActionRemove,
        DialogActionNotifications,
        DialogActionSoundProfile,
    }

    /**
     * Starts one action. When a history icon and spinner are both given, it swaps the icon for the
     * spinner, and onStart swaps them back. The action then goes to the processor together with a
     * freshly created device manager. A null friend is replaced by a placeholder that carries
     * position_, so map-point actions still get coordinates, although position_ itself is null if
     * the intent lacked them.
     */
    public void executeDialogAction(MyFriend friend, DeviceContextMenuDialog.DialogAction action, ImageView imageLocationHistory, ProgressBar progressBarLocationHistory) {
        if (imageLocationHistory != null && progressBarLocationHistory != null) {
            progressBarLocationHistory.setVisibility(View.VISIBLE);
            imageLocationHistory.setVisibility(View.GONE);
        }
        // Each call replaces the previous manager. responseReceived uses whichever manager is
        // current, and this activity serves as its context and as its listener.
        mDeviceManager = new WatchDeviceTCPIPManager(this, this, this);
        if(friend == null) {
            // The placeholder's only value set here is the map position, which is what map-point
            // actions such as navigate or create place need.
            MyFriend dummyFriend = new MyFriend(false);
            dummyFriend.setLatlon(position_);
            dialogActionProcessor.processContextMenuAction(action, dummyFriend, mDeviceManager);
        } else {
            dialogActionProcessor.processContextMenuAction(action, friend, mDeviceManager);
        }
    }

    private WatchDeviceTCPIPManager mDeviceManager;

    /**
     * The processor parses the reply first, using the current manager so it can follow up through
     * it. Only a successful RESP_PROFILE or RESP_CR result re-renders the labels. A null or
     * unsuccessful result, or any other response type, leaves the screen as it is.
     */
    @Override
    public void responseReceived(final String sender, final String sentMessage, final MyCommandServiceTaskResult result, final long receivedTime) {
        WatchDeviceParser.WatchDeviceParserResult r = dialogActionProcessor.responseReceived(sender, sentMessage, result, receivedTime, mDeviceManager);
        if(r!=null && r.success==true) {
            if(r.responseType == WatchDeviceParser.ReponseType.RESP_PROFILE || r.responseType == WatchDeviceParser.ReponseType.RESP_CR) {
                fillButtonNames();
            }
        }
    }

    @Override
    public void showProgress(boolean show) {
    }

    @Override
    public void messageDelivered(WatchDeviceParser.ReqType reqType, String message, String recipient) {
    }

    @Override
    public void messageSent(WatchDeviceParser.ReqType reqType, String message, String recipient) {
        // Forwards the sent notice so the processor can react to the request it issued through the
        // manager.
        dialogActionProcessor.messageSent(reqType, message, recipient);
    }


    /**
     * Whenever the activity becomes visible again, this restores the history icon and hides its
     * spinner, undoing the swap executeDialogAction makes for a location history request.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (imageLocationHistory != null && progressBarLocationHistory != null) {
            imageLocationHistory.setVisibility(View.VISIBLE);
            progressBarLocationHistory.setVisibility(View.GONE);
        }
    }


    /**
     * Unregisters the receiver registered in onCreate, so later broadcasts no longer call
     * fillButtonNames on this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFillButtonNamesMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context_ = this;
        // The showLastGPS preference defaults to true and is passed to MyFriend.fromIntent when
        // the launch intent is decoded.
        SharedPreferences sp = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        Boolean lastgps = sp.getBoolean("showLastGPS", true);

        // Any local broadcast with this action re-renders the labels, for example after another
        // screen changes the friend's settings, until onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mFillButtonNamesMessageReceiver, new IntentFilter("context-menu-fill-btn-names-event"));

        // The friend decoded from the intent is used only to read user_email; friend_ becomes
        // whatever MapsActivityHelper returns for that email, so the shown data comes from that
        // lookup rather than from the intent extras.
        if(getIntent().hasExtra("user_email")) {
            friend_ = MapsActivityHelper.findMyFriendByNumberOrEmail(MyFriend.fromIntent(getIntent(), lastgps).user_email);
        } else {
            friend_ = null;
        }
        interf_ = this;
        // Both coordinate extras must be present; because of the hasExtra checks, the 0 defaults
        // passed to getDoubleExtra are never used.
        if(getIntent().hasExtra("map_position_lat") && getIntent().hasExtra("map_position_lon")) {
            double lat = getIntent().getDoubleExtra("map_position_lat", 0);
            double lon = getIntent().getDoubleExtra("map_position_lon", 0);
            position_ =  new LatLng(lat, lon);
        } else {
            position_ = null;
        }

        dialogActionProcessor = new DialogActionProcessor(this, null);

        // The layout follows the contact type: no friend gives the map-point menu, DEVICE the
        // device menu, CAMPAIGN the campaign list item, and any other type the person menu. Each
        // layout holds a different subset of the ids looked up below, which is why later code
        // checks views for null.
        if(friend_ == null) {
            setContentView(R.layout.activity_map_context_menu_dialog);
        }else if(friend_.getContactType() == MyFriend.FriendContactType.DEVICE) {
            setContentView(R.layout.activity_device_context_menu_dialog);
        }else if(friend_.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
            setContentView(R.layout.list_item_campaigns);
        }else {
            setContentView(R.layout.activity_person_context_menu_dialog);
        }

        // Rows absent from the chosen layout stay null here and receive no listeners in
        // fillButtonNames or setupLongClicks.
        layoutAudioMessages = findViewById(R.id.action_marker_contextmenu_audio_messages);
        layoutLocationHistory = findViewById(R.id.action_marker_contextmenu_location_history);
        layoutImageMessages = findViewById(R.id.action_marker_contextmenu_image_messages);
        layoutPedometer = findViewById(R.id.action_marker_contextmenu_pedometer);
        layoutLove  = findViewById(R.id.action_marker_contextmenu_love);
        layoutBuzzer = findViewById(R.id.action_marker_contextmenu_buzzer);
        layoutWhitelist = findViewById(R.id.action_marker_contextmenu_whitelist);
        layoutRemoteMonitor = findViewById(R.id.action_marker_contextmenu_remotemonitor);
        layoutDoNotDisturb = findViewById(R.id.action_marker_contextmenu_donotdisturb);
        layoutSMSAlerts  = findViewById(R.id.action_marker_contextmenu_smsalerts);
        layoutRemove  = findViewById(R.id.action_marker_contextmenu_remove);
        layoutNotifications  = findViewById(R.id.action_marker_contextmenu_notifications);
        layoutFindDevice  = findViewById(R.id.action_marker_contextmenu_find_device);
        layoutOperatingMode  = findViewById(R.id.action_marker_contextmenu_operating_mode);
        layoutEditDevice  = findViewById(R.id.action_marker_contextmenu_edit_device);
        layoutCallDevice  = findViewById(R.id.action_marker_contextmenu_call_device);
        layoutShareGPS  = findViewById(R.id.action_marker_contextmenu_share_gps);
        layoutDrawDistanceLine  = findViewById(R.id.action_marker_contextmenu_draw_distance_lie);
        layoutNavigateTo  = findViewById(R.id.action_marker_contextmenu_navigate_to);
        layoutCreatePlace  = findViewById(R.id.action_marker_contextmenu_create_place);
        layoutCreateAlert  = findViewById(R.id.action_marker_contextmenu_create_alert);
        layoutZoomIn  = findViewById(R.id.action_marker_contextmenu_zoom_in);
        layoutDrawAccuracy  = findViewById(R.id.action_marker_contextmenu_draw_accuracy);
        layoutSleepTime  = findViewById(R.id.action_marker_contextmenu_sleeptime);
        layoutPairedDevice = findViewById(R.id.action_marker_paired_device);
        layoutPowerOff = findViewById(R.id.action_marker_power_off);
        layoutSoundProfile = findViewById(R.id.action_sound_profile);

        // fillSquaremetersLayout shows or hides the accuracy area row and writes the area value
        // into txtSquareMeters.
        layoutAccuracyDetails = findViewById(R.id.layoutAccuracyDetails);
        txtSquareMeters = findViewById(R.id.txtSquareMeters);

        imageLocationHistory = findViewById(R.id.imageLocationHistory);
        progressBarLocationHistory = findViewById(R.id.progressBarLocationHistory);

        imgPersonHeader = findViewById(R.id.imgPersonHeader);
        imgBattery = findViewById(R.id.imgBattery);
        txtName = findViewById(R.id.txtName);
        txtEmail = findViewById(R.id.txtEmail);
        txtBatteryPercent = findViewById(R.id.txtBatteryPercent);
        txtHeartbeatDate = findViewById(R.id.txtHeartbeatDate);
        txtLastGPSLocation = findViewById(R.id.txtLastGPSLocation);
        imgGPSType = findViewById(R.id.imgGPSType);
        txtPositionIsNotAccurate = findViewById(R.id.txtPositionIsNotAccurate);
        txtLastGPSLocationExtraText = findViewById(R.id.txtLastGPSLocationExtraText);

        imgEmailCopy = findViewById(R.id.imgEmailCopy);
        // Copies the email text currently shown, which for a device is the shortened form set in
        // fillButtonNames, to the clipboard and confirms with a short toast.
        if(imgEmailCopy != null) {
            imgEmailCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager)context_.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData c1 = ClipData.newPlainText("email", txtEmail.getText().toString());
                    clipboard.setPrimaryClip(c1);
                    Toast.makeText(context_, R.string.email_copied, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The header image is built only when both the header view and a friend exist. The default
        // icon resource is used when the friend has no bitmap or needs an icon reload, otherwise
        // the friend's own bitmap. Both are scaled to 96 by 96 and cropped by MyFriendsHelper. For
        // a null friend, fillButtonNames sets a place icon instead.
        BitmapDrawable bmpSetupImage = null;
        if(imgPersonHeader!=null && friend_ !=null) {
            if (friend_.getBitmap() == null || friend_.iconReloadNeeded()) {
                Bitmap bm = MyFriendsHelper.getCroppedBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context_.getResources(), friend_.getDefaultIconResource()), 96, 96, true));
                bmpSetupImage = new BitmapDrawable(context_.getResources(), bm);
            } else {
                Bitmap bm = MyFriendsHelper.getCroppedBitmap(Bitmap.createScaledBitmap(friend_.getBitmap(), 96, 96, true));
                bmpSetupImage = new BitmapDrawable(context_.getResources(), bm);
            }
        }
        if(bmpSetupImage != null) {
            imgPersonHeader.setImageDrawable(bmpSetupImage);
        }

        // Runs last, because it reads the views found above and installs listeners that call
        // executeDialogAction through interf_ and dialogActionProcessor.
        fillButtonNames();
    }

    /**
     * Renders all labels for the current friend_ and installs the click and long-click listeners.
     * It runs from onCreate, from the local broadcast and after profile or CR replies, so each run
     * overwrites the previous texts and replaces the listeners. The campaign branch returns early
     * when the friend has no campaign.
     */
    private void fillButtonNames() {
        if(friend_ == null) {
            txtName.setText("MyFrap!");
            txtEmail.setText("");
            // Coordinates are shown to at most four decimals, rounded toward positive infinity:
            // 52.123451 becomes 52.1235 and -0.123456 becomes -0.1234.
            DecimalFormat df = new DecimalFormat("#.####");
            df.setRoundingMode(RoundingMode.CEILING);
            if(position_!=null) {
                txtLastGPSLocation.setText(df.format(position_.latitude) + " , " + df.format(position_.longitude));
            } else {
                txtLastGPSLocation.setText("unknown");
            }
            imgPersonHeader.setImageResource(R.drawable.ic_place_black_24dp);
        }else if(friend_.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
            // This return leaves the whole method, so when the campaign is missing no click or
            // long-click listeners are installed either.
            if(friend_.campaign==null) {
                return;
            }
            // These views come from the campaign list-item layout chosen in onCreate and are
            // looked up again on each render rather than kept in fields.
            TextView txtHeadline = findViewById(R.id.txtHeadline);
            ImageView imgHeader = findViewById(R.id.imgHeader);
            ImageView imgIcon = findViewById(R.id.imgIcon);
            TextView txtStartEndTime = findViewById(R.id.txtStartEndTime);

            TextView txtHtmlDescription = findViewById(R.id.txtHtmlDescription);

            Button btnSubscribeUnsubscribe = findViewById(R.id.btnSubscribeUnsubscribe);
            Button btnShareOnFacebook = findViewById(R.id.btnShareOnFacebook);
            CheckBox chkAgreeTerms = findViewById(R.id.chkAgreeTerms);
            ((ProgressBar)findViewById(R.id.progressBarSubscribing)).setVisibility(View.GONE);
            chkAgreeTerms.setVisibility(View.GONE);
            CampaignListAdapter.fillTheCapaignItem(this, txtHeadline, imgHeader, imgIcon, chkAgreeTerms, txtStartEndTime, btnSubscribeUnsubscribe, btnShareOnFacebook, friend_);

            // These lines run after fillTheCapaignItem, so this text, enabled state and click
            // listener replace whatever that shared filler set. The button opens the campaign list
            // activity.
            btnSubscribeUnsubscribe.setText(R.string.manage_subscription);
            btnSubscribeUnsubscribe.setEnabled(true);
            btnSubscribeUnsubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent subsIntent = new Intent(DeviceContextMenuDialog.this, CampaignListActivity.class);
                    startActivity(subsIntent);
                    closeDialog();
                }
            });

            btnShareOnFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares the campaign's fb_url through FacebookHelper's share dialog, with
                    // this activity as the host.
                    FacebookHelper.shareLinkDialog(DeviceContextMenuDialog.this, friend_.campaign.fb_url);
                }
            });

            // The description HTML is fetched off the main thread and written into
            // txtHtmlDescription when it arrives; every re-render starts another fetch.
            new LoadCampaignDescriptionRequestAsync(txtHtmlDescription, friend_.campaign.desc_url).execute();

        }else {
            txtName.setText(friend_.user_name);
            if(friend_.getContactType() == MyFriend.FriendContactType.DEVICE) {
                // Device contacts show only the first ten characters of user_email. substring(0,
                // 10) throws StringIndexOutOfBoundsException for a shorter value, so device emails
                // must have at least ten characters here.
                txtEmail.setText(friend_.user_email.substring(0, 10));
            }else if(friend_.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
                txtEmail.setText(friend_.user_email.substring(0, 10));
            } else {
                txtEmail.setText(friend_.user_email);
            }
            if (txtBatteryPercent != null) txtBatteryPercent.setText(friend_.battery_level + " %");

            if (imgBattery != null) {
                // Icons step down one level for every ten percent, and each icon is named one step
                // above its lower bound. A level of 75 matches >= 70 and shows battery_80, 9 shows
                // battery_10, and 0 or any negative level shows battery_unknown.
                if (friend_.battery_level >= 90) {
                    imgBattery.setImageResource(R.drawable.battery);
                } else if (friend_.battery_level >= 80) {
                    imgBattery.setImageResource(R.drawable.battery_90);
                } else if (friend_.battery_level >= 70) {
                    imgBattery.setImageResource(R.drawable.battery_80);
                } else if (friend_.battery_level >= 60) {
                    imgBattery.setImageResource(R.drawable.battery_70);
                } else if (friend_.battery_level >= 50) {
                    imgBattery.setImageResource(R.drawable.battery_60);
                } else if (friend_.battery_level >= 40) {
                    imgBattery.setImageResource(R.drawable.battery_50);
                } else if (friend_.battery_level >= 30) {
                    imgBattery.setImageResource(R.drawable.battery_40);
                } else if (friend_.battery_level >= 20) {
                    imgBattery.setImageResource(R.drawable.battery_30);
                } else if (friend_.battery_level >= 10) {
                    imgBattery.setImageResource(R.drawable.battery_20);
                } else if (friend_.battery_level > 0) {
                    imgBattery.setImageResource(R.drawable.battery_10);
                } else {
                    imgBattery.setImageResource(R.drawable.battery_unknown);
                }
            }

            // The location line is the formatted position, then " @ " and the timestamp, then the
            // relative age from GeoHelper. The icon below marks a satellite fix or a cell-based
            // one according to isGPSPosition.
            String lastGpsAgo = GeoHelper.generateAgo(context_, friend_.getLocationDate());
            txtLastGPSLocation.setText(friend_.getFormattedGPSPositions() + " @ " + friend_.getFormattedLocationTimestamp() + ", " + lastGpsAgo);
            if (friend_.isGPSPosition()) {
                imgGPSType.setImageResource(R.drawable.gps_satelite);
            } else {
                imgGPSType.setImageResource(R.drawable.gsm_antena);
            }

            // The not-accurate warning appears only for a DEVICE without a GPS fix; persons and
            // GPS fixes hide it.
            if (txtPositionIsNotAccurate != null) {
                if (friend_.getContactType() == MyFriend.FriendContactType.DEVICE && !friend_.isGPSPosition()) {
                    txtPositionIsNotAccurate.setVisibility(View.VISIBLE);
                } else {
                    txtPositionIsNotAccurate.setVisibility(View.GONE);
                }
            }

            // Must run after the warning's visibility is set just above, because
            // fillSquaremetersLayout shows the area only while that warning is visible.
            fillSquaremetersLayout();

            // Joins provider, accuracy and speed with spaces, and each part is empty when its
            // value is absent. Accuracy is shown only above 1.5 m and speed only above 0. For
            // provider gps, accuracy 12.0 and speed 0, the result is the provider, the accuracy
            // label and 12.0 m, with the trailing blanks removed by trim.
            String loctext = (friend_.getLocProvider() != null ? friend_.getLocProvider() : "") + " " +
                    (friend_.getAccuracy() != null && friend_.getAccuracy() > 1.5 ? context_.getString(R.string.text_accuracy) + " " + friend_.getAccuracy() + " m" : "") + " " +
                    (friend_.speed != null && friend_.speed > 0 ? ", " + context_.getString(R.string.text_speed) + " " + friend_.speed + " m/s (" + friend_.speedAsKmph() + " km/h)" : "");

            txtLastGPSLocationExtraText.setText(loctext.trim());

            // The later of report date and heartbeat date drives the relative age, so a heartbeat
            // newer than the last report makes the age count from the heartbeat.
            long dateToUse = Math.max(friend_.reportdate, friend_.heartbeat_date);
            String lastHeartbeatAgo = GeoHelper.generateAgo(context_, dateToUse);
            txtHeartbeatDate.setText(friend_.getFormattedHeartbeat() + " " + lastHeartbeatAgo);

            // txtDrawDistance is used without a null check, so both the device and person layouts
            // that reach this branch must contain it.
            TextView txtDrawDistance = findViewById(R.id.txtDrawDistance);
            txtDrawDistance.setText(context_.getString(R.string.draw_distance) + ": " + (friend_.drawingDistanceTo ? context_.getString(R.string.text_on) : context_.getString(R.string.text_off)));

            TextView txtDrawAccuracy = findViewById(R.id.txtDrawAccuracy);
            if(txtDrawAccuracy != null) {
                txtDrawAccuracy.setText(context_.getString(R.string.draw_accuracy) + ": " + (friend_.isDrawingAccuracy() ? context_.getString(R.string.text_on) : context_.getString(R.string.text_off)));
            }

            // The call label shows the number only when one is set; an empty or null number keeps
            // the layout's own text.
            if(friend_.phone_number != null && !friend_.phone_number.isEmpty())
            {
                TextView txtCallDevice = findViewById(R.id.txtCallDevice);
                txtCallDevice.setText(context_.getString(R.string.text_call) + ": " + friend_.phone_number);
            }


            // operating mode
            TextView txtOperatingMode = findViewById(R.id.txtOperatingMode);
            // These views exist only in some layouts, so each use below checks its own view for
            // null before touching it.
            ImageView imgOperatingMode = findViewById(R.id.imgOperatingMode);
            TextView txtSoundProfile = findViewById(R.id.txtSoundProfile);
            ImageView imgSoundProfile = findViewById(R.id.imgSoundProfile);
            TextView txtPedometer = findViewById(R.id.txtPedometer);
            TextView txtTurnoverInSleep = findViewById(R.id.txtTurnoverInSleep);
            TextView txtMakeFriend = findViewById(R.id.txtMakeFriend);

            // The operating mode label depends on crModeActive. Preparing and running use the fast
            // icon with their own texts. CrNONE uses the walking icon with uploadTime in seconds,
            // or an unknown text when uploadTime is null. The switch is guarded only by
            // imgOperatingMode, so layouts that have that image also need txtOperatingMode.
            if(imgOperatingMode != null) {
                switch (friend_.crModeActive()) {
                    case CrPREPARING: {
                        imgOperatingMode.setImageResource(R.drawable.ic_run_fast_black_24dp);
                        txtOperatingMode.setText(context_.getString(R.string.operating_mode) + ": " + context_.getString(R.string.preparing_into_fast_mode));
                        }; break;
                    case CrRUNNING: {
                        imgOperatingMode.setImageResource(R.drawable.ic_run_fast_black_24dp);
                        txtOperatingMode.setText(context_.getString(R.string.operating_mode) + ": " + context_.getString(R.string.fast_20s_tracking));
                        }; break;
                    case CrNONE: {
                        imgOperatingMode.setImageResource(R.drawable.ic_directions_walk_black_24dp);
                        if(friend_.uploadTime != null) {
                            txtOperatingMode.setText(context_.getString(R.string.operating_mode) + ": " + friend_.uploadTime + " s");
                        } else {
                            txtOperatingMode.setText(context_.getString(R.string.operating_mode) + ": " + context_.getString(R.string.text_unknown));
                        }
                        }; break;
                }
            }

            // Sound profile codes 1 to 4 map to sound and vibration, sound only, vibration only,
            // and silent. Any other code leaves the icon and text as they were, which is the
            // layout default on the first render.
            if(imgSoundProfile != null && friend_.soundProfile != null) {
                switch(friend_.soundProfile)
                {
                    case 1:
                        imgSoundProfile.setImageResource(R.drawable.ic_volume_high_black_24dp);
                        txtSoundProfile.setText(R.string.profile_sound_and_vibration);
                    break;
                    case 2:
                        imgSoundProfile.setImageResource(R.drawable.ic_volume_high_black_24dp);
                        txtSoundProfile.setText(R.string.profile_only_sound);
                    break;
                    case 3:
                        imgSoundProfile.setImageResource(R.drawable.ic_watch_vibrate_black_24dp);
                        txtSoundProfile.setText(R.string.profile_only_vibration);
                    break;
                    case 4:
                        imgSoundProfile.setImageResource(R.drawable.ic_volume_off_black_24dp);
                        txtSoundProfile.setText(R.string.profile_silent);
                    break;
                }
            }

            // The sleep turn count is appended only when it is positive; zero keeps the layout
            // text.
            if(txtTurnoverInSleep != null && friend_.sleepturns24 > 0)
            {
                txtTurnoverInSleep.setText(context_.getString(R.string.turnover_in_sleep) + " (" + friend_.sleepturns24 + " " + context_.getString(R.string.text_times) + ")");
            }

            // A paired value of 1 reads as paired; any other non-null value reads as not paired,
            // and null leaves the label untouched.
            if(txtMakeFriend != null && friend_.paired != null) {
                txtMakeFriend.setText(context_.getString(R.string.make_friend) + " : " + ( friend_.paired.intValue()==1 ? context_.getString(R.string.text_paired) : context_.getString(R.string.text_not_paired)));
            }

            // Steps are shown when the pedometer is enabled, or when its mode is unknown but
            // either step count is positive. A requested mode shows a waiting message. Otherwise
            // the label reads off or not moving, with the 24 h steps appended when positive. For
            // example, an unknown mode with 0 steps in 24 h but 500 overall still takes the first
            // branch and shows 0 steps.
            if(txtPedometer != null) {
                if(friend_.pedometerMode == MyFriend.PedometerMode.PedoEnabled
                        || (friend_.pedometerMode == MyFriend.PedometerMode.PedoUnknown && (friend_.getSteps24() > 0 || friend_.getStepsAll() > 0))) {
                    txtPedometer.setText(context_.getString(R.string.text_pedometer) + ": " + friend_.getSteps24() + " " + context_.getString(R.string.text_steps) + " (" + context_.getString(R.string.text_about) + " " + friend_.getSteps24AsMeters() + "m)");
                } else if(friend_.pedometerMode == MyFriend.PedometerMode.PedoRequested){
                    txtPedometer.setText(context_.getString(R.string.pedometer_requested_message));
                } else {
                    String message = context_.getString(R.string.text_pedometer) + ": " + context_.getString(R.string.text_off) + " " + context_.getString(R.string.or_not_moving);
                    if( friend_.getSteps24() > 0) {
                        message+= "(" + friend_.getSteps24() + " " + context_.getString(R.string.text_steps) + " (" + context_.getString(R.string.text_about) + " " + friend_.getSteps24AsMeters() + "m)" ;
                    }
                    txtPedometer.setText(message);
                }
            }

            // A marquee only runs on a selected or focused TextView, so setSelected(true) is what
            // starts the single-line scrolling, repeated at most three times.
            if(txtOperatingMode != null) {
                txtOperatingMode.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                txtOperatingMode.setSingleLine(true);
                txtOperatingMode.setMarqueeRepeatLimit(3);
                txtOperatingMode.setSelected(true);
            }

            if(txtPedometer != null) {
                txtPedometer.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                txtPedometer.setSingleLine(true);
                txtPedometer.setMarqueeRepeatLimit(3);
                txtPedometer.setSelected(true);
            }

            if(txtTurnoverInSleep != null) {
                txtTurnoverInSleep.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                txtTurnoverInSleep.setSingleLine(true);
                txtTurnoverInSleep.setMarqueeRepeatLimit(3);
                txtTurnoverInSleep.setSelected(true);
            }

            if(txtMakeFriend != null) {
                txtMakeFriend.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                txtMakeFriend.setSingleLine(true);
                txtMakeFriend.setMarqueeRepeatLimit(3);
                txtMakeFriend.setSelected(true);
            }

        }

        // One listener serves every row and dispatches on the view id. The location history row
        // passes its icon and spinner so executeDialogAction can show progress. Draw distance,
        // navigate to, zoom in and draw accuracy also call finish() after their action; the other
        // rows do not call it here.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    case R.id.action_marker_contextmenu_find_device:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionFind, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_edit_device:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionEdit, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_operating_mode:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionOperModeChange, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_call_device:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionCall, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_audio_messages:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionAudioMessages, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_location_history:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionLocationHistory, imageLocationHistory, progressBarLocationHistory);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_image_messages:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionImageMessages, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_pedometer:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionPedometer, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_paired_device:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionMakeFriend, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_show_gps:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionShowGPS, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_share_gps:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionShareGPS, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_draw_distance_lie:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionDrawDistanceLine, null, null);
                        closeDialog();
                        finish();
                    break;
                    case R.id.action_marker_contextmenu_navigate_to:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionNavigateTo, null, null);
                        closeDialog();
                        finish();
                    break;
                    case R.id.action_marker_contextmenu_create_place:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionCreatePlace, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_create_alert:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionCreateAlert, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_zoom_in:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionZoomIn, null, null);
                        closeDialog();
                        finish();
                    break;
                    case R.id.action_marker_contextmenu_love:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionLove, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_whitelist:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionWhitelist, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_remotemonitor:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionRemoteMonitor, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_donotdisturb:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionDoNotDisturb, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_smsalerts:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionSMSAlerts, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_draw_accuracy:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionDrawAccuracy, null, null);
                        closeDialog();
                        finish();
                    break;
                    case R.id.action_marker_contextmenu_sleeptime:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionSleepTime, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_buzzer:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionBuzzer, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_power_off:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionPowerOff, null, null);
                        closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_remove:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionRemove, null, null);
                    closeDialog();
                    break;
                    case R.id.action_marker_contextmenu_notifications:
                        interf_.executeDialogAction(friend_, DeviceContextMenuDialog.DialogAction.DialogActionNotifications, null, null);
                    closeDialog();
                    break;
                    case R.id.action_sound_profile:
                        interf_.executeDialogAction(friend_, DialogAction.DialogActionSoundProfile, null, null);
                        closeDialog();
                    break;
                    default: break;
                }
            }
        };

        // Rows missing from the current layout are skipped. A later render replaces these
        // listeners with new ones that behave the same way.
        if(layoutFindDevice!=null) layoutFindDevice.setOnClickListener(listener);
        if(layoutOperatingMode!=null) layoutOperatingMode.setOnClickListener(listener);
        if(layoutEditDevice!=null) layoutEditDevice.setOnClickListener(listener);
        if(layoutCallDevice!=null) layoutCallDevice.setOnClickListener(listener);
        if(layoutAudioMessages!=null) layoutAudioMessages.setOnClickListener(listener);
        if(layoutLocationHistory!=null) layoutLocationHistory.setOnClickListener(listener);
        if(layoutImageMessages!=null) layoutImageMessages.setOnClickListener(listener);
        if(layoutPedometer!=null) layoutPedometer.setOnClickListener(listener);
        if(layoutLove!=null) layoutLove.setOnClickListener(listener);
        if(layoutBuzzer!=null) layoutBuzzer.setOnClickListener(listener);
        if(layoutWhitelist!=null) layoutWhitelist.setOnClickListener(listener);
        if(layoutRemoteMonitor!=null) layoutRemoteMonitor.setOnClickListener(listener);
        if(layoutDoNotDisturb!=null) layoutDoNotDisturb.setOnClickListener(listener);
        if(layoutSMSAlerts!=null) layoutSMSAlerts.setOnClickListener(listener);
        if(layoutPairedDevice!=null) layoutPairedDevice.setOnClickListener(listener);
        if(layoutPowerOff!=null) layoutPowerOff.setOnClickListener(listener);
        if(layoutSoundProfile!=null) layoutSoundProfile.setOnClickListener(listener);

        if(layoutRemove!=null) layoutRemove.setOnClickListener(listener);
        if(layoutNotifications!=null) layoutNotifications.setOnClickListener(listener);

        if(layoutShareGPS!=null) layoutShareGPS.setOnClickListener(listener);
        if(layoutDrawDistanceLine!=null) layoutDrawDistanceLine.setOnClickListener(listener);
        if(layoutNavigateTo!=null) layoutNavigateTo.setOnClickListener(listener);
        if(layoutCreatePlace!=null) layoutCreatePlace.setOnClickListener(listener);
        if(layoutCreateAlert!=null) layoutCreateAlert.setOnClickListener(listener);
        if(layoutZoomIn!=null) layoutZoomIn.setOnClickListener(listener);
        if(layoutDrawAccuracy!=null) layoutDrawAccuracy.setOnClickListener(listener);
        if(layoutSleepTime!=null) layoutSleepTime.setOnClickListener(listener);

        // Runs at the end of every full render, so the long-press help follows the same rows and
        // is refreshed together with the click listeners.
        setupLongClicks();
    }

    /**
     * Shows the area of the friend's gsmlocations polygon only when the inaccuracy warning is
     * visible and there are more than two points, since an area needs at least three vertices.
     * SphericalUtil.computeArea returns square meters. The value is divided by 1000 and shown with
     * no decimals, so 123,456 m² displays as 123. Layouts without the warning hide the area row if
     * they have one.
     */
    private void fillSquaremetersLayout() {
        if(txtPositionIsNotAccurate!=null) {
            if (txtPositionIsNotAccurate.getVisibility() == View.VISIBLE && friend_.gsmlocations != null && friend_.gsmlocations.size() > 2) {
                layoutAccuracyDetails.setVisibility(View.VISIBLE);
                double area = SphericalUtil.computeArea(friend_.gsmlocations);
                txtSquareMeters.setText(decimalAccuracyAreaFormatter.format(area / 1000.d));
            } else {
                layoutAccuracyDetails.setVisibility(View.GONE);
            }
        } else {
            if(layoutAccuracyDetails!=null)
            {
                layoutAccuracyDetails.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches one long-click listener that shows a long toast of help text for the pressed row.
     * The sleep-time row and any unmatched id leave txt null, so no toast appears for them.
     */
    private void setupLongClicks() {
        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String txt = null;
                switch (view.getId()){
                    case R.id.action_marker_power_off:
                        txt = "Power off device.";
                        break;
                    case R.id.action_marker_contextmenu_draw_distance_lie:
                        txt = "Click to enable/disable distance drawing.";
                        break;
                    case R.id.action_marker_contextmenu_pedometer:
                        txt = "Click to enable/disable pedometer.";
                        break;
                    case R.id.action_marker_contextmenu_find_device:
                        txt = "Use this option when you can't find your device indoors or wan't to let child know coming back home without making a voice call.";
                        break;
                    case R.id.action_marker_contextmenu_edit_device:
                        txt = "Edit general device settings";
                        break;
                    case R.id.action_marker_contextmenu_call_device:
                        txt = "Make a voice call with device";
                        break;
                    case R.id.action_marker_contextmenu_audio_messages:
                        txt = "View audio messages sent by device.";
                        break;
                    case R.id.action_marker_contextmenu_location_history:
                        txt = "Historical track. You can track device location up to 3 days back. You can export history or send it to your Endomondo account.";
                        break;
                    case R.id.action_marker_contextmenu_image_messages:
                        txt = "View pictures sent by device (if device contains camera)";
                        break;
                    case R.id.action_marker_contextmenu_operating_mode:
                        txt = "To save watch battery we recommend to select this option wisely. Often device shares it's location, shorter battery working time will be. Fast 20s tracking mode is an exception, because it's temporary state (automatically disabled after about 3 minutes).";
                        break;
                    case R.id.action_marker_contextmenu_love:
                        txt = "Click to send some greetings/love hearts to your kid. Number of greetings/love hearts you send is visible on the watch's screen.";
                        break;
                    case R.id.action_marker_contextmenu_whitelist:
                        txt = "List of GSM number allowed to make a voice calls with device.";
                        break;
                    case R.id.action_marker_contextmenu_remotemonitor:
                        txt = "Remote monitoring. One way listening to the sound at any time about the kid's environment. When the phone send listening instructions, watch acts nothing but call back automatically.";
                        break;
                    case R.id.action_marker_contextmenu_donotdisturb:
                        txt = "Class mode. Use this option to block device's touch screen. Even if not allowed to use in class, not bother study The watch would not influence your child studying in class since the watch is neither called nor made noisy when it is turned into class mode.";
                        break;
                    case R.id.action_marker_contextmenu_smsalerts:
                        txt = "Device has can notify every SOS number by one of three possible events. Use this option to enable/disable events.";
                        break;
                    case R.id.action_marker_contextmenu_show_gps:
                        txt = "Show GPS details of this location";
                        break;
                    case R.id.action_marker_contextmenu_share_gps:
                        txt = "Share GPS details of this location";
                        break;
                    case R.id.action_marker_contextmenu_navigate_to:
                        txt = "Open navigation to this location";
                        break;
                    case R.id.action_marker_contextmenu_create_place:
                        txt = "Define places on the map which can be used by Geofence alerts later on";
                        break;
                    case R.id.action_marker_contextmenu_create_alert:
                        txt = "Geofence alerts and notifications. You can set notification when device enters or leaves defined place. You don't need to create new place definition every time when you create new alert. We recommend to create places first, then assign alerts to already defined places.";
                        break;
                    case R.id.action_marker_contextmenu_zoom_in:
                        txt = "Zoom to map to see actual position";
                        break;
                    case R.id.action_marker_contextmenu_draw_accuracy:
                        txt = "Click to enable/disable accuracy drawing. GPS/LBS positioning is not perfect, and it's calculation has disparity - called accuracy, presented as a circle. Real device position is inside this circle, but not necessarily in the center.";
                        break;
                    case R.id.action_marker_contextmenu_sleeptime:
                        break;
                    case R.id.action_marker_contextmenu_buzzer:
                        txt = "Alarm clock reminder. Alarms can be set in different time periods to let you keep time not delaying, as well as develop your baby a strong sense of time.";
                        break;
                    case R.id.action_marker_contextmenu_remove:
                        txt = "Remove from the map.";
                        break;
                    case R.id.action_marker_contextmenu_notifications:
                        txt = "Show notifications list.";
                    break;
                    case R.id.action_marker_paired_device:
                        txt = "Show 'Make friend' options.";
                        break;
                    case R.id.action_sound_profile:
                        txt = "Change sound profile.";
                    break;
                }
                if(txt!=null) {
                    Toast.makeText(context_, txt, Toast.LENGTH_LONG).show();
                }
                // Returning false leaves the long press unconsumed, so Android can still deliver
                // the row's click when the press is released.
                return false;
            }
        };

        if(layoutFindDevice!=null) layoutFindDevice.setOnLongClickListener(listener);
        if(layoutOperatingMode!=null) layoutOperatingMode.setOnLongClickListener(listener);
        if(layoutEditDevice!=null) layoutEditDevice.setOnLongClickListener(listener);
        if(layoutCallDevice!=null) layoutCallDevice.setOnLongClickListener(listener);
        if(layoutAudioMessages!=null) layoutAudioMessages.setOnLongClickListener(listener);
        if(layoutLocationHistory!=null) layoutLocationHistory.setOnLongClickListener(listener);
        if(layoutImageMessages!=null) layoutImageMessages.setOnLongClickListener(listener);
        if(layoutPedometer!=null) layoutPedometer.setOnLongClickListener(listener);
        if(layoutLove!=null) layoutLove.setOnLongClickListener(listener);
        if(layoutBuzzer!=null) layoutBuzzer.setOnLongClickListener(listener);
        if(layoutWhitelist!=null) layoutWhitelist.setOnLongClickListener(listener);
        if(layoutRemoteMonitor!=null) layoutRemoteMonitor.setOnLongClickListener(listener);
        if(layoutDoNotDisturb!=null) layoutDoNotDisturb.setOnLongClickListener(listener);
        if(layoutSMSAlerts!=null) layoutSMSAlerts.setOnLongClickListener(listener);

        if(layoutShareGPS!=null) layoutShareGPS.setOnLongClickListener(listener);
        if(layoutDrawDistanceLine!=null) layoutDrawDistanceLine.setOnLongClickListener(listener);
        if(layoutNavigateTo!=null) layoutNavigateTo.setOnLongClickListener(listener);
        if(layoutCreatePlace!=null) layoutCreatePlace.setOnLongClickListener(listener);
        if(layoutCreateAlert!=null) layoutCreateAlert.setOnLongClickListener(listener);
        if(layoutZoomIn!=null) layoutZoomIn.setOnLongClickListener(listener);
        if(layoutDrawAccuracy!=null) layoutDrawAccuracy.setOnLongClickListener(listener);
        if(layoutSleepTime!=null) layoutSleepTime.setOnLongClickListener(listener);
    }


    /**
     * Handles the results of the place and alert editors. In each case the edited object is
     * rebuilt from the result extras, passed to the processor with the request and result codes,
     * and the map places are redrawn. A null data intent does nothing. The alert path also uploads
     * the alert and shows a saved toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MyPlacesListActivity.REQUEST_PLACE_EDIT) {  // place create/update
            if(data != null) {
                MyPlace place = MyPlace.fromIntent("", data.getExtras());
                dialogActionProcessor.onActivityResult(requestCode, resultCode, place);
                dialogActionProcessor.executeGMapAction(DialogActionProcessor.GMapAction.REDRAW_PLACES);
            }
        } else if(requestCode == MyAlertsListActivity.REQUEST_ALERT_EDIT) {  // alert create/update
            if(data != null) {
                MyAlert alert = MyAlert.fromIntent(data.getExtras());
                dialogActionProcessor.onActivityResult(requestCode, resultCode, alert);
                dialogActionProcessor.executeGMapAction(DialogActionProcessor.GMapAction.REDRAW_PLACES);

                // The upload carries this installation's unique device id plus the last sign-in
                // display name and email, each read from the last_signin_values preferences.
                String duid = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);

                SharedPreferences sp = getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
                String displayName = sp.getString("displayName", "");
                String displayEmail = sp.getString("displayEmail", "");
                sp.getString("urlProfileImg", "");

                // AlertSendToServerTask runs asynchronously, so the saved toast appears as soon as
                // the task starts, before any server reply is known.
                AlertSendToServerTask ast = new AlertSendToServerTask(this, null, duid, displayName, displayEmail, alert);
                ast.execute();
                Toast.makeText(this, R.string.geofence_alert_successfully_saved_message, Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Re-renders the whole dialog on each context-menu-fill-btn-names-event broadcast, on the main
     * thread where local broadcasts are delivered.
     */
    private BroadcastReceiver mFillButtonNamesMessageReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            fillButtonNames();
        }
    };



    private void closeDialog() {
    }

    /**
     * Downloads the campaign description over HTTPS in the background and shows it as HTML. The
     * URL comes from the constructor; any parameters passed to execute are ignored.
     */
    class LoadCampaignDescriptionRequestAsync extends AsyncTask<String, Void, String> {

        private final TextView txtHtmlDescription;
        private final String urlStr;

        public LoadCampaignDescriptionRequestAsync(TextView txtHtmlDescription, String urlStr)
        {
            this.urlStr = urlStr;
            this.txtHtmlDescription = txtHtmlDescription;
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread; the text read from the connection's input stream becomes
            // the argument of onPostExecute.
            HttpConnectionResult hsh = HttpHelper.openHttpsConnection(urlStr);
            return HttpHelper.readFromHttpStandardOutput(hsh.is);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the parsed, styled text can be written
            // straight into the view.
            Spanned sp = Html.fromHtml(result);
            txtHtmlDescription.setText(sp);
        }
    }
}
