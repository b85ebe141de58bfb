package pl.tormedor.myfrap2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.activity.AboutWindow;
import pl.tormedor.myfrap2.activity.CampaignListActivity;
import pl.tormedor.myfrap2.activity.DeviceContextMenuDialog;
import pl.tormedor.myfrap2.activity.GoPremiumWindow;
import pl.tormedor.myfrap2.activity.HowToStartActivity;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceAddDialog;
import pl.tormedor.myfrap2.activity.MyAlertsListActivity;
import pl.tormedor.myfrap2.activity.MyFriendsListActivity;
import pl.tormedor.myfrap2.activity.MyPlacesListActivity;
import pl.tormedor.myfrap2.activity.MyPreferencesActivity;
import pl.tormedor.myfrap2.activity.PrivacyPolicyActivity;
import pl.tormedor.myfrap2.activity.RideWithMeNotificationWindow;
import pl.tormedor.myfrap2.activity.WhoSeeMe;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.AlertSendToServerTaskReceiverInterface;
import pl.tormedor.myfrap2.common.DialogActionProcessor;
import pl.tormedor.myfrap2.common.EmailHelper;
import pl.tormedor.myfrap2.common.GFG;
import pl.tormedor.myfrap2.common.GeoHelper;
import pl.tormedor.myfrap2.common.IconContextMenu;
import pl.tormedor.myfrap2.common.LocalContactsReaderTask;
import pl.tormedor.myfrap2.common.LocationHelper;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyAlert;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFrapMessageBox;
import pl.tormedor.myfrap2.common.MyFrapServerError;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.MyFriendsContextMenu;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.common.MyPlace;
import pl.tormedor.myfrap2.common.MyPlacesCache;
import pl.tormedor.myfrap2.common.OwnerInfo;
import pl.tormedor.myfrap2.common.PersonToImport;
import pl.tormedor.myfrap2.common.PremiumPurchaseTypes;
import pl.tormedor.myfrap2.common.SignOutContextMenu;
import pl.tormedor.myfrap2.common.VersionInformation;
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;
import pl.tormedor.myfrap2.fragment.HomeFragment;
import pl.tormedor.myfrap2.fragment.MoviesFragment;
import pl.tormedor.myfrap2.fragment.NotificationsFragment;
import pl.tormedor.myfrap2.fragment.PhotosFragment;
import pl.tormedor.myfrap2.fragment.SettingsFragment;
import pl.tormedor.myfrap2.helpers.SettingsHelper;
import pl.tormedor.myfrap2.http.AlertSendToServerTask;
import pl.tormedor.myfrap2.http.GooglePlusMyProfileTask;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;
import pl.tormedor.myfrap2.http.SendErrorToServerTask;
import pl.tormedor.myfrap2.other.CircleTransform;

/**
 * Besides being an activity, the class serves as the map-ready callback, the Google API client
 * connection listener, the fused location listener, the receiver of alert-upload and watch-device
 * results, and the image loader that PersonRenderer calls for marker photos.
 */
public class MapsActivity extends AppCompatActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        AlertSendToServerTaskReceiverInterface, WatchDeviceManager.WatchDeviceResponseListener, PersonRenderer.PersonRendererImageLoaderInterface {
    /**
     * Set to this activity in onCreate; dialogs and toasts that are built inside listeners use it
     * as their context.
     */
    Context mContext;
    /**
     * Created by startRefreshTimer in onResume and cancelled by stopRefreshTimer in onPause, so
     * markers are reloaded in the background only while the screen is in the foreground.
     */
    Timer timerMyFriendsRefresher;
    private GeoDataClient mGeoDataClient;
    /**
     * Fixed bounds passed to every autocomplete prediction query in getAutocomplete, together with
     * an address-type filter.
     */
    private static final LatLngBounds BOUNDS_GREATER_SYDNEY = new LatLngBounds(
            new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));

    /**
     * Set by checkGooglePlayPurchases and its helper, and read by invalidateGoPremium to choose
     * the title of the premium menu item.
     */
    private boolean mUserIsPremium = false;
    /**
     * Days left on a premium purchase that does not renew. The value -1 (or any value up to 0)
     * makes invalidateGoPremium show the plain premium title with no day count.
     */
    private long mUserPremiumSubscriptionExpiresInDays = -1;
    /**
     * Epoch milliseconds until which changeMap aims at whenLoadedMoveToLocation instead of the
     * user's own fix. The zoom handlers set it to the current time plus 5000.
     */
    private long whenLoadedMoveToLocationExpire = 0;
    private FirebaseAuth mAuth;
    private Handler mHandler;
    /**
     * Fragment tag for the selected drawer item. loadHomeFragment skips the fragment swap when a
     * fragment with this tag is already attached.
     */
    public static String CURRENT_TAG = "home";
    private TextView txtName, txtEmail;
    private ImageView imgProfile;
    Toolbar mToolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private ImageView imgNavHeaderBg;
    /**
     * Spinner next to the friends counter. showProgressBarWorking shows and hides it while
     * contacts are being matched.
     */
    private ProgressBar progressBarWorking;
    /**
     * Drives the dot animation in the counter text while the spinner is shown. It is cancelled and
     * set to null when the spinner is hidden.
     */
    private Timer progressBarWorkingTimer;
    private MaterialSearchView searchView;
    /**
     * Campaigns returned by AvailableCampaignsTask. A null or empty list hides the campaigns item
     * in the drawer.
     */
    private List<MyFriend> availableCampaigns = new ArrayList<MyFriend>();

    private static String TAG = "MAP LOCATION";
    /**
     * Request codes for the permission dialogs. onRequestPermissionsResult handles INTERNET,
     * LOCATION, INITIAL and SMS_PERMS2, and onActivityResult ignores results that carry
     * SMS_PERMS0.
     */
    private static final int LOCATION_REQUEST = 1339;
    private static final int SMS_PERMS0_REQUEST = 1341;
    private static final int SMS_PERMS2_REQUEST = 1342;
    private static final int INTERNET_REQUEST = 1338;
    private static final int INITIAL_REQUEST = 1337;
    private static final int SMS_REQUEST = 1340;
    /**
     * Requested together in onCreate on API 23 and above when fine location, internet or contacts
     * access is missing.
     */
    private static final String[] INITIAL_PERMS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.INTERNET
    };

    /**
     * Center of the camera after each move. onCameraChange uses it to start a reverse-geocode
     * request for the spot under the center.
     */
    private LatLng mCenterLatLong;
    /**
     * Null until onCreateOptionsMenu runs. The operating-mode switches triggered by device
     * commands use item 0 of this menu, so they do nothing until the menu exists.
     */
    private Menu mOptionsMenu;
    /**
     * Must receive every onActivityResult call so that Facebook login and the app-invite dialog
     * can deliver their results to the callbacks registered on it.
     */
    CallbackManager callbackManager = CallbackManager.Factory.create();
    private GoogleApiClient mGoogleApiClient;

    DialogActionProcessor dialogActionProcessor;
    /**
     * Position of the selected item in the drawer menu. selectNavMenu checks that position and
     * getHomeFragment maps it to a fragment class.
     */
    public static int navItemIndex;
    private static final String TAG_HOME = "home";
    private static final String TAG_MOVIES = "movies";
    private static final String TAG_PHOTOS = "photos";
    /**
     * Starts as true, and this class only ever assigns true to it (in checkHiddenOptions and in
     * the search-field trigger), so updateHiddenOptionsVisibility shows the device, photo and
     * audio items.
     */
    private static boolean SHOW_DEVICES_OPTIONS = true;

    /**
     * Server auth code from the last successful Google sign-in. It is passed to
     * LocalContactsReaderTask when contacts are matched.
     */
    private String lastUserIdToken = "";
    private boolean shouldLoadHomeFragOnBackPress = true;
    /**
     * First number of the "(visible/total)" counter. filterMyFriendsMarkers recomputes it, the
     * position receiver adds one for each new unfiltered friend, and clearTheMapStructures sets it
     * back to zero.
     */
    private int visibleFriendsMarkersCount = 0;

    /**
     * Set to true when the spinner is hidden, so dot-animation runnables that were already posted
     * to the UI thread stop rewriting the counter text.
     */
    private boolean interruptProgressTask = false;
    private static final int REQUEST_CODE_AUTOCOMPLETE = 1;

    /**
     * Makes sure the "how to start" prompt after a failed silent sign-in appears at most once for
     * each activity instance.
     */
    private boolean askedForSignInOnce = false;

    /**
     * Background timer that runs the 1,200 ms delayed zoom requested through
     * "zoom-to-location-event". It is created once in onCreate.
     */
    private Timer zoomTimer;

    /**
     * Pending camera target from a zoom request. changeMap uses it while
     * whenLoadedMoveToLocationExpire has not passed, and intializeGMap clears it.
     */
    private LatLng whenLoadedMoveToLocation;

    /**
     * Full wake lock that keeps the screen on while the lock toggle in the toolbar is active.
     */
    private PowerManager.WakeLock wake_lock;
    /**
     * State of the screen-lock toggle. onResume acquires the wake lock again when this is true,
     * because onStop releases it.
     */
    private boolean keepScreenAlive = false;

    /**
     * Operating mode 0, 1 or 2. The toolbar button cycles through them, and
     * enableFastTrackignForCRCommand forces mode 2.
     */
    private int currentOperatingMode = 0;
    /**
     * Milliseconds without any position update before the reloader fetches friends again. It
     * starts at 1000*60*3 = 180,000 ms, which is the mode 0 value.
     */
    private long OPERATING_MODE_MARKERS_RELOADER_DELAY = 1000 * 60 * 3;
    /**
     * Mode that was active before fast tracking forced mode 2. The value -1 means no mode is
     * saved. checkPreviousOperatingMode restores the saved mode once no friend is in an active CR
     * state.
     */
    private int previousOperatingMode = -1;

    /**
     * Null until intializeGMap runs after the map is ready. Many methods return early while it is
     * null, so friend data that arrives before then is not stored.
     */
    private ClusterManager<MyFriend> mClusterManager;
    /**
     * Renderer attached to mClusterManager. It builds the marker bitmaps and calls loadMarkerIcon
     * back for photos.
     */
    private PersonRenderer mClusterPersonRenderer;
    private GoogleMap mMap;
    private ProgressDialog mProgressDialog;
    /**
     * Receives the reverse-geocoded address from FetchAddressIntentService on the main-thread
     * handler it was created with.
     */
    private AddressResultReceiver mResultReceiver;

    /**
     * Set before a Facebook login that starts from the invite menu, so that the login success
     * callback goes on to open the invite dialog.
     */
    private boolean inviteByFacebookWhenLogged = false;
    /**
     * Switches between one more login attempt and an error message each time inviteByFacebook
     * finds that the invite dialog cannot be shown.
     */
    private boolean triedToSignInFacebookAgain = false;
    private Timer timerSMSdelete;
    /**
     * Local per-email store of display names, profile URLs and the flags that say whether a friend
     * is on the map.
     */
    private MyFriendsCache myFriendsCache;

    /**
     * A non-null value means contact matching is running. processGoogleContactList refuses to
     * start a second run, the matched-friends receiver clears it, and onStop cancels it.
     */
    AsyncTask<String, Void, List<PersonToImport>> mLocalContactsReaderTask;
    public AsyncTask<String, Void, List<PersonToImport>> mGooglePlusContactsTask;

    /**
     * Handles "matched-new-friends-event" with the outcome of matching contacts, a device or a
     * campaign. It reports the result in a dialog and, on success, reloads friends from the
     * server.
     */
    private BroadcastReceiver mMatchedNewFriendsMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays 0 when the intent lacks the "friendsmatched" or "success" extras; the
            // last-check record is then written with a count of 0.
            Integer blockedyou = 0;
            // The spinner is hidden before any branch runs, so it stops whatever the outcome is.
            showProgressBarWorking(false);
            if (intent.hasExtra("friendsmatched") && intent.hasExtra("success")) {
                Integer friendsmatched = intent.getIntExtra("friendsmatched", 0);
                if (intent.hasExtra("blockedyou")) {
                    blockedyou = intent.getIntExtra("blockedyou", 0);
                }
                Boolean success = intent.getBooleanExtra("success", false);
                Boolean deviceMatchAttempt = intent.getBooleanExtra("deviceMatchAttempt", false);
                Boolean campaignMatchAttempt = intent.getBooleanExtra("campaignMatchAttempt", false);
                // On success the check time and match count are stored first, so isFirstLaunch and
                // shoudlSyncContactsAgain see this run. Friends are then fetched again so that
                // newly matched people appear on the map.
                if (success) {
                    setLastCheck(friendsmatched);
                    continueInitializationInternet();
                    // Showing a dialog on an activity that is finishing can fail with a bad window
                    // token, so every result dialog is skipped in that case.
                    if (isFinishing() == false) {
                        try {
                            // For a campaign subscription, a match count above zero counts as
                            // success, and the campaign found by findLastCampaign makes the dialog
                            // offer to zoom to its position.
                            if (campaignMatchAttempt) {
                                if (friendsmatched > 0) {
                                    final MyFriend campaign = MapsActivityHelper.findLastCampaign();
                                    if (campaign == null) {
                                        AlertDialogHelper.showInformationMessage(MapsActivity.this, getString(R.string.campaign_subscribe), getString(R.string.campaign_subscribe_success));
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                                        builder.setTitle(R.string.campaign_subscribe);
                                        builder.setMessage(getString(R.string.campaign_subscribe_success));
                                        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setPositiveButton(R.string.zoom_in, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialogActionProcessor.executeGMapAction(DialogActionProcessor.GMapAction.ZOOM_TO, campaign.getPosition());
                                                dialog.dismiss();
                                            }
                                        });

                                        builder.show();
                                    }
                                } else {
                                    AlertDialogHelper.showInformationMessage(MapsActivity.this, getString(R.string.campaign_subscribe), getString(R.string.campaign_subscribe_fail));
                                }
                            } else {
                                // A device registration uses a single yes/no message that depends
                                // on whether at least one entry was matched.
                                if (deviceMatchAttempt) {
                                    AlertDialogHelper.showInformationMessage(MapsActivity.this,
                                            getString(R.string.device_adding_result),
                                            friendsmatched > 0 ? getString(R.string.device_adding_result_msg_success) : getString(R.string.device_adding_result_msg_fail)
                                    );
                                } else {
                                    // Example: 3 matched and 1 blocked gives "3 <but1> 1 <but2> ".
                                    // With 0 matched, two newlines and the "no friends found"
                                    // explanation are added after that.
                                    String message = "";
                                    if (blockedyou > 0) {
                                        message = friendsmatched + " " + getString(R.string.n_friends_already_use_but1) + " " + blockedyou + " " + getString(R.string.n_friends_already_use_but2) + " " + (friendsmatched == 0 ? ("\n\n" + getString(R.string.no_friends_found_expl)) : "");
                                    } else {
                                        message = friendsmatched + " " + getString(R.string.n_friends_already_use_invite_more) + (friendsmatched == 0 ? ("\n\n" + getString(R.string.no_friends_found_expl)) : "");
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                                    builder.setTitle(R.string.finding_your_friends);
                                    // The dialog cannot be cancelled. Yes opens the invite menu
                                    // through inviteFriendsDialog, and No only closes the dialog.
                                    builder.setMessage(message).setCancelable(false)
                                            .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog,
                                                                    final int id) {
                                                    inviteFriendsDialog();
                                                }
                                            }).setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    final AlertDialog alert = builder.create();

                                    alert.show();
                                }
                            }

                        } catch (WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A failed match shows a generic technical-issue message, but only while the
                    // activity is not finishing.
                    if (isFinishing() == false) {
                        AlertDialogHelper.showInformationMessage(MapsActivity.this, getString(R.string.finding_your_friends), getString(R.string.invite_friends_technical_issue));
                    }
                }
            } else {
                // The branch for missing extras still records a check, so the periodic contact
                // sync waits its ten hours again.
                setLastCheck(blockedyou);
            }
            // Clearing both task references allows processGoogleContactList to start the next
            // matching run.
            updateTotalFriendsCount();
            mLocalContactsReaderTask = null;
            mGooglePlusContactsTask = null;
        }
    };
    EditText mSearchFriendName;
    private TextView txtTotalNumber;
    private long lastMyFriendsPositionUpdateReceived = 0;
    /**
     * Handles every "friend-new-pos-event", whether it comes from the server fetch or from the
     * user's own fix. The update is merged into the shared marker map and cluster, drawn or kept
     * hidden depending on the remove-from-map flag, and written back to the cache.
     */
    private BroadcastReceiver mFriendPositionMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Whether to show the last GPS fix comes from the user preference, which defaults to
            // true, and fromIntent receives it for each update.
            MyFriend myPos = MyFriend.fromIntent(intent, getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("showLastGPS", true));
            // The reloader timer compares the current time with this value and skips its server
            // fetch while updates keep arriving.
            lastMyFriendsPositionUpdateReceived = System.currentTimeMillis();
            // Updates with an empty email skip the cache merge here and the cache write at the
            // end.
            if (myPos.user_email.isEmpty() == false) {
                // When cached details exist, the cached object takes in the new data and replaces
                // myPos. The cached instance then becomes the one stored in the marker map.
                MyFriend myPosDetails = myFriendsCache.getDisplayNameAndProfileUrl(myPos.user_email);
                if (myPosDetails != null) {
                    myPos.user_name = myPosDetails.user_name;
                    myPosDetails.updateByNewData(myPos, false, false);
                    myPos = myPosDetails;
                }
            }
            // Friends that the user removed from the map are still tracked, but they are not added
            // to the cluster.
            boolean filtered = myFriendsCache.getRemoveFromTheMapFlag(MapsActivity.this, myPos.user_email);
            // A key that is not yet in mAllFriendsMarkers means a new friend. A known key means
            // the existing object is updated in place.
            if (MapsActivityHelper.mAllFriendsMarkers.containsKey(myPos.uniqueStirngKey()) == false) {
                if (filtered == false) {
                    // Runs before the friend is added. refreshClusterItemIcon sets an icon only
                    // when the renderer already has a marker for the friend, so for a new friend
                    // this call may change nothing.
                    refreshClusterItemIcon(myPos, null);
                    addMyFriendToCluster(myPos);
                    // The cluster must be recomputed after addItem for the new marker to be drawn.
                    if (mClusterManager != null)
                        mClusterManager.cluster();
                    if (myPos.isDrawingAccuracy()) {
                        dialogActionProcessor.redrawAccuracy(myPos);
                    }
                    // Only unfiltered new arrivals raise the visible count, so the counter reads,
                    // for example, (4/5) when one of five friends is filtered out.
                    visibleFriendsMarkersCount++;
                } else {
                    // Filtered friends are still stored, so the total in the counter includes them
                    // and a later filter pass can add them back.
                    MapsActivityHelper.mAllFriendsMarkers.put(myPos.uniqueStirngKey(), myPos);
                }
            } else {
                MyFriend existingFriend = MapsActivityHelper.mAllFriendsMarkers.get(myPos.uniqueStirngKey());
                // The existing object takes in the new position and fields, so the same instance
                // stays in the cluster, in the index and in the map.
                existingFriend.updateByNewData(myPos, false, true);
                // An update can end an active CR state, and checkPreviousOperatingMode then
                // restores the operating mode that was saved before fast tracking.
                existingFriend.validateCrModeStillActive();
                checkPreviousOperatingMode(existingFriend);

                refreshClusterItemIcon(existingFriend, null);

                if (filtered == false) {
                    if (mClusterManager != null) {
                        // The cast works because intializeGMap installs PersonRenderer as the
                        // renderer.
                        DefaultClusterRenderer<MyFriend> renderer = ((DefaultClusterRenderer<MyFriend>) mClusterManager.getRenderer());
                        Marker marker = renderer.getMarker(existingFriend);
                        if (marker != null) {
                            // Moving the drawn marker right away gives immediate feedback.
                            // Removing and re-adding the item afterwards lets the clustering
                            // algorithm place it at the new position.
                            marker.setPosition(existingFriend.getPosition());

                            // A NullPointerException from removeItem is ignored, so the friend is
                            // added again in either case.
                            try {
                                mClusterManager.removeItem(existingFriend);
                            } catch (NullPointerException e) {
                                //ignore it...
                            }
                            addMyFriendToCluster(existingFriend);
                        } else {
                            try {
                                mClusterManager.removeItem(existingFriend);
                            } catch (NullPointerException e) {
                                //ignore it
                            }
                            addMyFriendToCluster(existingFriend);
                        }
                        // Clustering many bitmaps can run out of memory. Instead of crashing, the
                        // error is sent to the server with the device id and app version, and a
                        // message box is broadcast, which mShowMessageBoxMessageReceiver displays.
                        try {
                            mClusterManager.cluster();
                        }
                        catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                            String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(MapsActivity.this.getContentResolver(), MapsActivity.this);
                            new SendErrorToServerTask(uniqueDeviceUID, "na", new MyFrapServerError(e.getMessage(), "Android_" + VersionInformation.GetAppVersion(MapsActivity.this), "OutOfMemoryError")).execute();
                            MyFrapMessageBox messageBox = new MyFrapMessageBox(getString(R.string.text_error), getString(R.string.mobile_running_out_of_memory));
                            Intent intentMessage = new Intent("message-box-show-event");
                            messageBox.toIntent(intentMessage);
                            LocalBroadcastManager.getInstance(MapsActivity.this).sendBroadcast(intentMessage);
                        }
                    }
                    if (existingFriend.isDrawingAccuracy()) {
                        dialogActionProcessor.redrawAccuracy(existingFriend);
                    }
                } // filtered
            }
            // Updates that carry an email are written back to the cache and marked as on the map
            // and visible, so list screens that read the cache see the same state.
            if (myPos.user_email.isEmpty() == false) {
                myFriendsCache.updateCacheByEmail(MapsActivity.this, myPos);
                myFriendsCache.updateOnMapFlag(MapsActivity.this, myPos, true);
                myFriendsCache.setVisibleOnTheMap(MapsActivity.this, myPos.user_email, true);
            }

            updateTotalFriendsCount();

        }
    };
    private BroadcastReceiver mSignInGooglePlusMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            signInGooglePlus();
        }
    };
    /**
     * Carries out map actions requested by other screens through "gmap-action-event". The action
     * is read from the serializable "gmapaction" extra.
     */
    private BroadcastReceiver mGMapActionsMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogActionProcessor.GMapAction action = (DialogActionProcessor.GMapAction)intent.getSerializableExtra("gmapaction");
            if (action == DialogActionProcessor.GMapAction.REFRESH_MARKERS)
            {
                // REFRESH_MARKERS passes an empty constraint, so every friend that is not flagged
                // removedfrommap is counted as visible again.
                filterMyFriendsMarkers("");
                updateTotalFriendsCount();
            }
            else
            if (action == DialogActionProcessor.GMapAction.REMOVE_FROM_CLUSTER) {
                // The friend is removed from both the cluster and the shared map, so the total in
                // the counter drops as well.
                final String user_email = intent.getStringExtra("user_email");
                final MyFriend myFriend = MapsActivityHelper.findMyFriendByNumberOrEmail(user_email);
                if (myFriend != null) {
                    removeMyFriendFromCluster(myFriend);
                    MapsActivityHelper.mAllFriendsMarkers.remove(myFriend.uniqueStirngKey());
                }
                filterMyFriendsMarkers("");
            }
            else
            if (action == DialogActionProcessor.GMapAction.FAST_TRACKING_FOR_CR)
            {
                enableFastTrackignForCRCommand();
            }
            else
            if (action == DialogActionProcessor.GMapAction.ZOOM_TO)
            {
                double lat = intent.getDoubleExtra("lat", 0);
                double lon = intent.getDoubleExtra("lon", 0);
                // Missing coordinates default to 0. The five-second window makes a location fix
                // that arrives right after this call aim at the requested point instead of the
                // user's own position.
                whenLoadedMoveToLocation = new LatLng(lat, lon);
                whenLoadedMoveToLocationExpire = System.currentTimeMillis() + 5000;//5 seconds window
                CameraPosition mCameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(19f).tilt(70).build();
                if (mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
                }
            }
            else
            if (action == DialogActionProcessor.GMapAction.REDRAW_PLACES)
            {
                redrawMyPlacesOnTheMap();
            }
            else
            if (action == DialogActionProcessor.GMapAction.REDRAW_ACCURACY)
            {
                String user_email = intent.getStringExtra("user_email");
                redrawAccuracy(user_email);
            }
            else
            if (action == DialogActionProcessor.GMapAction.REMOVE_ACCURACY)
            {
                String user_email = intent.getStringExtra("user_email");
                removeAccuracy(user_email);
            }
            else
            if (action == DialogActionProcessor.GMapAction.REMOVE_DISTANCE_LINE)
            {
                final String user_email = intent.getStringExtra("user_email");
                final MyFriend myFriend = MapsActivityHelper.findMyFriendByNumberOrEmail(user_email);
                // An email that matches no known friend ends the handler without drawing anything.
                if (myFriend == null)
                    return;
                dialogActionProcessor.removeDistanceLine(myFriend);
            }
            else
            if (action == DialogActionProcessor.GMapAction.REDRAW_DISTANCE_LINE)
            {
                final String user_email = intent.getStringExtra("user_email");
                final MyFriend myFriend = MapsActivityHelper.findMyFriendByNumberOrEmail(user_email);
                if (myFriend == null)
                    return;
                // The same friend is passed as both end arguments when the distance line is
                // redrawn for it.
                dialogActionProcessor.redrawDistanceLineTo(MapsActivity.this, myFriend, myFriend, mMap);
            }
        }
    };
    private BroadcastReceiver mInviteSingleContactMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            inviteFriendsDialog();
        }
    };
    private BroadcastReceiver mClearTheMapMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            clearTheMapStructures();
        }
    };
    private BroadcastReceiver mInviteDeviceMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showDeviceInvitationDialog();
        }
    };
    private BroadcastReceiver mRegisterNewDeviceMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            addDeviceDialog();
        }
    };
    private BroadcastReceiver mSynchronizeContactsMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronizeFriends(true);
        }
    };
    /**
     * Shows a message box sent as "message-box-show-event". The dialog is built on the UI thread,
     * and if its window is rejected the message is shown as a long toast instead.
     */
    private BroadcastReceiver mShowMessageBoxMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The title and message are unpacked before posting, so the runnable does not hold on
            // to the intent.
            final MyFrapMessageBox message = MyFrapMessageBox.fromIntent(intent);
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        AlertDialogHelper.showInformationMessage(MapsActivity.this.getBaseContext(), message.title, message.message);
                    } catch (WindowManager.BadTokenException e) {
                        //ignore that exception
                        Toast.makeText(MapsActivity.this.getApplicationContext(), message.message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };
    private BroadcastReceiver mZoomToLocationMessageReceiver = new BroadcastReceiver() {

        public void zoomToLocation(final Double lat, final Double lon) {
            MapsActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Sets the same five-second window as ZOOM_TO, so a location fix that arrives
                    // right after the zoom does not pull the camera back.
                    whenLoadedMoveToLocation = new LatLng(lat, lon);
                    whenLoadedMoveToLocationExpire = System.currentTimeMillis() + 5000; //5 sec window
                    CameraPosition mCameraPosition = new CameraPosition.Builder().target(whenLoadedMoveToLocation).zoom(19f).tilt(70).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
                }
            });
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMap == null)
                return;
            // Missing extras default to 0, and the values are boxed so that the timer task can
            // capture them as final fields.
            final Double lat = intent.getDoubleExtra("lat", 0);
            final Double lon = intent.getDoubleExtra("lon", 0);

            // The zoom runs 1,200 ms later on the timer thread. zoomToLocation hops to the UI thread
            // because the map may only be touched there. The null check on mMap happens at receive
            // time; once set, mMap is never cleared.
            zoomTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    zoomToLocation(lat, lon);
                }
            }, 1200);

        }
    };

    /**
     * Starts as true. onStart and onResume set it to false and onStop sets it to true, and while
     * it is true marker photo loads are skipped and finished photo loads are dropped.
     */
    private boolean activityPausedOrStopped = true;

    /**
     * Returns false unconditionally, so on API 23 and above addDeviceDialog shows the temporary
     * SMS-disabled message instead of opening the device dialog.
     */
    private boolean canAccessSendSMS() {
        return false;
    }

    /**
     * Shows or hides the work indicator. When shown, the counter moves left by 30 dp (for example
     * 90 px at density 3) to make room for the spinner, and its text turns into a dot animation.
     */
    private void showProgressBarWorking(boolean isEnabled) {
        if (isEnabled) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtTotalNumber.getLayoutParams();
            params.rightMargin = (int) (30 * getResources().getDisplayMetrics().density);
            txtTotalNumber.setLayoutParams(params);
            progressBarWorking.setVisibility(View.VISIBLE);
            progressBarWorkingTimer = new Timer();
            // Ticks once per second with no initial delay. Each tick runs on the UI thread because
            // it changes a view.
            progressBarWorkingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    MapsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (interruptProgressTask) return;
                            String number = txtTotalNumber.getText().toString();
                            // The longer prefixes are tested first because "(." also matches "(.."
                            // and "(...". The cycle is therefore (.) → (..) → (...) → (.).
                            if (number.startsWith("(..."))
                                txtTotalNumber.setText("(.)");
                            else if (number.startsWith("(.."))
                                txtTotalNumber.setText("(...)");
                            else if (number.startsWith("(."))
                                txtTotalNumber.setText("(..)");
                            else
                                txtTotalNumber.setText("(.)");
                        }
                    });
                }
            }, 0, 1000);
        } else {
            // Setting the flag first stops ticks that are already queued. Once the counter text is
            // replaced by updateTotalFriendsCount it is no longer changed.
            interruptProgressTask = true;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtTotalNumber.getLayoutParams();
            // A null layout params object means the view was never laid out with params, and in
            // that case the margin reset is skipped.
            if (params != null) {
                params.rightMargin = 0;
                txtTotalNumber.setLayoutParams(params);
            }
            progressBarWorking.setVisibility(View.GONE);
            if (progressBarWorkingTimer != null)
                progressBarWorkingTimer.cancel();
            progressBarWorkingTimer = null;
        }

    }

    /**
     * Records in "gplus_imported_contacts" when matching last ran and how many friends it found.
     * commit writes the values synchronously, so the callers that read them right after see the
     * new data.
     */
    private void setLastCheck(Integer friendsmatched) {
        SharedPreferences pref = getSharedPreferences("gplus_imported_contacts", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong("lastcheck", System.currentTimeMillis());
        editor.putInt("friendsmatched", friendsmatched);
        editor.commit();
    }

    /**
     * Builds the list of addresses for the email invitation dialog from the cache. Entries whose
     * address ends with the devices or campaigns suffix are left out, so only personal addresses
     * are offered.
     */
    private void showEmailInvitationDialog() {
        List<String> allemails = myFriendsCache.getAllEmails(false);
        List<String> filtered = new ArrayList<String>();
        for (String email : allemails) {
            if (email.endsWith("@devices.tracker.example") || email.endsWith("@campaigns.tracker.example"))
                continue;
            filtered.add(email);
        }
        EmailHelper.showEmailInvitationDialog(this, filtered);
    }

    /**
     * Hides a friend's accuracy overlay. The drawing flag is cleared, and any circle or polygon is
     * removed both from the map and from the DialogActionProcessor maps, so the next redraw
     * creates a fresh overlay.
     */
    private void removeAccuracy(String user_email) {
        final MyFriend myFriend = MapsActivityHelper.findMyFriendByNumberOrEmail(user_email);
        if (myFriend == null)
            return;
        myFriend.setDrawingAccuracy(false);

        if (dialogActionProcessor.accuracyCircles.containsKey((myFriend.uniqueStirngKey())))
        {
            dialogActionProcessor.accuracyCircles.get((myFriend.uniqueStirngKey())).remove();
            dialogActionProcessor.accuracyCircles.remove((myFriend.uniqueStirngKey()));
        }
        if (dialogActionProcessor.accuracyPolygons.containsKey((myFriend.uniqueStirngKey())))
        {
            dialogActionProcessor.accuracyPolygons.get((myFriend.uniqueStirngKey())).remove();
            dialogActionProcessor.accuracyPolygons.remove((myFriend.uniqueStirngKey()));
        }
    }

    /**
     * Draws or updates one accuracy overlay for a friend. A convex-hull polygon is used when cell
     * locations are present and the provider is not "gps"; otherwise a circle is used with the
     * accuracy as its radius in metres. Existing overlays are changed in place, so each friend key
     * has at most one circle and one polygon.
     */
    private void redrawAccuracy(String user_email) {
        final MyFriend myFriend = MapsActivityHelper.findMyFriendByNumberOrEmail(user_email);
        if (myFriend == null)
            return;
        if (mMap == null) return; //we need to wait for gmap to be ready...
        // The processor is created on demand in case this runs before onCreate has built it.
        if (dialogActionProcessor == null) {
            dialogActionProcessor = new DialogActionProcessor(this, drawer);
        }
        // The flag is set before drawing, so later position updates in the receiver call
        // redrawAccuracy for this friend again.
        myFriend.setDrawingAccuracy(true);

        // Cell-based fixes have a set of tower positions, and the polygon shows the area those
        // positions cover.
        if (myFriend.gsmlocations != null && myFriend.getLocProvider().equals("gps") == false) //draw polygon
        {
            if (dialogActionProcessor.accuracyPolygons.containsKey((myFriend.uniqueStirngKey())))
            {
                Polygon polygon = dialogActionProcessor.accuracyPolygons.get((myFriend.uniqueStirngKey()));
                ArrayList<LatLng> hull = GFG.convexHull(myFriend.gsmlocations, myFriend.gsmlocations.size());
                // A null hull, which convexHull may return when the points cannot form a polygon,
                // removes the existing polygon instead of updating it.
                if (hull != null) {
                    polygon.setPoints(hull);
                }else{
                    dialogActionProcessor.accuracyPolygons.get((myFriend.uniqueStirngKey())).remove();
                    dialogActionProcessor.accuracyPolygons.remove(myFriend.uniqueStirngKey());
                }
            }
            else {
                ArrayList<LatLng> hull = GFG.convexHull(myFriend.gsmlocations, myFriend.gsmlocations.size());
                if (hull != null) {
                    Polygon polygon = mMap.addPolygon(new PolygonOptions()
                            .addAll(hull)
                            .strokeWidth(2)
                            .clickable(true)
                            .strokeColor(Color.BLUE)
                            .fillColor(0x555353e2));
                    dialogActionProcessor.accuracyPolygons.put(myFriend.uniqueStirngKey(), polygon);
                }
            }
        } else {
            // A circle that already exists is moved and resized. This avoids adding a second
            // circle on every position update.
            if (dialogActionProcessor.accuracyCircles.containsKey(myFriend.uniqueStirngKey()))
            {
                Circle circle = dialogActionProcessor.accuracyCircles.get(myFriend.uniqueStirngKey());
                circle.setCenter(myFriend.getPosition());
                circle.setRadius(myFriend.getAccuracy().floatValue());
            } else {
                Circle circle = mMap.addCircle(new CircleOptions()
                        .center(myFriend.getPosition())
                        .radius(myFriend.getAccuracy().floatValue())
                        .strokeWidth(2)
                        .strokeColor(Color.BLUE)
                        .fillColor(0x555353e2));
                dialogActionProcessor.accuracyCircles.put(myFriend.uniqueStirngKey(), circle);
            }
        }
    }

    /**
     * Adds a friend to the map clustering. The default watch icon and the showLastGPS preference
     * are applied first. The friend goes into the cluster only if it matches the current search
     * text in lower case, but it is recorded in the index and in the shared map in either case.
     */
    private void addMyFriendToCluster(MyFriend item) {
        if (item == null)
            return;
        // While the map is not ready nothing is stored, not even in mAllFriendsMarkers.
        if (mClusterManager == null) return;
        item.loadWatchDefaultIcon(this);
        item.showLastGPS = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("showLastGPS", true);
        if (item.matchesFilter(mSearchFriendName.getText().toString().toLowerCase())) {
            mClusterManager.addItem(item);
        }
        if (MapsActivityHelper.mClusterIndex.contains(item.uniqueStirngKey()) == false) {
            MapsActivityHelper.mClusterIndex.add(item.uniqueStirngKey());
        }
        MapsActivityHelper.mAllFriendsMarkers.put(item.uniqueStirngKey(), item);
    }

    /**
     * Takes a friend out of the cluster and the index but keeps it in mAllFriendsMarkers. Callers
     * that want it gone completely remove it from that map as well.
     */
    private void removeMyFriendFromCluster(MyFriend item) {
        if (item == null)
            return;
        if (mClusterManager == null) return;

        try {
            mClusterManager.removeItem(item);
        } catch (NullPointerException e) {
            //ignore it
        }
        MapsActivityHelper.mClusterIndex.remove(item.uniqueStirngKey());
    }

    /**
     * Writes the counter as "(visible/total)", for example "(4/7)" for 4 shown out of 7 known. Any
     * dot-animation text is overwritten.
     */
    private void updateTotalFriendsCount() {
        if (txtTotalNumber == null) return;
        txtTotalNumber.setText("(" + visibleFriendsMarkersCount + "/" + MapsActivityHelper.mAllFriendsMarkers.size() + ")");
    }

    /**
     * Counts friends whose CR mode is preparing or running. A count of zero lets
     * checkPreviousOperatingMode restore the saved mode.
     */
    private int countMyFriendByActiveOperatingMode()
    {
        int count = 0;
        for (final MyFriend myFriend : MapsActivityHelper.mAllFriendsMarkers.values()) {
            if (myFriend.crModeActive() == MyFriend.CrMode.CrPREPARING || myFriend.crModeActive() == MyFriend.CrMode.CrRUNNING)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Forwards a watch-device response to the processor together with a device manager, creating
     * the manager first if onStop disposed of it. Message receivers are unregistered afterwards,
     * and the pedometer actions register them again just before they send a command.
     */
    @Override
    public void responseReceived(String deviceKey, String user_email, MyCommandServiceTaskResult responseCode, long triggerTimestamp) {
        recreateDeviceManager();
        dialogActionProcessor.responseReceived(deviceKey, user_email, responseCode, triggerTimestamp, this.mDeviceManager);
        this.mDeviceManager.unregisterMessageReceivers();
    }

    /**
     * Rebuilds a marker bitmap and applies it. When a cluster is given, the cluster's marker gets
     * a combined icon; otherwise the friend's own marker does. If the renderer has no marker yet
     * the bitmap is built but not applied.
     */
    private void refreshClusterItemIcon(MyFriend existingFriend, Cluster<MyFriend> cluster) {
        if (mClusterManager == null) return;
        DefaultClusterRenderer<MyFriend> renderer = ((DefaultClusterRenderer<MyFriend>) mClusterManager.getRenderer());
        Marker marker = null;
        Bitmap bitmap = null;
        if (cluster != null) {
            marker = renderer.getMarker(cluster);
            bitmap = mClusterPersonRenderer.createMarkerIconForFriend(cluster, false);
        } else {
            marker = renderer.getMarker(existingFriend);
            bitmap = mClusterPersonRenderer.createMarkerIconForFriend(existingFriend, false);
        }
        if (marker != null)
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    /**
     * A CR request switches to fast tracking right away, so positions refresh at the mode 2 rate
     * while the request is active.
     */
    @Override
    public void messageSent(final WatchDeviceParser.ReqType reqType, String deviceKey, String user_email) {
        dialogActionProcessor.messageSent(reqType, deviceKey, user_email);
        if (reqType == WatchDeviceParser.ReqType.REQ_CR) {
            enableFastTrackignForCRCommand();
        }
    }

    /**
     * Restores the mode saved by enableFastTrackignForCRCommand. Example: mode 0 is active, a CR
     * command is sent, the saved mode becomes 0 and the current one 2; once no friend is in CR the
     * current mode returns to 0 and is applied.
     */
    private void checkPreviousOperatingMode(MyFriend existingFriend) {
        int activeCount = countMyFriendByActiveOperatingMode();
        if (previousOperatingMode >= 0 && activeCount == 0) {
            if (mOptionsMenu != null) {
                currentOperatingMode = previousOperatingMode;
                applyNewOperatingMode(mOptionsMenu.getItem(0));
            }
            // The saved mode is cleared even when no menu exists yet, so no restore is left
            // pending.
            previousOperatingMode = -1;
        }
    }

    @Override
    public void messageDelivered(WatchDeviceParser.ReqType reqType, String deviceKey, String user_email) {

    }

    /**
     * Timer for the blinking mode 2 icon. createIconBlinking replaces it on every step.
     */
    Timer timerIconBlinking = null;
    boolean interruptBlinking = false;

    @Override
    public void loadMarkerIcon(final String uid, final Cluster<MyFriend> cluster, boolean justLoad) {
        MyFriend friend = MapsActivityHelper.mAllFriendsMarkers.get(uid);
        String url = "";
        if (friend != null && friend.fb_headicon != null && !friend.fb_headicon.isEmpty()) {
            url = friend.fb_headicon;
        }
        // Friends without a head icon URL keep the renderer's default icon.
        if (url.isEmpty()) return;
        // Loads are skipped while the activity is stopped; the renderer asks for the photo again
        // on a later render.
        if (this.activityPausedOrStopped) return;
        try {
            if (url.startsWith("resid://")) {
                url = url.substring(8);
                Integer resid = getResources().getIdentifier(url, "drawable", "pl.tormedor.myfrap2");
                Bitmap pic = BitmapFactory.decodeResource(getResources(), resid);
                MapsActivityHelper.mAllFriendsMarkers.get(uid).setBitmap(pic);
                refreshClusterItemIcon(MapsActivityHelper.mAllFriendsMarkers.get(uid), cluster);
            } else {
                // Glide loads in the background and calls the target on the main thread. The
                // target checks again that the activity is running and that the friend still
                // exists.
                Glide.with(this).load(url).asBitmap().fitCenter().into(new MarkerBitmapTarget(uid, cluster));
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the reloader timer. The null check lets onPause call this without a timer ever
     * having been started.
     */
    void stopRefreshTimer()
    {
        if (timerMyFriendsRefresher != null) {
            timerMyFriendsRefresher.cancel();
            timerMyFriendsRefresher = null;
        }
    }

    /**
     * A timer that has been cancelled cannot be reused, so a new one is created each time and the
     * first reload check is scheduled on it.
     */
    void startRefreshTimer() {
        stopRefreshTimer();
        timerMyFriendsRefresher = new Timer();
        createMarkersReloader();
    }

    /**
     * Schedules one reload check, and each check schedules the next. The reload runs only if no
     * position update arrived for the whole mode delay and internet access is allowed.
     */
    private void createMarkersReloader() {
        if (timerMyFriendsRefresher == null) return;

        // The check interval is min(60000, delay) + 200 ms. With mode 0 (180,000 ms) the check
        // runs every 60,200 ms and reloads after three quiet minutes; with mode 2 (15,000 ms) it
        // runs every 15,200 ms. The delay field is read each time, so a mode change applies from
        // the next check.
        timerMyFriendsRefresher.schedule(new TimerTask() {
            @Override
            public void run() {
                // reload the markers only when no position update came in for the whole delay
                if (System.currentTimeMillis() - lastMyFriendsPositionUpdateReceived >= OPERATING_MODE_MARKERS_RELOADER_DELAY
                        && canAccessInternet()) {
                    MapsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            continueInitializationInternet();
                        }
                    });
                }
                // Rescheduling happens on the timer thread, after the reload has been posted to
                // the UI thread.
                createMarkersReloader();
            }
        }, Math.min(60000, OPERATING_MODE_MARKERS_RELOADER_DELAY) + 200);
    }

    /**
     * Blinks the operating-mode icon in mode 2 by switching its tint between black and yellow
     * every 800 ms. Each step schedules the next step with the opposite state.
     */
    private void createIconBlinking(final MenuItem item, final boolean state) {
        if (timerIconBlinking != null) {
            timerIconBlinking.cancel();
            timerIconBlinking = null;
        }
        // Always true after the cancel above, so each step runs on a new timer.
        if (timerIconBlinking == null)
            timerIconBlinking = new Timer();
        timerIconBlinking.schedule(new TimerTask() {
            @Override
            public void run() {
                MapsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (item.getIcon() != null) {
                            if (state)
                                DrawableCompat.setTint(item.getIcon(), ContextCompat.getColor(MapsActivity.this, R.color.black));
                            else
                                DrawableCompat.setTint(item.getIcon(), ContextCompat.getColor(MapsActivity.this, R.color.yellow));
                        }
                        // The flag is checked on the UI thread after the tint is applied, so a
                        // stop request ends the chain at the next step.
                        if (!interruptBlinking) {
                            createIconBlinking(item, !state);
                        }
                    }
                });
            }
        }, 800);
    }

    /**
     * Stops the blinking and sets the icon back to black. The flag catches a step that is already
     * queued, and cancelling the timer drops a step that is still pending.
     */
    private void stopIconBlinking(MenuItem item) {
        interruptBlinking = true;
        if (timerIconBlinking != null) timerIconBlinking.cancel();
        timerIconBlinking = null;
        DrawableCompat.setTint(item.getIcon(), ContextCompat.getColor(this, R.color.black));
    }

    private void showPermissionsMandatoryMessage() {
        Toast toast = Toast.makeText(this, R.string.access_internet_gps_mandatory, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The permission state is checked again instead of reading grantResults. For example, a partly
     * granted INITIAL request still starts location when fine location was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case INTERNET_REQUEST:
                if (canAccessInternet()) {
                    continueInitializationInternet();
                } else {
                    showPermissionsMandatoryMessage();
                }
                break;
            case LOCATION_REQUEST:
                if (canAccessLocation()) {
                    continueInitializationLocation();
                } else {
                    showPermissionsMandatoryMessage();
                }
                break;
            // The initial request continues without a message when location is denied, because the
            // other permission paths handle that case.
            case INITIAL_REQUEST:
                if (canAccessLocation()) {
                    continueInitializationLocation();
                }
                break;
            // The device dialog opens whatever the SMS permission result is.
            case SMS_PERMS2_REQUEST: {
                startActivity(new Intent(this, KidsWatchDeviceAddDialog.class));
            }
            break;
        }
    }

    /**
     * Runtime permissions exist only from API 23. Below that, permissions are granted at install
     * time, so the result is true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean canAccessInternet() {
        return (hasPermission(android.Manifest.permission.INTERNET));
    }

    private boolean canAccessContacts() {
        return (hasPermission(android.Manifest.permission.READ_CONTACTS));
    }

    private boolean canAccessPhoneLine1() {
        return (hasPermission(android.Manifest.permission.READ_SMS));
    }

    private boolean canAccessLocation() {
        return (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private void setToolbarTitle() {
    }

    /**
     * Sets up the screen. The order matters: stored counters and the session key come first, the
     * layout must be set before any view lookup, the ClusterManager is created later in
     * onMapReady, and the receivers are registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launch count and install time are written before anything else in onCreate.
        increaseLaunchingCounter();
        storeInstallationTimestamp();

        // Restores the backend session before anything checks backedSessionValid.
        MapsActivityHelper.myProfile.initSessionKeyFromStorage(this);
        // The parser is taken from the device manager, so the manager has to exist first.
        recreateDeviceManager();
        mDeviceProtocolParser = this.mDeviceManager.createParser();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyFrap!");
        // A lock that is not reference counted is released by one release call no matter how often
        // it was acquired, so the repeated acquire in onResume needs no matching releases.
        wake_lock.setReferenceCounted(false);

        // The Facebook SDK is initialised before the event logger and before the Facebook login
        // and token calls further down.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        setContentView(R.layout.activity_main);
        mContext = this;
        // Construct a GeoDataClient.
        mGeoDataClient = Places.getGeoDataClient(this, null);

        // Purchase updates are only logged. Premium state comes from the query in
        // checkGooglePlayPurchases once setup finishes.
        mBillingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                                           List<Purchase> purchases) {
                Log.v("EEEEE", Integer.toString(billingResult.getResponseCode()));
            }
        }).enablePendingPurchases().build();

        // Owned purchases are checked only after the billing connection reports OK. A
        // disconnection is not retried here.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    checkGooglePlayPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change of the query text starts a new background prediction query, because
                // getAutocomplete blocks its thread while it waits.
                new AutocompleteRequestTask(newText).execute();
                return false;
            }
        });

        searchView.setSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewOpened() {
            }

            @Override
            public void onSearchViewClosed() {
            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped suggestion fills the search field without submitting it.
                String query = searchView.getSuggestionAtPosition(position);
                searchView.setQuery(query, false);
            }
        });

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Created before the receivers are registered, because the zoom receiver schedules on it.
        zoomTimer = new Timer();
        // The cache must exist before any friend data comes in through the receivers registered
        // below.
        myFriendsCache = new MyFriendsCache(this);

        // The SMS read permission is checked once here and passed to OwnerInfo.
        final boolean canReadPhoneLine1 = canAccessPhoneLine1();
        // On API 23 and above all initial permissions are requested when any of the three is
        // missing. Otherwise the user may be asked to turn on location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canInt = canAccessInternet();
            if (!canAccessLocation() || !canInt || !canAccessContacts()) {
                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            } else {
                dialogIfLocationDisabled();
            }
        }

        // Restores the saved display email when the current one is empty.
        if (MapsActivityHelper.myProfile.getDisplayEmail() != null && MapsActivityHelper.myProfile.getDisplayEmail().isEmpty() == true && MapsActivityHelper.myProfile.getSavedDisplayEmail(this).isEmpty() == false){
            MapsActivityHelper.myProfile.setDisplayEmail(this, MapsActivityHelper.myProfile.getSavedDisplayEmail(this));
        }

        // The device owner's email is used only when both the current and the saved display email
        // are empty.
        OwnerInfo ownerInfo = new OwnerInfo(this, canReadPhoneLine1);
        if (ownerInfo.email != null && MapsActivityHelper.myProfile.getDisplayEmail() != null && MapsActivityHelper.myProfile.getDisplayEmail().isEmpty() == true && MapsActivityHelper.myProfile.getSavedDisplayEmail(this).isEmpty() == true) {
            MapsActivityHelper.myProfile.setDisplayEmail(this, ownerInfo.email);
        }

        // Loads the stored device-mode flag before updateHiddenOptionsVisibility runs.
        checkHiddenOptions();

        progressBarWorking = findViewById(R.id.progressBarWorking);

        mToolbar = findViewById(R.id.toolbar);
        mHandler = new Handler();

        drawer = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);
        Drawable goPremiumOption = navigationView.getMenu().findItem(R.id.nav_go_premium).getIcon();
        if (goPremiumOption != null) {
            // mutate gives this menu icon its own drawable state, so the orange filter does not
            // change other users of the same resource.
            goPremiumOption = goPremiumOption.mutate();
            goPremiumOption.setColorFilter(ContextCompat.getColor(this, R.color.sun_orange), PorterDuff.Mode.SRC_ATOP);
            goPremiumOption.setAlpha(255);
        }
        // The processor needs the drawer and must exist before any receiver or map callback uses
        // it.
        dialogActionProcessor = new DialogActionProcessor(this, drawer);
        updateHiddenOptionsVisibility();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

        // Navigation view header
        View headerView = navigationView.getHeaderView(0);
        txtName = headerView.findViewById(R.id.name);
        txtEmail = headerView.findViewById(R.id.website);
        imgNavHeaderBg = headerView.findViewById(R.id.img_header_bg);
        imgProfile = headerView.findViewById(R.id.img_profile);

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                signInGooglePlus();
            }
        });

        // load nav menu header data
        loadNavHeader();

        // initializing navigation menu
        setUpNavigationView();

        // Only a fresh start selects Home. After a restore, the fragment manager already holds the
        // previous fragment.
        if (savedInstanceState == null) {
            navItemIndex = 0;
            CURRENT_TAG = TAG_HOME;
            loadHomeFragment();
        }

        // With location already granted, the background location service starts now instead of
        // waiting for a permission result.
        if (canAccessLocation()) {
            continueInitializationLocation();
        }

        // The counter view must be found before the first updateTotalFriendsCount call. Calls made
        // before this return early on the null check.
        txtTotalNumber = findViewById(R.id.txtTotalNumber);
        updateTotalFriendsCount();
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);

        // Each edit filters the markers, updates the counter and fits the camera to what remains.
        // Typing exactly "myfrap!" stores device mode as enabled and shows the hidden drawer
        // items.
        mSearchFriendName = findViewById(R.id.txtSearchFriendName);
        mSearchFriendName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                filterMyFriendsMarkers(s.toString());
                updateTotalFriendsCount();
                zoomMapToFitAllMarkers();
                if (s.toString().equals("myfrap!"))
                {
                    SharedPreferences pref = getSharedPreferences("devices_mode_enabled", Context.MODE_PRIVATE);
                    Editor editor = pref.edit();
                    editor.putBoolean("enabled", true);
                    editor.commit();
                    SHOW_DEVICES_OPTIONS = true;
                    updateHiddenOptionsVisibility();
                }
            }

        });
        registerForContextMenu(mSearchFriendName);

        // The map loads asynchronously. onMapReady continues the setup with intializeGMap.
        mapFragment.getMapAsync(this);
        // Created on the main thread, so address results are delivered on the main thread.
        mResultReceiver = new AddressResultReceiver(new Handler());

        if (GoogleApiHelper.checkPlayServices(this)) {
            if (AppUtils.isLocationEnabled(mContext) == false) {
                long lastTime = SettingsHelper.readLastTimestamp(this, "enablegps");
                // The location-disabled prompt appears at most once every 1000*60*60*10 =
                // 36,000,000 ms (10 hours), measured from the "enablegps" timestamp stored when it
                // is shown.
                if (lastTime == 0 || System.currentTimeMillis() - lastTime >= 1000 * 60 * 60 * 10) {
                    SettingsHelper.storeLastTimestamp(this, "enablegps");
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setMessage(R.string.location_not_enabled);
                    alertDialog.setPositiveButton(R.string.open_location_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    alertDialog.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            }
            // The Google API client reports its connection events back to this activity.
            mGoogleApiClient = GoogleApiHelper.buildGoogleApiClient(this, this, this, this);
        } else {
            Toast.makeText(mContext, R.string.location_not_supported, Toast.LENGTH_SHORT).show();
            AlertDialogHelper.showInformationMessage(this, getString(R.string.cannot_launch_application), getString(R.string.location_not_supported));
        }

        // The Facebook callbacks must be registered before any login result can come in.
        facebookRegisterCallbackManager();

        // An existing Facebook session is exchanged for a Firebase sign-in, which fills in the
        // profile.
        if (FacebookHelper.isFacebookLoggedIn()) {
            handleFacebookAccessToken(AccessToken.getCurrentAccessToken());
        }

        // Each receiver below is removed in onDestroy, so an activity replaced by a new instance
        // stops handling events.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFriendPositionMessageReceiver,
                new IntentFilter("friend-new-pos-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMatchedNewFriendsMessageReceiver,
                new IntentFilter("matched-new-friends-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mZoomToLocationMessageReceiver,
                new IntentFilter("zoom-to-location-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mShowMessageBoxMessageReceiver,
                new IntentFilter("message-box-show-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSignInGooglePlusMessageReceiver,
                new IntentFilter("signin-google-plus-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGMapActionsMessageReceiver,
                new IntentFilter("gmap-action-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mInviteSingleContactMessageReceiver,
                new IntentFilter("action-invite-single-contact"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mClearTheMapMessageReceiver,
                new IntentFilter("action-clear-the-map-components"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mInviteDeviceMessageReceiver,
                new IntentFilter("action-invite-device-by-id"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegisterNewDeviceMessageReceiver,
                new IntentFilter("action-register-new-device"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSynchronizeContactsMessageReceiver,
                new IntentFilter("synchronize-contacts-event"));

        // When contact sync is on, matching runs again only if the last check is more than 10
        // hours old.
        boolean isSynchronizationEnabled = isContactsSynchronizationEnabled();
        updateUISynchronizationFlag(isSynchronizationEnabled);
        if (isSynchronizationEnabled == true) {
            boolean shoudSyncAgain = shoudlSyncContactsAgain();
            if (shoudSyncAgain) {
                synchronizeFriends(true);
            }
        }

        // The private-mode dot in the drawer follows the stored setting.
        boolean isPrivateEnabled = SettingsHelper.isPrivateModeEnabled(this);
        updateUIPrivateModeFlag(isPrivateEnabled);

        // The introduction screen opens on every start until its "showed" flag is stored.
        if (!isHowToStartNewDialogShowed())
        {
            startActivity(new Intent(this, HowToStartActivity.class));
        }
        // Sets the initial premium title before billing answers, and shows the premium state if it
        // is already known.
        invalidateGoPremium();

        openRideWithMeNotification();
    }

    /**
     * Shows the ride-with-me notice while its timestamp is 0, which is how readLastTimestamp
     * reports that the notice was never recorded.
     */
    private void openRideWithMeNotification() {
        long lastTime = SettingsHelper.readLastTimestamp(this, "ridewithme_notif");
        if (lastTime == 0)
        {
            RideWithMeNotificationWindow window = new RideWithMeNotificationWindow(this);
            window.show();
        }
    }

    /**
     * Sets the title of the premium drawer item. A positive day count gives, for example,
     * "<expires in> 7 days". A premium user also sets the app-wide purchased flag.
     */
    private void invalidateGoPremium() {
        if (navigationView == null) return;
        if (mUserIsPremium) {
            if (mUserPremiumSubscriptionExpiresInDays > 0)
                navigationView.getMenu().findItem(R.id.nav_go_premium).setTitle(getString(R.string.user_is_premium_exp) + " " + mUserPremiumSubscriptionExpiresInDays + " days");
            else
                navigationView.getMenu().findItem(R.id.nav_go_premium).setTitle(R.string.user_is_premium);
            MyApplication.setPremiumSubscriptionPurchased(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_go_premium).setTitle(R.string.go_premium);
        }
    }

    /**
     * Works out premium status from owned subscriptions, then owned in-app items, then the locally
     * recorded 10-day purchase.
     */
    private void checkGooglePlayPurchases() {
        List<String> skuList = PremiumPurchaseTypes.createSkuList();
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        checkGooglePlayPurchasesProcess(purchasesResult);
        params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        checkGooglePlayPurchasesProcess(purchasesResult);
        long purchaseTime = SettingsHelper.getPremium10Dpurchased(this);
        // The 10-day purchase counts while its time is within 1000*60*60*24*10 = 864,000,000 ms of
        // now. Example: bought 3.5 days ago, the integer division gives 3 days, so 10 − 3 = 7 days
        // remain.
        if (System.currentTimeMillis()-1000l*60*60*24*10 <= purchaseTime) {
            mUserIsPremium = true;
            mUserPremiumSubscriptionExpiresInDays = Math.max(0,10 - (System.currentTimeMillis()-purchaseTime)/1000/60/60/24);
            invalidateGoPremium();
        }

    }

    /**
     * Reads one purchase query result. A failed query shows a warning and leaves the premium flags
     * as they are.
     */
    private void checkGooglePlayPurchasesProcess(Purchase.PurchasesResult purchasesResult) {
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Unsuccessful checkGooglePlayPurchases query. Error code: " + purchasesResult.getResponseCode());
            AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error), getString(R.string.cannot_validiate_premium_subscription));
            return;
        }
        // Once a renewing subscription is seen, this flag stays set for the rest of the loop and
        // sets the day count to -1 after every purchase that follows.
        boolean isResumed = false;
        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            String sku = "";
            // Only the first product id of each purchase is checked.
            if (purchase.getSkus().isEmpty() == false)
                sku = purchase.getSkus().get(0);
            // A yearly purchase that does not renew counts down within its current year: 400 days
            // since purchase gives 400 % 365 = 35, so 365 − 35 = 330 days left.
            if (sku.equals(PremiumPurchaseTypes.ANNUAL.getSkuValue()) || sku.startsWith("promote_local_business")) {
                mUserIsPremium = true;
                if (!purchase.isAutoRenewing())
                    mUserPremiumSubscriptionExpiresInDays = Math.max(0,365 - (System.currentTimeMillis()-purchase.getPurchaseTime())/1000/60/60/24%365);
                else
                    isResumed = true;
            }
            else if (sku.equals(PremiumPurchaseTypes.MONTHLY.getSkuValue())) {
                mUserIsPremium = true;
                // A monthly purchase works the same way with 30-day periods: 45 days since
                // purchase gives 45 % 30 = 15, so 15 days left.
                if (!purchase.isAutoRenewing())
                    mUserPremiumSubscriptionExpiresInDays = Math.max(0,30 - (System.currentTimeMillis()-purchase.getPurchaseTime())/1000/60/60/24%30);
                else
                    isResumed = true;
            }
            else if (sku.equals(PremiumPurchaseTypes.ONETIME_10D.getSkuValue())) {
                mUserIsPremium = true;
                // The one-time 10-day purchase has no renewal and bottoms out at 0 days, for
                // example 12 days after purchase.
                mUserPremiumSubscriptionExpiresInDays = Math.max(0,10 - (System.currentTimeMillis()-purchase.getPurchaseTime())/1000/60/60/24);
            }
            if (isResumed)
                mUserPremiumSubscriptionExpiresInDays = -1;
            invalidateGoPremium();
        }
    }

    private BillingClient mBillingClient;

    /**
     * Runs a blocking place prediction query for the typed text and returns a copied list, or null
     * on failure. It must run off the UI thread because it waits for up to 60 seconds.
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        Log.i(TAG, "Starting autocomplete query for: " + constraint);

        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS)
                .build();
        Task<AutocompletePredictionBufferResponse> results = mGeoDataClient.getAutocompletePredictions(constraint.toString(), BOUNDS_GREATER_SYDNEY, typeFilter);
        // This method should have been called off the main UI thread. Block and wait for at most 60s
        // for a result from the API.
        try {
            // A timeout or interruption is only logged. The getResult call that follows then
            // throws and is handled below.
            Tasks.await(results, 60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }
        try {
            // Reading the result of a task that failed or is unfinished throws. The catch shows
            // the error as a toast on the UI thread and returns null.
            AutocompletePredictionBufferResponse autocompletePredictions = results.getResult();
            Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount() + " predictions.");
            // Copy the results into our own data structure, because we can't hold onto the buffer.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        } catch (RuntimeExecutionException | IllegalStateException e) {
            final String text = "Error contacting API: " + e.toString();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MapsActivity.this, text, Toast.LENGTH_SHORT).show();
                }
            });
            Log.e(TAG, "Error getting autocomplete prediction API call", e);
            return null;
        }
    }

    /**
     * Writes the install time only while none is stored (the default is 0), so later launches keep
     * the first value.
     */
    private void storeInstallationTimestamp() {
        SharedPreferences pref = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        Long launchTimestamp = pref.getLong("installTimestamp", 0);
        if (launchTimestamp == 0) {
            Editor editor = pref.edit();
            editor.putLong("installTimestamp", System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * Adds one to the stored launch count on every onCreate.
     */
    private void increaseLaunchingCounter() {
        SharedPreferences pref = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        long oncreateCounter = pref.getLong("onCreateCounter", 0);
        oncreateCounter += 1;
        Editor editor = pref.edit();
        editor.putLong("onCreateCounter", oncreateCounter);
        editor.commit();
    }

    /**
     * Starts the background lookup of campaigns for this device. The result shows or hides the
     * campaigns drawer item.
     */
    private void checkAvailableCampaigns() {
        String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
        (new AvailableCampaignsTask(uniqueDeviceUID)).execute();
    }

    /**
     * Fetches available campaigns with a GET request to the campaign path plus the device id. Each
     * hit is parsed into a MyFriend; a response that is not a success or a JSON error gives an
     * empty list.
     */
    class AvailableCampaignsTask extends AsyncTask<String, Void, List<MyFriend>> {
        private final String android_id;
        private final String urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/campaign/";

        public AvailableCampaignsTask(String android_id) {
            this.android_id = android_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<MyFriend> doInBackground(String... params) {
            List<MyFriend> result = null;
            try {
                HttpConnectionResult conResult = HttpHelper.openHttpsConnection(urlStr + android_id);
                // The unauthorized response check runs before the body is read.
                conResult.processUnauthorized(MapsActivity.this);
                String data = HttpHelper.readFromHttpStandardOutput(conResult.is);
                JSONObject jsonResponse = new JSONObject(data);
                if (jsonResponse.has("success") && jsonResponse.getBoolean("success")) {
                    result = new ArrayList<MyFriend>();
                    if (jsonResponse.has("hits")) {
                        JSONArray jsonArray = jsonResponse.getJSONArray("hits");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            MyFriend myFriend = MyFriend.fromJson(jsonObject, false, false);
                            result.add(myFriend);
                        }
                    }
                } else {
                    result = new ArrayList<MyFriend>();
                }
            } catch (JSONException e) {
                // A malformed response counts as "no campaigns" rather than leaving the list null.
                e.printStackTrace();
                result = new ArrayList<MyFriend>();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<MyFriend> result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so the list can be replaced and the menu
            // updated here.
            MapsActivity.this.availableCampaigns = result;
            updateCampaignsOptionVisibility();
        }
    }

    /**
     * Registers the login callbacks that update the drawer. After a login started from the invite
     * menu, onSuccess clears the flag and opens the invite dialog.
     */
    private void facebookRegisterCallbackManager() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "onSuccess");
                        handleFacebookAccessToken(loginResult.getAccessToken());
                        updateUI(isGoogleLoggedIn(), FacebookHelper.isFacebookLoggedIn());
                        if (inviteByFacebookWhenLogged) {
                            inviteByFacebookWhenLogged = false;
                            inviteByFacebook();
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "onCancel");
                        updateUI(isGoogleLoggedIn(), FacebookHelper.isFacebookLoggedIn());
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "onError");
                        updateUI(isGoogleLoggedIn(), FacebookHelper.isFacebookLoggedIn());
                    }
                });
    }

    /**
     * Shows or hides the device, photo and audio drawer items together, then applies the campaigns
     * visibility.
     */
    private void updateHiddenOptionsVisibility() {
        if (SHOW_DEVICES_OPTIONS == true) {
            navigationView.getMenu().findItem(R.id.nav_add_device).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_my_photos).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_audio_messages).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_add_device).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_my_photos).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_audio_messages).setVisible(false);
        }
        updateCampaignsOptionVisibility();
    }

    /**
     * Campaigns appear in the drawer only when at least one campaign is known.
     */
    private void updateCampaignsOptionVisibility() {
        if (availableCampaigns != null && availableCampaigns.isEmpty() == false)
            navigationView.getMenu().findItem(R.id.nav_campaigns).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.nav_campaigns).setVisible(false);
    }

    /**
     * The flag is raised only from storage; a missing preference leaves the field as it was.
     */
    private void checkHiddenOptions() {
        SharedPreferences pref = getSharedPreferences("devices_mode_enabled", Context.MODE_PRIVATE);
        if (pref.getBoolean("enabled", false) == true) {
            SHOW_DEVICES_OPTIONS = true;
        }
    }

    /**
     * Exchanges a Facebook token for a Firebase sign-in. On success the profile comes from the
     * Firebase user and the Facebook cover photo is requested. The listener is tied to this
     * activity, so it is not called after the activity stops.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        // A null credential stops the sign-in and shows a failure toast.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        if (credential == null) {
            Toast.makeText(this, R.string.facebook_auth_failed,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateMyProfile(user);
                            updateUI(isGoogleLoggedIn(), FacebookHelper.isFacebookLoggedIn());
                            requestFacebookCover();
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(MapsActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            updateUI(isGoogleLoggedIn(), FacebookHelper.isFacebookLoggedIn());
                        }
                    }
                });
    }

    /**
     * Copies name and email from Firebase. The photo is taken only when no profile image is stored
     * yet, so a Google photo that is already set is kept.
     */
    private void updateMyProfile(FirebaseUser user) {
        if (user == null) return;
        MapsActivityHelper.myProfile.setDisplayName(this, user.getDisplayName());
        MapsActivityHelper.myProfile.setDisplayEmail(this, user.getEmail());
        if (user.getPhotoUrl() != null && MapsActivityHelper.myProfile.getUrlProfileImg().isEmpty()) {
            MapsActivityHelper.myProfile.setUrlProfileImg(this, user.getPhotoUrl().toString());
        }
    }

    /**
     * Unlike the Firebase version, a Google account photo replaces any stored profile image.
     */
    private void updateMyProfile(GoogleSignInAccount acct) {
        MapsActivityHelper.myProfile.setDisplayName(this, acct.getDisplayName());
        MapsActivityHelper.myProfile.setDisplayEmail(this, acct.getEmail());
        if (acct.getPhotoUrl() != null) {
            MapsActivityHelper.myProfile.setUrlProfileImg(this, acct.getPhotoUrl().toString());
        }
    }

    /**
     * Asks the Graph API for the user's cover. If it has a source URL, that URL becomes the drawer
     * header background and the header is reloaded.
     */
    private void requestFacebookCover() {
        if (Profile.getCurrentProfile() == null) return;
        String id = Profile.getCurrentProfile().getId();
        Bundle params = new Bundle();
        params.putString("fields", "cover");
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(), "me", params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        try {
                            JSONObject json = response.getJSONObject();
                            if (json != null) {
                                if (json.has("cover") && json.getJSONObject("cover").has("source")) {
                                    String urlNavHeaderBg = json.getJSONObject("cover").getString("source");
                                    MapsActivityHelper.myProfile.urlNavHeaderBg = urlNavHeaderBg;
                                    updateUI(isGoogleLoggedIn(), FacebookHelper.isFacebookLoggedIn());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Offers to open location settings when location is off, at most once every 10 hours, using
     * the same "enablegps" timestamp as onCreate.
     */
    private void dialogIfLocationDisabled() {
        if (AppUtils.isLocationEnabled(this) == false) {
            long lastTime = SettingsHelper.readLastTimestamp(this, "enablegps");
            if (lastTime == 0 || System.currentTimeMillis() - lastTime >= 1000 * 60 * 60 * 10) {
                SettingsHelper.storeLastTimestamp(this, "enablegps");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(R.string.location_not_enabled);
                alertDialog.setPositiveButton(R.string.open_location_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                alertDialog.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Applies the search text to all known friends. A friend is hidden when flagged removedfrommap
     * or, with a non-empty constraint, when it does not match. Example: 5 friends, 1 removed, and
     * "an" matching 2 of the others gives a visible count of 2.
     */
    private void filterMyFriendsMarkers(String constraint) {
        String lowerCaseConstraint = constraint.toLowerCase();
        int counter = 0;

        for (final MyFriend myFriend : MapsActivityHelper.mAllFriendsMarkers.values()) {
            if ((myFriend.removedfrommap != null && myFriend.removedfrommap) || (myFriend.matchesFilter(lowerCaseConstraint) == false && lowerCaseConstraint.isEmpty() == false)) {
                removeMyFriendFromCluster(myFriend);
            } else {
                // Only friends that are not already in the index are added, so friends that are
                // still shown are not added twice.
                if (MapsActivityHelper.mClusterIndex.contains(myFriend.uniqueStirngKey()) == false) {
                    addMyFriendToCluster(myFriend);
                }
                counter += 1;
            }
        }

        // The visible count comes from this pass, not from what the cluster actually holds.
        visibleFriendsMarkersCount = counter;
        if (mClusterManager != null)
            mClusterManager.cluster();
    }

    /**
     * With a valid backend session, makes sure the map is set up and then requests all friends for
     * this device; the results come back as position broadcasts. Without a session it opens
     * sign-in.
     */
    private void continueInitializationInternet() {
        if (MapsActivityHelper.myProfile.backedSessionValid()) {
            if (isGMapFullyInitialized() == false)
                intializeGMap();

            // Before the map is ready the ClusterManager is null and the fetch is skipped;
            // intializeGMap calls this method again once it exists.
            if (mClusterManager != null) {
                String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
                InitialFriendsRequestTask initialRequest = new InitialFriendsRequestTask();
                initialRequest.execute(uniqueDeviceUID);
            }
        } else
            launchSignInActivity();
    }

    private void launchSignInActivity() {
        // Sign-in opens only while this screen is marked visible by onResume and onPause, so
        // background callbacks do not bring it up.
        if (MyApplication.isMainMapActivityVisible()) {
            clearTheMapStructures();
            Intent intent = new Intent(this, SignInActivity.class);
            // The request code 9022 result makes onActivityResult call
            // continueInitializationInternet after sign-in.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 9022);
        }
    }

    /**
     * Removes everything drawn and every friend known, and resets the profile. The counter total
     * drops to 0 with the shared map.
     */
    private void clearTheMapStructures() {
        if (mMap != null)
            mMap.clear();
        MapsActivityHelper.mClusterIndex.clear();
        MapsActivityHelper.mAllFriendsMarkers.clear();
        // The profile reset means the next fetch and header load start from an anonymous user.
        MapsActivityHelper.myProfile.resetToMysteryPerson(this);
        visibleFriendsMarkersCount = 0;
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager.cluster();
        }
    }

    /**
     * Starts the background location service unless private mode is on. From API 26 it has to be
     * started as a foreground service.
     */
    private void continueInitializationLocation() {
        boolean privateEnabled = SettingsHelper.isPrivateModeEnabled(this);
        if (privateEnabled == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getBaseContext(), LocationListenerService.class));
            } else {
                startService(new Intent(getBaseContext(), LocationListenerService.class));
            }
        }
    }

    /***
     * Load navigation menu header information
     * like background image, profile image,
     * name and e-mail
     */
    public void loadNavHeaderIcons() {
        try {
            // loading profile image
            if (MapsActivityHelper.myProfile.getUrlProfileImg().isEmpty()) {
                // An empty image URL shows the built-in placeholder. Otherwise Glide loads the
                // photo cropped to a circle and keeps it in its disk cache.
                imgProfile.setImageResource(R.drawable.mystery_person);
            } else {
                Glide.with(this).load(MapsActivityHelper.myProfile.getUrlProfileImg())
                        .crossFade()
                        .thumbnail(0.5f)
                        .bitmapTransform(new CircleTransform(this))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgProfile);
            }

            txtName.setText(MapsActivityHelper.myProfile.getDisplayName());
            txtEmail.setText(MapsActivityHelper.myProfile.getDisplayEmail());

            // The header background falls back to the bundled cover while no URL has been stored.
            if (MapsActivityHelper.myProfile.urlNavHeaderBg.isEmpty()) {
                imgNavHeaderBg.setImageResource(R.drawable.defaultcover400);
            } else {
                Glide.with(this).load(MapsActivityHelper.myProfile.urlNavHeaderBg)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgNavHeaderBg);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only delegates to loadNavHeaderIcons.
     */
    private void loadNavHeader() {
        loadNavHeaderIcons();
    }

    /***
     * Loads the fragment that user
     * selected from navigation menu
     */
    private void loadHomeFragment() {
        // selecting appropriate nav menu item
        selectNavMenu();

        // set toolbar title
        setToolbarTitle();

        // if user select the current navigation menu again, don't do anything
        // just close the navigation drawer
        if (getSupportFragmentManager().findFragmentByTag(CURRENT_TAG) != null) {
            // Selecting the item that is already shown only closes the drawer.
            drawer.closeDrawers();
            return;
        }

        try {
            // the fragment is loaded through a posted runnable with cross fade effect
            Runnable mPendingRunnable;
            // The swap is posted to the handler, so it runs after the current UI work and the
            // drawer can start closing first.
            mPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // update the main content by replacing fragments
                    try {
                        Fragment fragment = getHomeFragment();
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        fragmentTransaction.replace(R.id.frame, fragment, CURRENT_TAG);
                        // commitAllowingStateLoss lets the swap go through even after the state is
                        // saved, where a normal commit would throw.
                        fragmentTransaction.commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            };

            mHandler.post(mPendingRunnable);

            //Closing drawer on item click
            drawer.closeDrawers();

            // refresh toolbar menu
            invalidateOptionsMenu();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps navItemIndex 0 to 4 to the Home, Photos, Movies, Notifications and Settings fragments;
     * any other value gives Home.
     */
    private Fragment getHomeFragment() {
        switch (navItemIndex) {
            case 0:
                // home
                HomeFragment homeFragment = new HomeFragment();
                return homeFragment;
            case 1:
                // photos
                PhotosFragment photosFragment = new PhotosFragment();
                return photosFragment;
            case 2:
                // movies fragment
                MoviesFragment moviesFragment = new MoviesFragment();
                return moviesFragment;
            case 3:
                // notifications fragment
                NotificationsFragment notificationsFragment = new NotificationsFragment();
                return notificationsFragment;
            case 4:
                // settings fragment
                SettingsFragment settingsFragment = new SettingsFragment();
                return settingsFragment;
            default:
                return new HomeFragment();
        }
    }

    /**
     * Marks the drawer item at position navItemIndex, which relies on the menu order matching the
     * indexes used in getHomeFragment.
     */
    private void selectNavMenu() {
        navigationView.getMenu().getItem(navItemIndex).setChecked(true);
    }

    /**
     * Signs out of Facebook and resets the profile. If Google sign-in was in use, Google sign-in
     * starts again; otherwise the sign-in screen opens.
     */
    private void signOutFacebook() {
        FacebookHelper.signOutFacebook();
        Toast.makeText(this, getString(R.string.facebook_logout_message), Toast.LENGTH_LONG).show();
        // The Google flag is read before the profile reset, so the decision uses the state from
        // before sign-out.
        boolean isUsingGooglePlus = MapsActivityHelper.myProfile.signedInByGooglePlus;
        MapsActivityHelper.myProfile.resetToMysteryPerson(this);
        if (isUsingGooglePlus == true) {
            signInGooglePlus();
        } else {
            updateUI(isGoogleLoggedIn(), false);
            launchSignInActivity();
        }
    }

    private boolean isGoogleLoggedIn() {
        return MapsActivityHelper.myProfile.signedInByGooglePlus;
    }

    /**
     * Offers one sign-out entry per sign-in method in use: id 0 is password, 1 is Facebook and 2
     * is Google. With no entries, password sign-out runs directly.
     */
    private void signOutGeneral() {
        SignOutContextMenu signOutContextMenu = new SignOutContextMenu(this, new SignOutContextMenu.SignOutContextItemSelectedListener() {
            @Override
            public void onIconContextItemSelected(MenuItem item, Object info) {
                switch (item.getItemId()) {
                    case 0:
                        signOutLoginPassword();
                        break;
                    case 1:
                        signOutFacebook();
                        break;
                    case 2:
                        signOutGooglePlus();
                        break;
                    default:
                        break;
                }
            }
        });
        if (signOutContextMenu.itemsCount() == 0)
            signOutLoginPassword();
        else
            signOutContextMenu.show();
    }

    /**
     * Clears the stored password and the profile, then sends the user to the sign-in screen.
     */
    private void signOutLoginPassword() {
        MapsActivityHelper.myProfile.setSavedPassword(this, "");
        MapsActivityHelper.myProfile.resetToMysteryPerson(this);
        updateUI(isGoogleLoggedIn(), FacebookHelper.isFacebookLoggedIn());
        launchSignInActivity();
    }

    public void signInGooglePlus() {
        GoogleApiHelper.signInGooglePlus(mGoogleApiClient, this);
    }

    /**
     * Signs out of Google asynchronously. When the callback runs, the profile is reset and rebuilt
     * from Firebase if Facebook is still signed in; otherwise sign-in opens.
     */
    private void signOutGooglePlus() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Toast.makeText(MapsActivity.this, getString(R.string.googleplus_signout_message), Toast.LENGTH_LONG).show();
                        MapsActivityHelper.myProfile.resetToMysteryPerson(MapsActivity.this);
                        if (FacebookHelper.isFacebookLoggedIn() == true) {
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateMyProfile(user);
                            requestFacebookCover();
                        } else {
                            launchSignInActivity();
                        }
                        updateUI(false, FacebookHelper.isFacebookLoggedIn());
                    }
                });
    }

    /**
     * Like signOutGooglePlus but revokes access, and does not open sign-in when Facebook is signed
     * out.
     */
    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        MapsActivityHelper.myProfile.resetToMysteryPerson(MapsActivity.this);
                        if (FacebookHelper.isFacebookLoggedIn() == true) {
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateMyProfile(user);
                            requestFacebookCover();
                        }
                        updateUI(false, FacebookHelper.isFacebookLoggedIn());
                    }
                });
    }

    /**
     * Both arguments are ignored: sign-in is always hidden, sign-out is shown and the header is
     * reloaded.
     */
    private void updateUI(boolean isGooglePLusLogged, boolean isFacebookLogged) {
        navigationView.getMenu().findItem(R.id.nav_general_signin).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_general_signout).setVisible(true);
        loadNavHeaderIcons();
    }

    /**
     * Starts contact matching when no run is active; otherwise it tells the user a run is in
     * progress. The emails already in the cache are passed as a set, so known contacts can be
     * recognised.
     */
    private void processGoogleContactList(final String displayName, final String displayEmail) {
        if (mLocalContactsReaderTask == null && mGooglePlusContactsTask == null) {
            showProgressBarWorking(true);
            final String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
            // false is passed to getAllEmails, the same value used for the invitation list.
            List<String> emails = myFriendsCache.getAllEmails(false);
            Set<String> emailsset = new HashSet<>(emails);
            // Only the local reader task is started here. The matched-friends receiver later
            // clears both task references.
            mLocalContactsReaderTask = (new LocalContactsReaderTask(this, displayName, displayEmail, uniqueDeviceUID, emailsset, lastUserIdToken)).execute();
        } else
            AlertDialogHelper.showInformationMessage(this, getString(R.string.text_processing), getString(R.string.matching_friends_inprogress));
    }

    /**
     * Handles a Google sign-in result. Success fills the profile from the account, loads more
     * profile data and may offer a first sync. Failure falls back to the Facebook profile and may
     * show a how-to-start hint once.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        String personId = null;
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            updateMyProfile(acct);
            personId = acct.getId();
            // The server auth code is kept for the next contact matching run.
            lastUserIdToken = acct.getServerAuthCode();
            MapsActivityHelper.myProfile.signedInByGooglePlus = true;
            updateUI(true, FacebookHelper.isFacebookLoggedIn());
            GooglePlusMyProfileTask profileTask = new GooglePlusMyProfileTask(this, personId);
            profileTask.execute();
            boolean firstTimeImported = isFirstLaunch();
            if (firstTimeImported == true) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // No check recorded yet means contacts were never synced. Answering No records a
                // check with 0, so the offer is not repeated.
                builder.setTitle(R.string.first_launch);
                builder.setMessage(R.string.first_launch_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_synchronize, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                synchronizeFriends(true);
                            }
                        }).setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        setLastCheck(0);
                    }
                });
                final AlertDialog alert = builder.create();

                alert.show();

            }
        } else {
            if (FacebookHelper.isFacebookLoggedIn()) {
                FirebaseUser user = mAuth.getCurrentUser();
                updateMyProfile(user);
                requestFacebookCover();
            }
            updateUI(false, FacebookHelper.isFacebookLoggedIn());
            boolean firstTimeImported = isFirstLaunch();
            // The hint appears only on first launch and only once for this activity instance.
            // Users signed in with neither Google nor Facebook are offered Google sign-in.
            if (firstTimeImported == true && askedForSignInOnce == false) {
                askedForSignInOnce = true;
                if (FacebookHelper.isFacebookLoggedIn() == false && MapsActivityHelper.myProfile.signedInByGooglePlus == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.how_to_start));
                    builder.setMessage(getString(R.string.how_to_start_message_with_signin))
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_signin, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    signInGooglePlus();
                                }
                            }).setNegativeButton(R.string.text_close, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    final AlertDialog alert = builder.create();

                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.how_to_start));
                    builder.setMessage(getString(R.string.how_to_start_message_simple))
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Connects drawer item clicks to their actions, then attaches the drawer toggle to the
     * toolbar.
     */
    private void setUpNavigationView() {
        //Setting Navigation View Item Selected Listener to handle the item click of the navigation menu
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                //Check to see which item was being clicked and perform appropriate action
                switch (menuItem.getItemId()) {
                    case R.id.nav_home:
                        navItemIndex = 0;
                        CURRENT_TAG = TAG_HOME;
                        break;
                    // Besides switching the sync flag, this selects index 1, so loadHomeFragment
                    // shows the Photos fragment under the photos tag.
                    case R.id.nav_synchronize:
                        navItemIndex = 1;
                        CURRENT_TAG = TAG_PHOTOS;
                        toogleSynchronizationFlag();
                        break;
                    // Both the sign-in and sign-out items open the sign-out chooser.
                    case R.id.nav_general_signin:
                    case R.id.nav_general_signout:
                        signOutGeneral();
                        break;
                    case R.id.nav_audio_messages:
                        dialogActionProcessor.openShowAudioMessagesDialog(null);
                        break;
                    case R.id.nav_my_photos:
                        dialogActionProcessor.openShowImageMessagesDialog(null);
                        break;
                    case R.id.nav_add_device:
                        addDeviceDialog();
                        break;
                    case R.id.nav_private_mode:
                        tooglePrivateModeFlag();
                        break;
                    case R.id.nav_device_options:
                        showDeviceOptionsDialog();
                        break;
                    case R.id.nav_my_friends:
                        startActivity(new Intent(MapsActivity.this, MyFriendsListActivity.class));
                        drawer.closeDrawers();
                        break;
                    case R.id.nav_my_alerts:
                        final Intent intent = new Intent(MapsActivity.this, MyAlertsListActivity.class);
                        // The profile travels with the intent, so the alerts screen knows the
                        // current user.
                        if (MapsActivityHelper.myProfile != null) {
                            MapsActivityHelper.myProfile.toIntent(intent);
                        }
                        startActivity(intent);
                        drawer.closeDrawers();
                        break;
                    case R.id.nav_my_places:
                        startActivity(new Intent(MapsActivity.this, MyPlacesListActivity.class));
                        drawer.closeDrawers();
                        break;
                    case R.id.nav_invite_by_email:
                        inviteFriendsDialog();
                        break;
                    // Share selects index 2 (Movies) before it opens the share dialog.
                    case R.id.nav_share:
                        navItemIndex = 2;
                        CURRENT_TAG = TAG_MOVIES;
                        shareMyCurrentLocation();
                        break;
                    case R.id.nav_notifications:
                        dialogActionProcessor.openNotificationsDialog(null);
                        break;
                    case R.id.nav_preferences:
                        startActivity(new Intent(MapsActivity.this, MyPreferencesActivity.class));
                        drawer.closeDrawers();
                        // Items that return here skip the checked-state update and
                        // loadHomeFragment, so the current fragment stays.
                        return true;
                    case R.id.nav_who_see_me:
                        startActivity(new Intent(MapsActivity.this, WhoSeeMe.class));
                        drawer.closeDrawers();
                        break;
                    case R.id.nav_about_us:
                        AboutWindow aboutWindow = new AboutWindow(MapsActivity.this);
                        aboutWindow.show();
                        drawer.closeDrawers();
                        return true;
                    case R.id.nav_campaigns:
                        startActivity(new Intent(MapsActivity.this, CampaignListActivity.class));
                        drawer.closeDrawers();
                        return true;
                    case R.id.nav_privacy_policy:
                        startActivity(new Intent(MapsActivity.this, PrivacyPolicyActivity.class));
                        drawer.closeDrawers();
                        return true;

                    case R.id.nav_go_premium:
                        startGoPremium();
                        break;

                    // Unknown items fall back to Home.
                    default:
                        navItemIndex = 0;
                }

                //Checking if the item is in checked state or not, if not make it in checked state
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }
                menuItem.setChecked(true);

                // Runs for every item that did not return early. It closes the drawer and swaps
                // the fragment when the tag has changed.
                loadHomeFragment();

                return true;
            }
        });

        // Links the drawer to the toolbar's menu button.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, mToolbar, R.string.openDrawer, R.string.closeDrawer) {

            //Called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            //Called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        //Setting the actionbarToggle to drawer layout
        drawer.setDrawerListener(actionBarDrawerToggle);

        //calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    /**
     * Opens the premium purchase window.
     */
    private void startGoPremium() {
        GoPremiumWindow goPremiumWindow = new GoPremiumWindow(this);
        goPremiumWindow.show();
    }

    /**
     * Lists the tracked watch devices from the shared map. With none, it offers to add or invite a
     * device. With some, it refreshes friends from the server and shows a picker whose item ids
     * are list positions.
     */
    private void showDeviceOptionsDialog() {
        final List<MyFriend> deviceslist = new ArrayList<MyFriend>();
        for (final MyFriend myFriend : MapsActivityHelper.mAllFriendsMarkers.values()) {
            if (myFriend.getContactType() == MyFriend.FriendContactType.DEVICE)
                deviceslist.add(myFriend);
        }
        if (deviceslist.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.no_devices_found);
            builder.setMessage(R.string.no_devices_found_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.add_device, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            addDeviceDialog();
                            dialog.cancel();
                        }
                    }).setNegativeButton(R.string.invite_device, new DialogInterface.OnClickListener() {
                public void onClick(
                        final DialogInterface dialog,
                        final int id) {
                    MyFriendsHelper.inviteDeviceById(MapsActivity.this, MapsActivityHelper.myProfile.getDisplayName(), MapsActivityHelper.myProfile.getDisplayEmail(), "");
                    dialog.cancel();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Server data is refreshed so device states are current when an entry is picked.
            continueInitializationInternet();

            MyFriendsContextMenu myFriendsContextMenu = new MyFriendsContextMenu(this, deviceslist);
            myFriendsContextMenu.setTitle(getString(R.string.text_select_device));
            myFriendsContextMenu.setOnMyFriendContextItemSelectedListener(new MyFriendsContextMenu.MyFriendsContextItemSelectedListener() {
                @Override
                public void onIconContextItemSelected(MenuItem item, Object info) {
                    final int id = item.getItemId();
                    // Item ids are positions in deviceslist, and ids beyond the list are ignored.
                    if (id < deviceslist.size()) {
                        showMarkerContextMenu(deviceslist.get(id));
                    }
                }
            });
            myFriendsContextMenu.show();
        }

        drawer.closeDrawers();
    }

    private void addDeviceDialog() {
        boolean permitted = true;
        // On API 23 and above the device dialog opens only when canAccessSendSMS allows it;
        // otherwise the temporary SMS-disabled message is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = canAccessSendSMS();
            if (permitted == false) {
                if (isFinishing() == false)
                    if (!isFinishing())
                        AlertDialogHelper.showTempSMSDisabledMessage(this, true);
            }
        }
        if (permitted == true)
            startActivity(new Intent(this, KidsWatchDeviceAddDialog.class));
        drawer.closeDrawers();
    }

    /**
     * Flips private mode and tells the server. Turning it on sends a position update of zeros with
     * the private flag set. Turning it off restarts the location service and sends the last known
     * location, if there is one.
     */
    private void tooglePrivateModeFlag() {
        boolean isPrivateEnabled = !SettingsHelper.isPrivateModeEnabled(this);
        SettingsHelper.setPrivateModeEnabled(this, isPrivateEnabled);
        updateUIPrivateModeFlag(isPrivateEnabled);
        if (isPrivateEnabled) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.private_mode_enabled), getString(R.string.private_mode_enabled_message));
            String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
            HttpHelper.processMyNewPositionUpdate(this, 0.0, 0.0, 0.0f, 0.0f, 0.0, "", 0L, true, uniqueDeviceUID);
        } else {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.private_mode_disabled), getString(R.string.private_mode_disabled_message));
            continueInitializationLocation();
            try {
                // Reading the last location can throw a SecurityException without location
                // permission, and that case shows a permission error.
                Location lastLocation = LocationHelper.getLastLocation(this);
                if (lastLocation != null) {
                    String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
                    HttpHelper.processMyNewPositionUpdate(this, lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastLocation.getSpeed(), lastLocation.getAltitude(), lastLocation.getProvider(), lastLocation.getTime(), false, uniqueDeviceUID);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error), getString(R.string.device_has_no_permission_to_fine_location));
            }
        }
    }

    /**
     * Flips contact sync. Turning it on starts matching right away; turning it off only shows a
     * notice.
     */
    private void toogleSynchronizationFlag() {
        boolean isSynchronizationEnabled = !isContactsSynchronizationEnabled();
        setSynchronizationEnabled(isSynchronizationEnabled);
        updateUISynchronizationFlag(isSynchronizationEnabled);
        if (isSynchronizationEnabled == false) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.contacts_synchronization), getString(R.string.contacts_synchronization_disabled_text));
        } else {
            synchronizeFriends(true);
        }
    }

    /**
     * Drawer item at position 1 is the sync item, and a dot marks it as enabled.
     */
    private void updateUISynchronizationFlag(boolean isSynchronizationEnabled) {
        if (isSynchronizationEnabled == true) {
            navigationView.getMenu().getItem(1).setActionView(R.layout.menu_dot);
        } else {
            navigationView.getMenu().getItem(1).setActionView(null);
        }
    }

    private void updateUIPrivateModeFlag(boolean isPrivateModeEnabled) {
        if (isPrivateModeEnabled == true) {
            navigationView.getMenu().findItem(R.id.nav_private_mode).setActionView(R.layout.menu_dot);
        } else {
            navigationView.getMenu().findItem(R.id.nav_private_mode).setActionView(null);
        }
        // The search field is enabled with its normal hint in both modes.
        mSearchFriendName.setEnabled(true);
        mSearchFriendName.setHint(R.string.search_my_friends);
    }

    /**
     * Opens the invite menu (contacts by email, single email, Facebook, device, system share
     * sheet). Nothing opens on a finishing activity.
     */
    private void inviteFriendsDialog() {
        if (isFinishing())
            return;

        IconContextMenu inviteFriendsContextMenu = new IconContextMenu(this, R.menu.invitefriendscontextmenu);
        inviteFriendsContextMenu.setTitle(getString(R.string.invite_more_friends));
        inviteFriendsContextMenu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
            @Override
            public void onIconContextItemSelected(MenuItem item, Object info) {
                switch (item.getItemId()) {
                    case R.id.action_invite_contacts:
                        showEmailInvitationDialog();
                        break;
                    case R.id.action_invite_email_single:
                        MyFriendsHelper.inviteBySingleEmailDialog(MapsActivity.this, MapsActivityHelper.myProfile.getDisplayName(), MapsActivityHelper.myProfile.getDisplayEmail(), "");
                        break;
                    case R.id.action_invite_facebook:
                        if (FacebookHelper.isFacebookLoggedIn()) {
                            inviteByFacebook();
                        } else {
                            // Without a Facebook session the flag is set and login starts; the
                            // login success callback then opens the invite dialog.
                            inviteByFacebookWhenLogged = true;
                            facebookRegisterCallbackManager();
                            FacebookHelper.signInFacebook(MapsActivity.this);
                        }
                        break;
                    case R.id.action_invite_myfrap_device:
                        showDeviceInvitationDialog();
                        break;
                    // Sends a plain-text invitation through the system chooser.
                    case R.id.action_invite_share:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain"); // Set the MIME type
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_myfrap_subject));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_myfrap_text));
                        // Create a chooser with the share intent
                        Intent chooserIntent = Intent.createChooser(shareIntent, "Invitation");
                        startActivity(chooserIntent);
                        break;
                }
            }
        });
        inviteFriendsContextMenu.show();
    }

    /**
     * Opens the invite-by-device-id dialog with the current profile's name and email.
     */
    private void showDeviceInvitationDialog() {
        if (isFinishing()) return;
        MyFriendsHelper.inviteDeviceById(MapsActivity.this, MapsActivityHelper.myProfile.getDisplayName(), MapsActivityHelper.myProfile.getDisplayEmail(), "");
    }

    /**
     * Opens the Facebook app-invite dialog when the SDK can show it. Otherwise the first failure
     * tries login once more and the next shows an error and resets the flag, so the two alternate.
     */
    private void inviteByFacebook() {
        // Check if AppInviteDialog is available
        if (AppInviteDialog.canShow()) {
            AppInviteContent content =
                    new AppInviteContent.Builder()
                            .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                            .setPreviewImageUrl("http://tracker.example/logo400.png")
                            .setPromotionDetails(getString(R.string.facebook_invitation_message), "MyFrap")
                            .build();
            AppInviteDialog appInviteDialog = new AppInviteDialog(this);
            appInviteDialog.registerCallback(callbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            Log.d(TAG, "onSuccess result = " + result.getData().toString());
                            AlertDialogHelper.showInformationMessage(MapsActivity.this, getString(R.string.facebook_invitiation_sent), getString(R.string.facebook_invitiation_sent_message));
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "onCancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.d(TAG, "onError message = " + e.getMessage());
                            AlertDialogHelper.showInformationMessage(MapsActivity.this, getString(R.string.facebook_invitiation_sending_error), getString(R.string.facebook_invitiation_sending_error_message) + " " + e.getMessage());
                        }
                    });
            appInviteDialog.show(content);
        } else {
            if (triedToSignInFacebookAgain == false) {
                triedToSignInFacebookAgain = true;
                FacebookHelper.signInFacebook(this);
            } else {
                triedToSignInFacebookAgain = false; //reset
                AlertDialogHelper.showInformationMessage(this, getString(R.string.facebook_invitiation_cannot_show), getString(R.string.facebook_invitiation_cannot_show_message));
            }
        }
    }

    /**
     * Matching needs the user's email. Without it, the showDialog flag decides whether the user is
     * asked to sign in with Google.
     */
    private void synchronizeFriends(boolean showDialog) {
        if (MapsActivityHelper.myProfile.getDisplayEmail() != null && MapsActivityHelper.myProfile.getDisplayEmail().isEmpty() == false) {
            processGoogleContactList(MapsActivityHelper.myProfile.getDisplayName(), MapsActivityHelper.myProfile.getDisplayEmail());
        } else if (showDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.please_signin));
            builder.setMessage(getString(R.string.synchronization_failed) + " " + getString(R.string.text_cant_determine_email))
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_signin, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            signInGooglePlus();
                        }
                    }).setNegativeButton(R.string.text_close, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            final AlertDialog alert = builder.create();

            alert.show();

        }
    }

    /**
     * Shares the last position reported by the map's location layer, or shows an unknown-location
     * message if none is known yet.
     */
    private void shareMyCurrentLocation() {
        if (MapsActivityHelper.myProfile.location == null) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.unknown_location), getString(R.string.unknown_location_message));
            return;
        }
        AlertDialogHelper.showShareLocationMapDialog(this, getString(R.string.share_my_location_via), MapsActivityHelper.myProfile.location.getLatitude(), MapsActivityHelper.myProfile.location.getLongitude(), "");
    }

    /**
     * The back key closes the search first, then the drawer, then goes back to Home from another
     * drawer item; only on Home does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (searchView.isOpen()) {
            // Close the search on the back button press.
            searchView.closeSearch();
            return;
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
            return;
        } else if (shouldLoadHomeFragOnBackPress) {
            // checking if user is on other navigation menu
            // rather than home
            if (navItemIndex != 0) {
                navItemIndex = 0;
                CURRENT_TAG = TAG_HOME;
                loadHomeFragment();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * The menu is kept so that operating-mode changes can reach its first item later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        mOptionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_find_by_address) {
            openAutocompleteActivity();
            return true;
        }

        if (id == R.id.action_zoom_show_all) {
            zoomMapToFitAllMarkers();
            dialogIfLocationDisabled();
            return true;
        }

        // The operating mode cycles 0 → 1 → 2 → 0 with each tap, and applyNewOperatingMode applies
        // the new value.
        if (id == R.id.action_map_operating_mode) {
            if (currentOperatingMode == 0) {
                currentOperatingMode += 1;
                applyNewOperatingMode(item);
            } else if (currentOperatingMode == 1) {
                currentOperatingMode += 1;
                applyNewOperatingMode(item);
            } else
            {
                currentOperatingMode = 0;
                applyNewOperatingMode(item);
            }
            return true;
        }

        // The lock icon follows the toggle. The wake lock is not reference counted, so release
        // undoes any earlier acquires.
        if (id == R.id.action_lock_screen) {
            keepScreenAlive = !keepScreenAlive;
            if (keepScreenAlive == true) {
                item.setIcon(R.drawable.lock_outline);
                wake_lock.acquire();
                Toast.makeText(getApplicationContext(), R.string.screen_lock_accuired, Toast.LENGTH_LONG).show();
            } else {
                item.setIcon(R.drawable.lock_open_outline);
                wake_lock.release();
                Toast.makeText(getApplicationContext(), R.string.screen_lock_released, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        // These two items only show a toast and fall through to the default handling.
        if (id == R.id.action_mark_all_read) {
            Toast.makeText(getApplicationContext(), "All notifications marked as read!", Toast.LENGTH_LONG).show();
        }

        if (id == R.id.action_clear_notifications) {
            Toast.makeText(getApplicationContext(), "Clear all notifications!", Toast.LENGTH_LONG).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the reload delay and the location listener delay for the current mode and broadcasts
     * the listener delay. Mode 0: 180,000 ms and 120,000 ms; mode 1: 60,000 ms and 45,000 ms; mode
     * 2: 15,000 ms and 7,000 ms, with the icon blinking.
     */
    private void applyNewOperatingMode(MenuItem item) {
        // Starts at the mode 0 listener delay, which also applies to any mode value outside 0 to
        // 2.
        long LOCATION_LISTENER_DELAY = 1000 * 60 * 2;
        switch (currentOperatingMode) {
            case 0:
                OPERATING_MODE_MARKERS_RELOADER_DELAY = 1000 * 60 * 3;
                LOCATION_LISTENER_DELAY = 1000 * 60 * 2;
                Toast.makeText(getApplicationContext(), R.string.operating_mode0, Toast.LENGTH_LONG).show();
                item.setIcon(R.drawable.ic_numeric_1_circle_outline_black_24dp);
                stopIconBlinking(item);
                break;
            case 1:
                OPERATING_MODE_MARKERS_RELOADER_DELAY = 1000 * 60 * 1;
                LOCATION_LISTENER_DELAY = 1000 * 45 * 1;
                Toast.makeText(getApplicationContext(), R.string.operating_mode1, Toast.LENGTH_LONG).show();
                item.setIcon(R.drawable.ic_numeric_2_circle_outline_black_24dp);
                stopIconBlinking(item);
                break;
            case 2:
                OPERATING_MODE_MARKERS_RELOADER_DELAY = 1000 * 15;
                LOCATION_LISTENER_DELAY = 1000 * 7;
                Toast.makeText(getApplicationContext(), R.string.operating_mode2, Toast.LENGTH_LONG).show();
                item.setIcon(R.drawable.ic_numeric_3_circle_outline_black_24dp);
                interruptBlinking = false;
                createIconBlinking(item, true);
                break;
        }
        // Listeners for "change-location-listener-delay" receive the delay in milliseconds as a
        // long extra.
        Intent intent = new Intent("change-location-listener-delay");
        intent.putExtra("delay", LOCATION_LISTENER_DELAY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Moves the camera to show every marker held by the clustering algorithm, with padding of 20%
     * of the screen width (216 px on a 1080 px wide screen).
     */
    private void zoomMapToFitAllMarkers() {
        if (MapsActivityHelper.mAllFriendsMarkers.isEmpty()) return;
        if (mClusterManager == null) return;
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Only items in the cluster are included, so friends hidden by the search text do not
            // widen the view.
            Collection<MyFriend> markers = mClusterManager.getAlgorithm().getItems();
            for (MyFriend marker : markers) {
                builder.include(marker.getPosition());
            }
            // build throws IllegalStateException when no position was included, for example when
            // every known friend is filtered out; the catch below handles this.
            LatLngBounds bounds = builder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            int padding = (int) (width * 0.20);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mMap.animateCamera(cu);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * The map counts as set up once the ClusterManager exists.
     */
    private boolean isGMapFullyInitialized() {
        return mClusterManager != null;
    }

    /**
     * Keeps the map and continues the setup only with a valid backend session; otherwise sign-in
     * opens and the setup waits for continueInitializationInternet.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "OnMapReady");
        mMap = googleMap;
        if (MapsActivityHelper.myProfile.backedSessionValid() == false) {
            launchSignInActivity();
            return;
        }
        intializeGMap();
    }

    /**
     * Builds a new ClusterManager and PersonRenderer on the map and routes camera, marker and
     * info-window events through them. It also sets up the long-press menu, the own-location and
     * camera listeners, fetches friends, draws saved places and clusters.
     */
    private void intializeGMap() {
        if (this.mMap == null) return;

        mClusterManager = new ClusterManager<MyFriend>(this, mMap);

        mClusterPersonRenderer = new PersonRenderer(this, mMap, mClusterManager, this);
        mClusterManager.setRenderer(mClusterPersonRenderer);

        // The ClusterManager has to receive camera-idle and marker events so it can re-cluster and
        // dispatch clicks to the listeners below.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng latLng) {
                openMapContextMenu(latLng);
            }

        });

        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyFriend>() {
            @Override
            public boolean onClusterClick(final Cluster<MyFriend> cluster) {
                Toast.makeText(MapsActivity.this, mClusterPersonRenderer.generateTitle(cluster), Toast.LENGTH_SHORT).show();
                // A cluster tap opens a picker of its members and zooms to fit them with 100 px
                // padding.
                showMarkerContextMenu(cluster);

                // Create the builder to collect all essential cluster items for the bounds.
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (ClusterItem item : cluster.getItems()) {
                    builder.include(item.getPosition());
                }
                // Get the LatLngBounds
                final LatLngBounds bounds = builder.build();

                // Animate camera to the bounds
                try {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        mClusterManager.setOnClusterInfoWindowClickListener(new ClusterManager.OnClusterInfoWindowClickListener<MyFriend>() {
            @Override
            public void onClusterInfoWindowClick(Cluster<MyFriend> cluster) {
            }
        });
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyFriend>() {
            @Override
            public boolean onClusterItemClick(final MyFriend item) {
                Toast.makeText(MapsActivity.this, mClusterPersonRenderer.generateTitle(item) + " " + getString(R.string.opening_options_menu), Toast.LENGTH_SHORT).show();
                if (item != null) {
                    // Tapping a device or campaign refreshes server data before its menu opens.
                    if (item.getContactType() == MyFriend.FriendContactType.DEVICE || item.getContactType() == MyFriend.FriendContactType.CAMPAIGN)
                        continueInitializationInternet();
                }
                showMarkerContextMenu(item);
                // Returning false leaves the click unconsumed, so the map's default marker
                // handling also runs.
                return false;
            }
        });
        mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MyFriend>() {
            @Override
            public void onClusterItemInfoWindowClick(MyFriend item) {
            }
        });

        // Any pending move target is cleared when the map is built again.
        if (whenLoadedMoveToLocation != null) {
            whenLoadedMoveToLocation = null;
        }

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Each location layer fix becomes the profile location, redraws the distance line
                // to the selected friend and moves the user's own marker.
                MapsActivityHelper.myProfile.location = location;

                MyFriend linedTo = null;
                if (dialogActionProcessor.getDrawingLineToMyFriendUID() != null)
                    linedTo = MapsActivityHelper.mAllFriendsMarkers.get(dialogActionProcessor.getDrawingLineToMyFriendUID());
                dialogActionProcessor.redrawDistanceLineFrom(MapsActivityHelper.myProfile.location.getLatitude(), MapsActivityHelper.myProfile.location.getLongitude(), linedTo, mMap);

                moveMyMarkerToBlueDot(MapsActivityHelper.myProfile.location.getLatitude(), MapsActivityHelper.myProfile.location.getLongitude());
            }
        });

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                Log.d("Camera postion change" + "", position + "");
                // Every camera move starts a reverse-geocode request for the new center.
                mCenterLatLong = position.target;

                try {

                    Location centerLocation = new Location("");
                    centerLocation.setLatitude(mCenterLatLong.latitude);
                    centerLocation.setLongitude(mCenterLatLong.longitude);
                    startIntentService(centerLocation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Stop here if no location permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Without either location permission the setup stops here, so no friend fetch, places
            // or polygon clicks are set up.
            return;
        }
        // This is the point where friends are fetched once the map exists.
        if (canAccessInternet())
            continueInitializationInternet();

        redrawMyPlacesOnTheMap();

        // Tapping an accuracy polygon opens the menu of the friend it belongs to.
        mMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                MyFriend myFriend = findUserRelatedToPolygon(polygon);
                if (myFriend == null) return;
                showMarkerContextMenu(myFriend);
            }
        });

        mClusterManager.cluster();
    }

    /**
     * Finds the friend whose stored accuracy polygon has the same id as the tapped one, checking
     * every known friend; returns null if none matches.
     */
    private MyFriend findUserRelatedToPolygon(Polygon polygon) {
        for (final MyFriend myFriend : MapsActivityHelper.mAllFriendsMarkers.values()) {
            if (dialogActionProcessor.accuracyPolygons.containsKey((myFriend.uniqueStirngKey())))
            {
                Polygon poly = dialogActionProcessor.accuracyPolygons.get((myFriend.uniqueStirngKey()));
                if (poly.getId().equals(polygon.getId()))
                    return myFriend;
            }
        }
        return null;
    }

    /**
     * Moves the user's own marker to a location fix. The own key is found once by matching the
     * profile email, with the last match winning. The updated marker is then broadcast as a
     * position event, so it goes through the same receiver path as friends.
     */
    private void moveMyMarkerToBlueDot(double latitude, double longitude) {
        if (MapsActivityHelper.myProfile.uniqueKey == null || MapsActivityHelper.myProfile.uniqueKey.isEmpty()) {
            String myEmail = MapsActivityHelper.myProfile.getDisplayEmail();
            if (myEmail != null && myEmail.isEmpty() == false) {
                for (final MyFriend existingFriend : MapsActivityHelper.mAllFriendsMarkers.values()) {
                    if (existingFriend.user_email.equals(myEmail))
                        MapsActivityHelper.myProfile.uniqueKey = existingFriend.uniqueStirngKey();
                }
            }
        }
        // Without a key, or when the key no longer has a marker, nothing is broadcast.
        if (MapsActivityHelper.myProfile.uniqueKey != null && MapsActivityHelper.myProfile.uniqueKey.isEmpty() == false) {
            MyFriend myFriend = MapsActivityHelper.mAllFriendsMarkers.get(MapsActivityHelper.myProfile.uniqueKey);
            if (myFriend != null) {
                Intent intent = new Intent("friend-new-pos-event");
                myFriend.setLatlonAndGpsLoc(new LatLng(latitude, longitude));
                myFriend.toIntent(intent, false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Shows a picker of a cluster's members; choosing one opens that friend's menu.
     */
    private void showMarkerContextMenu(Cluster<MyFriend> cluster) {
        if (cluster == null)
            return;
        final List<MyFriend> myfriends = new ArrayList<MyFriend>();
        for (MyFriend myFriend : cluster.getItems()) {
            myfriends.add(myFriend);
        }
        MyFriendsContextMenu myFriendsContextMenu = new MyFriendsContextMenu(this, myfriends);
        myFriendsContextMenu.setTitle(getString(R.string.text_select_person));
        myFriendsContextMenu.setOnMyFriendContextItemSelectedListener(new MyFriendsContextMenu.MyFriendsContextItemSelectedListener() {
            @Override
            public void onIconContextItemSelected(MenuItem item, Object info) {
                final int id = item.getItemId();
                // Item ids are positions in the members list.
                if (id < myfriends.size()) {
                    showMarkerContextMenu(myfriends.get(id));
                }
            }
        });
        myFriendsContextMenu.show();
    }

    /**
     * A long press opens the menu dialog with the pressed coordinates and the profile.
     */
    private void openMapContextMenu(LatLng latLng) {
        Intent intent = new Intent(this, DeviceContextMenuDialog.class);
        intent.putExtra("map_position_lat", latLng.latitude);
        intent.putExtra("map_position_lon", latLng.longitude);
        MapsActivityHelper.myProfile.toIntent(intent);
        startActivity(intent);
    }


    /**
     * Opens a friend's menu dialog after checking whether CR mode is still active, which may also
     * restore the earlier operating mode.
     */
    private void showMarkerContextMenu(MyFriend selectedItem) {
        if (selectedItem != null) {
            selectedItem.validateCrModeStillActive();
            checkPreviousOperatingMode(selectedItem);

            Intent intent = new Intent(this, DeviceContextMenuDialog.class);
            selectedItem.toIntent(intent, true);
            MapsActivityHelper.myProfile.toIntent(intent);
            startActivity(intent);
        }

    }

    /**
     * Forces mode 2 for a CR request. The mode is saved only when none is saved yet, so repeated
     * requests keep the original: from mode 1 the saved mode becomes 1, and a second request
     * leaves it at 1.
     */
    private void enableFastTrackignForCRCommand() {
        if (mOptionsMenu != null) {
            if (previousOperatingMode == -1)
                previousOperatingMode = currentOperatingMode;
            currentOperatingMode = 2;
            applyNewOperatingMode(mOptionsMenu.getItem(0));
        }
    }

    /**
     * Sends a disconnect request for a friend in the background; on success the friend is removed
     * from the map.
     */
    private void RemoveUserDevice(final MyFriend myFriend) {
        final String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), MapsActivity.this);
        final Long user_id = myFriend.user_id;
        RemoveUserRelationRequestTask removeUserRequestTask = new RemoveUserRelationRequestTask(uniqueDeviceUID, user_id);
        removeUserRequestTask.execute();
    }

    /**
     * Built once in onCreate from the device manager and then kept.
     */
    private WatchDeviceParser mDeviceProtocolParser;

    /**
     * Creates the device manager if needed, because onStop disposes of it and sets it to null.
     */
    private void recreateDeviceManager() {
        if (this.mDeviceManager == null)
            this.mDeviceManager = new WatchDeviceTCPIPManager(this, this, this);
    }

    /**
     * Asks before changing a device's pedometer. A pending request only shows a notice. Unknown or
     * disabled offers to enable, and enabled offers to disable. The state is set to requested
     * before the command is sent, so a second tap shows the notice.
     */
    private void processPedometerMode(final MyFriend selectedFriend) {
        if (selectedFriend.pedometerMode == MyFriend.PedometerMode.PedoRequested) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.pedometer_requested), getString(R.string.pedometer_requested_message));
            return;
        }
        if (selectedFriend.pedometerMode == MyFriend.PedometerMode.PedoUnknown || selectedFriend.pedometerMode == MyFriend.PedometerMode.PedoDisabledOrNotMoving) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
            builder.setTitle(R.string.pedometer_enable);
            builder.setMessage(R.string.pedometer_enable_message).setCancelable(false).setNegativeButton(R.string.text_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.text_enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    recreateDeviceManager();
                    // The command is built from the device password and email, and is sent to the
                    // device's phone number.
                    String cmdenabletracking = mDeviceProtocolParser.generateRequestPedo(selectedFriend.devicePassword, selectedFriend.user_email, true);
                    mDeviceManager.registerMessageReceivers();
                    selectedFriend.pedometerMode = MyFriend.PedometerMode.PedoRequested;
                    mDeviceManager.sendCommand(selectedFriend.phone_number, selectedFriend.user_email, cmdenabletracking, WatchDeviceParser.ReqType.REQ_PEDO);
                }
            });

            final AlertDialog alert = builder.create();

            alert.show();
        }
        if (selectedFriend.pedometerMode == MyFriend.PedometerMode.PedoEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
            builder.setTitle(R.string.pedometer_disable);
            builder.setMessage(R.string.pedometer_disable_message).setCancelable(false).setNegativeButton(R.string.text_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.text_disable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    recreateDeviceManager();
                    String cmdenabletracking = mDeviceProtocolParser.generateRequestPedo(selectedFriend.devicePassword, selectedFriend.user_email, false);
                    mDeviceManager.registerMessageReceivers();

                    selectedFriend.pedometerMode = MyFriend.PedometerMode.PedoRequested;
                    mDeviceManager.sendCommand(selectedFriend.phone_number, selectedFriend.user_email, cmdenabletracking, WatchDeviceParser.ReqType.REQ_PEDO);
                }
            });

            final AlertDialog alert = builder.create();

            alert.show();
        }
    }

    /**
     * Created by recreateDeviceManager and disposed of in onStop; code that uses it creates it
     * first.
     */
    private WatchDeviceManager mDeviceManager;

    /**
     * Once connected, moves the map to the last known fix if there is one, then asks for
     * high-accuracy updates every 10 s, with 5 s as the shortest gap.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Without either location permission, no last fix is read and no updates are requested.
        Location mCurrentLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        if (mCurrentLocation != null) {
            changeMap(mCurrentLocation);
            Log.d(TAG, "ON connected");

        } else {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        try {
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A suspended connection is opened again right away.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        mGoogleApiClient.connect();
    }

    /**
     * Handles a fused location fix: it moves the map, broadcasts the fix as
     * "activity-location-changed" and then removes the updates, so each request delivers one fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            if (location != null) {
                changeMap(location);
                Intent intent = new Intent("activity-location-changed");
                intent.putExtra("lat", location.getLatitude());
                intent.putExtra("lon", location.getLongitude());
                intent.putExtra("accuracy", location.getAccuracy());
                intent.putExtra("speed", location.getSpeed());
                intent.putExtra("altitude", location.getAltitude());
                intent.putExtra("loc_provider", location.getProvider());
                intent.putExtra("locationdate", location.getTime());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the Google Play Services error dialog for the failure code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
    }

    /**
     * Restores the session and connects the API client. With a valid session it tries a silent
     * Google sign-in; a cached result is handled at once, and otherwise a progress dialog waits
     * for the callback. It also reminds the user about private mode and redraws saved places.
     */
    @Override
    protected void onStart() {
        // Cleared before super so photo loads that start during startup are not skipped.
        activityPausedOrStopped = false;
        super.onStart();
        MapsActivityHelper.myProfile.initSessionKeyFromStorage(this);
        GoogleApiHelper.connectApiClient(mGoogleApiClient);
        if (mGoogleApiClient != null && MapsActivityHelper.myProfile.backedSessionValid()) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            if (opr.isDone()) {
                // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                // and the GoogleSignInResult will be available instantly.
                Log.d(TAG, "Got cached sign-in");
                GoogleSignInResult result = opr.get();
                handleSignInResult(result);
            } else {
                // If the user has not previously signed in on this device or the sign-in has expired,
                // this asynchronous branch will attempt to sign in the user silently.
                showProgressDialog();
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        hideProgressDialog();
                        handleSignInResult(googleSignInResult);
                    }
                });
            }
        }

        // The private-mode reminder appears when 1000*60*60*24*14 = 1,209,600,000 ms (14 days)
        // have passed since the last one; this still fits in an int. A stored 0 shows it at the
        // first start.
        if (SettingsHelper.isPrivateModeEnabled(this)) {
            long lastTime = SettingsHelper.readLastTimestamp(this, "ask2disablePrivate");
            if (System.currentTimeMillis() - lastTime >= 1000 * 60 * 60 * 24 * 14) {
                SettingsHelper.storeLastTimestamp(this, "ask2disablePrivate");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.private_mode);
                builder.setMessage("Private mode is currently enabled, so your friends can't see your location changes.").setCancelable(false).setPositiveButton("Switch to public", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        tooglePrivateModeFlag();
                    }
                }).setNegativeButton("Stay private", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }

        redrawMyPlacesOnTheMap();
        // A watch message stored for startup is shown once and then removed.
        showQueuedMessages();
    }

    private void showQueuedMessages() {
        Pair<MyCommandServiceTaskResult, String> result = SettingsHelper.getShowWatchOfflineMessageOnStartup(this);
        if (result != null) {
            AlertDialogHelper.showWatchResponseMessage(this, result.first, result.second);
            SettingsHelper.removeShowWatchOfflineMessageOnStartup(this);
        }
    }

    /**
     * True once the introduction screen has stored its "showed" flag.
     */
    private boolean isHowToStartNewDialogShowed() {
        SharedPreferences pref = getSharedPreferences("howtostart_settings", Context.MODE_PRIVATE);
        return pref.getBoolean("showed", false);
    }

    /**
     * Stores whether contact sync is on; isContactsSynchronizationEnabled reads it back with a
     * default of off.
     */
    public void setSynchronizationEnabled(boolean isEnabled) {
        SharedPreferences pref = getSharedPreferences("contacts_sync_enabled", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("syncenabled", isEnabled);
        editor.commit();
    }

    private boolean isContactsSynchronizationEnabled() {
        SharedPreferences pref = getSharedPreferences("contacts_sync_enabled", Context.MODE_PRIVATE);
        return pref.getBoolean("syncenabled", false);
    }

    /**
     * No stored last check (0) means contacts were never matched.
     */
    private boolean isFirstLaunch() {
        SharedPreferences pref = getSharedPreferences("gplus_imported_contacts", Context.MODE_PRIVATE);
        Long lastCheck = pref.getLong("lastcheck", 0);
        return lastCheck.longValue() == 0;
    }

    /**
     * True only when a check exists and is more than 1000*60*60*10 = 36,000,000 ms old. A stored 0
     * gives false, and the first sync is offered elsewhere.
     */
    private boolean shoudlSyncContactsAgain() {
        SharedPreferences pref = getSharedPreferences("gplus_imported_contacts", Context.MODE_PRIVATE);
        long lastCheck = pref.getLong("lastcheck", 0);
        // synchronize again when the last check is older than 10 hours
        boolean expired = System.currentTimeMillis() - lastCheck > 1000 * 60 * 60 * 10;
        return lastCheck > 0 && expired;
    }

    /**
     * One progress dialog is built on first use and reused, and it is not shown on a finishing
     * activity.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Loading....");
            mProgressDialog.setIndeterminate(true);
        }
        if (!isFinishing())
            mProgressDialog.show();
    }

    /**
     * hide keeps the dialog for reuse; onStop dismisses it.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }

    /**
     * Marks the screen visible, starts the reload timer and device message receivers, and takes
     * the wake lock again if the toggle is on. Without a valid session it opens sign-in and skips
     * the campaign lookup.
     */
    @Override
    protected void onResume() {
        activityPausedOrStopped = false;
        super.onResume();
        searchView.activityResumed();
        // The reload timer runs only between onResume and onPause.
        startRefreshTimer();
        MyApplication.mainMapActivityResumed();
        hideProgressDialog();
        recreateDeviceManager();
        mDeviceManager.registerMessageReceivers();
        if (keepScreenAlive) {
            wake_lock.acquire();
        }
        if (MapsActivityHelper.myProfile.backedSessionValid() == false) {
            launchSignInActivity();
            return;
        }
        checkAvailableCampaigns();
    }

    private void clearHistory() {
        searchView.clearHistory();
    }

    private void clearSuggestions() {
        searchView.clearSuggestions();
    }

    private void clearAll() {
        searchView.clearAll();
    }

    /**
     * Clears search suggestions, marks the screen not visible and stops the reload timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        searchView.clearSuggestions();
        MyApplication.mainMapActivityPaused();
        stopRefreshTimer();
    }

    /**
     * Cancels the contact matching tasks, disposes of the device manager, releases the wake lock,
     * clears header image loads, disconnects the API client and dismisses the progress dialog.
     */
    @Override
    protected void onStop() {
        activityPausedOrStopped = true;
        if (mLocalContactsReaderTask != null)
            mLocalContactsReaderTask.cancel(true);
        if (mGooglePlusContactsTask != null)
            mGooglePlusContactsTask.cancel(true);
        // The manager is set to null here, so later users must call recreateDeviceManager first.
        if (mDeviceManager != null) {
            mDeviceManager.unregisterMessageReceivers();
            mDeviceManager.Dispose();
            mDeviceManager = null;
        }
        super.onStop();
        if (wake_lock.isHeld()) {
            wake_lock.release();
            Log.d(TAG, "Releasing wake lock");
        }
        for (final MyFriend myFriend : MapsActivityHelper.mAllFriendsMarkers.values()) {
            if (myFriend.getContactType() == MyFriend.FriendContactType.DEVICE) {
                String phone_number = myFriend.phone_number;
            }
        }
        Glide.clear(imgProfile);
        Glide.clear(imgNavHeaderBg);
        GoogleApiHelper.disconnectApiClient(mGoogleApiClient);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Releases the receivers onCreate registered, so an instance replaced (e.g. on rotation) no
     * longer handles events.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(mFriendPositionMessageReceiver);
        manager.unregisterReceiver(mMatchedNewFriendsMessageReceiver);
        manager.unregisterReceiver(mZoomToLocationMessageReceiver);
        manager.unregisterReceiver(mShowMessageBoxMessageReceiver);
        manager.unregisterReceiver(mSignInGooglePlusMessageReceiver);
        manager.unregisterReceiver(mGMapActionsMessageReceiver);
        manager.unregisterReceiver(mInviteSingleContactMessageReceiver);
        manager.unregisterReceiver(mClearTheMapMessageReceiver);
        manager.unregisterReceiver(mInviteDeviceMessageReceiver);
        manager.unregisterReceiver(mRegisterNewDeviceMessageReceiver);
        manager.unregisterReceiver(mSynchronizeContactsMessageReceiver);
        super.onDestroy();
    }

    /**
     * Fetches all friends for this device from the registerdevice endpoint, adding "?getconfig=1"
     * when configuration sharing is on. Each hit is broadcast as a position event, so server data
     * goes through the same receiver path as live updates.
     */
    public class InitialFriendsRequestTask extends AsyncTask<String, String, String> {
        private Boolean showLastGPS = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The preference is read on the UI thread before the background work starts.
            showLastGPS = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("showLastGPS", true);
        }

        @Override
        protected String doInBackground(String... uri) {
            String responseString;
            String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), MapsActivity.this);
            HttpConnectionResult conResult = HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + "/registerdevice/" + uniqueDeviceUID + (LocalConfiguration.SHARING_DEVICE_CONFIGURATION ? "?getconfig=1" : ""));
            conResult.processUnauthorized(MapsActivity.this);
            responseString = HttpHelper.readFromHttpStandardOutput(conResult.is);
            // Broadcasting from the background thread is allowed; LocalBroadcastManager delivers
            // to the receivers on the main thread.
            broadcastFriends(responseString);
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        private void broadcastFriends(String data) {
            try {
                JSONObject jsonResponse = new JSONObject(data);
                // getJSONArray throws when "hits" is missing, and the outer catch ends the whole
                // broadcast.
                JSONArray jsonArray = jsonResponse.getJSONArray("hits");

                MyFriend myFriendFromJson;

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        myFriendFromJson = MyFriend.fromJson(jsonObject, showLastGPS, false);
                        // Hits without a parsed friend or with an empty email are skipped, because
                        // the receiver and cache rely on the email.
                        if (myFriendFromJson == null || myFriendFromJson.user_email.isEmpty() == true)
                            continue;
                        Intent intent = new Intent("friend-new-pos-event");
                        try {
                            // When a hit carries a "config_json" object, its values are merged in.
                            // Head icon and name are replaced only when the config value is
                            // non-empty, and the merged friend is written to the cache.
                            if (jsonObject.has("config_json") && jsonObject.isNull("config_json") == false && (jsonObject.get("config_json") instanceof JSONObject)) {
                                MyFriend myFriendFromJsonConfig = MyFriend.fromJson(jsonObject.getJSONObject("config_json"), false, true);
                                myFriendFromJson.updateByNewData(myFriendFromJsonConfig, true, false);
                                if (myFriendFromJsonConfig.fb_headicon != null && myFriendFromJsonConfig.fb_headicon.isEmpty() == false)
                                    myFriendFromJson.fb_headicon = myFriendFromJsonConfig.fb_headicon;
                                if (myFriendFromJsonConfig.user_name != null && myFriendFromJsonConfig.user_name.isEmpty() == false)
                                    myFriendFromJson.user_name = myFriendFromJsonConfig.user_name;
                                myFriendsCache.updateCacheByEmail(MapsActivity.this, myFriendFromJson);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        myFriendFromJson.toIntent(intent, false);
                        LocalBroadcastManager.getInstance(MapsActivity.this).sendBroadcast(intent);
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the device id and the friend's user id to the disconnect endpoint with a 12,000 ms
     * timeout, then removes the friend locally if the server reports success.
     */
    public class RemoveUserRelationRequestTask extends AsyncTask<String, String, String> {
        private final String android_id;
        private final Long user_id;
        private final String urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/disconnect/";

        public RemoveUserRelationRequestTask(String android_id, Long user_id) {
            this.android_id = android_id;
            this.user_id = user_id;
        }

        @Override
        protected String doInBackground(String... firstParam) {
            String responseString = "";
            try {
                JSONObject data = new JSONObject();
                data.put("uid", android_id);
                data.put("user_id", user_id);
                // A JSON build error leaves the response empty, and parsing that empty response in
                // removeFriendOnSuccess throws and is logged.
                HttpConnectionResult conResult = HttpHelper.openHttpsConnection(urlStr, data, 12000);
                conResult.processUnauthorized(MapsActivity.this);
                responseString = HttpHelper.readFromHttpStandardOutput(conResult.is);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            removeFriendOnSuccess(result);
        }

        private void removeFriendOnSuccess(String data) {
            try {
                JSONObject jsonResponse = new JSONObject(data);
                if (jsonResponse.has("success") && jsonResponse.getBoolean("success") == true) {
                    // The friend is looked up in the shared map by its user id as a string.
                    MyFriend myFriend = MapsActivityHelper.mAllFriendsMarkers.get(user_id.toString());
                    if (myFriend != null) {
                        removeMyFriendFromCluster(myFriend);
                        MapsActivityHelper.mAllFriendsMarkers.remove(myFriend.uniqueStirngKey());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes activity results in order: the Facebook callback manager sees every result first,
     * then speech input, place and alert edits, Google sign-in, the return from the sign-in screen
     * and the place search.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request code 42 carries speech results, and the first recognised phrase is put into the
        // search field.
        if (requestCode == 42 && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && results.size() > 0) {
                String query = results.get(0);
                if (!TextUtils.isEmpty(query)) {
                    searchView.setQuery(query, false);
                }
            }
            return;
        }
        // Results with the SMS_PERMS0 code are ignored.
        if (requestCode != SMS_PERMS0_REQUEST) {
            if (requestCode == MyPlacesListActivity.REQUEST_PLACE_EDIT) {
                if (data != null) {
                    MyPlace myPlace = MyPlace.fromIntent("", data.getExtras());
                    dialogActionProcessor.onActivityResult(requestCode, resultCode, myPlace);
                    redrawMyPlacesOnTheMap();
                }
            } else if (requestCode == MyAlertsListActivity.REQUEST_ALERT_EDIT) {
                // A saved alert redraws places and is sent to the server with the last stored
                // sign-in name and email.
                if (data != null) {
                    MyAlert myAlert = MyAlert.fromIntent(data.getExtras());
                    dialogActionProcessor.onActivityResult(requestCode, resultCode, myAlert);
                    redrawMyPlacesOnTheMap();
                    String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), MapsActivity.this);
                    SharedPreferences preferences = getSharedPreferences("last_signin_values", MODE_PRIVATE);
                    String displayName = preferences.getString("displayName", "");
                    String displayEmail = preferences.getString("displayEmail", "");
                    String urlProfileImg = preferences.getString("urlProfileImg", "");
                    AlertSendToServerTask task = new AlertSendToServerTask(this, this, uniqueDeviceUID, displayName, displayEmail, myAlert);
                    task.execute();
                    Toast.makeText(this, R.string.geofence_alert_successfully_saved_message, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == GoogleApiHelper.RC_SIGN_IN) {
                GoogleSignInResult result = GoogleApiHelper.getSignInResult(data);
                handleSignInResult(result);
            } else if (requestCode == 9022) {
                // continue with the signed in account
                continueInitializationInternet();
            } else if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
                // A chosen place moves the camera to it at zoom 19 with a 70° tilt. The location
                // layer is turned on only when location permission is granted, and without it the
                // method returns before moving.
                if (resultCode == RESULT_OK) {
                    Place place = PlaceAutocomplete.getPlace(mContext, data);
                    LatLng latLng = place.getLatLng();
                    CameraPosition mCameraPosition = new CameraPosition.Builder().target(new LatLng(latLng.latitude, latLng.longitude)).zoom(19f).tilt(70).build();
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mMap.setMyLocationEnabled(true);
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(mContext, data);
            }
        }
    }

    /**
     * Circles and label markers drawn for saved places, kept so each redraw can remove the old
     * ones first.
     */
    private List<Circle> placeCircles = new ArrayList<Circle>();
    private List<Marker> placeDescriptions = new ArrayList<Marker>();

    /**
     * Redraws the user's saved places as circles with text labels. The old overlays are removed
     * first, so repeated calls do not stack. Nothing is drawn when the showPlaces preference is
     * off.
     */
    private void redrawMyPlacesOnTheMap() {
        if (mMap == null) return;
        // Places are stored per email, so the redraw waits until the profile has one.
        if (MapsActivityHelper.myProfile.getDisplayEmail() == null) return;
        MyPlacesCache placesCache = new MyPlacesCache(this);
        placesCache.takeOwnershipOverEmptyRecords(MapsActivityHelper.myProfile.getDisplayEmail());
        List<MyPlace> places = placesCache.getAllPlaces(MapsActivityHelper.myProfile.getDisplayEmail());

        for (Circle circle : placeCircles)
            circle.remove();
        placeCircles.clear();
        for (Marker marker : placeDescriptions)
            marker.remove();
        placeDescriptions.clear();
        Boolean showOnTheMap = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("showPlaces", true);
        if (showOnTheMap == true)
            for (MyPlace place : places) {
                // The radius is stored in kilometres and the map expects metres, so 0.5 becomes a
                // circle of 500 m.
                placeCircles.add(mMap.addCircle(new CircleOptions()
                        .center(new LatLng(place.getCenterLat(), place.getCenterLon()))
                        .radius(1000 * place.getCircleRadius())
                        .strokeWidth(2)
                        .strokeColor(Color.RED)
                        .fillColor(0x5500FF00)));
                BitmapDescriptor icon = GeoHelper.createPureTextIcon(this, place.placename, false);
                placeDescriptions.add(mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(place.getCenterLat(), place.getCenterLon()))
                        .icon(icon)));
            }
    }

    /**
     * Drops a marker from 100 px above its position with a bounce over 1,500 ms, redrawing about
     * every 16 ms until the interpolation reaches 1.
     */
    private void animateMarker(final Marker marker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection projection = mMap.getProjection();
        Point startPoint = projection.toScreenLocation(marker.getPosition());
        startPoint.offset(0, -100);
        final LatLng startLatLng = projection.fromScreenLocation(startPoint);
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(elapsed / 1500f);
                // Each frame blends between the start and the marker's position, with weight t: t
                // = 0 puts it at the start and t = 1 at the target.
                double lng = t * marker.getPosition().longitude + (1 - t) * startLatLng.longitude;
                double lat = t * marker.getPosition().latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Glide target that stores a friend's downloaded photo and refreshes the icon of that friend
     * or of the cluster.
     */
    class MarkerBitmapTarget extends SimpleTarget<Bitmap> {
        private final String uid;
        private final Cluster<MyFriend> cluster;

        public MarkerBitmapTarget(String uid, Cluster<MyFriend> cluster) {
            this.uid = uid;
            this.cluster = cluster;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // Results that arrive after onStop, or after the friend was removed, are dropped.
            if (activityPausedOrStopped) return; //to not be on the screen
            MyFriend friend = MapsActivityHelper.mAllFriendsMarkers.get(uid);
            // The map may have been cleared (e.g. sign-out) while the photo was loading.
            if (friend == null) return;
            friend.setBitmap(resource);
            refreshClusterItemIcon(friend, cluster);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
        }
    }

    /**
     * Reverse-geocoding results come back on the main-thread handler and are stored in the address
     * fields.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives data sent from FetchAddressIntentService and stores the address fields.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            mAddressOutput = resultData.getString("pl.tormedor.myfrap2.RESULT_DATA_KEY");
            mAreaOutput = resultData.getString("pl.tormedor.myfrap2.LOCATION_DATA_AREA");
            mCityOutput = resultData.getString("pl.tormedor.myfrap2.LOCATION_DATA_CITY");
            mStreetOutput = resultData.getString("pl.tormedor.myfrap2.LOCATION_DATA_STREET");

            displayAddressOutput();

        }
    }

    protected String mAreaOutput;
    protected String mCityOutput;
    protected String mStreetOutput;
    protected String mAddressOutput;


    protected void displayAddressOutput() {
    }

    /**
     * Opens the full-screen place search limited to addresses. Results come back to
     * onActivityResult under REQUEST_CODE_AUTOCOMPLETE.
     */
    private void openAutocompleteActivity() {
        try {
            // The autocomplete activity requires Google Play Services to be available. The intent
            // builder checks this and throws an exception if it is not the case.
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS)
                    .build();
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                            .setFilter(typeFilter)
                            .build(this);
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play Services is either not installed or not up to date. Prompt
            // the user to correct the issue.
            GoogleApiAvailability.getInstance().getErrorDialog(this, e.getConnectionStatusCode(),
                    0 /* requestCode */).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates that Google Play Services is not available and the problem is not easily
            // resolvable.
            String message = getString(R.string.googleplay_services_not_available) + " " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);

            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks FetchAddressIntentService to reverse-geocode a location and passes mResultReceiver for
     * the reply.
     */
    protected void startIntentService(Location location) {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("pl.tormedor.myfrap2.RECEIVER", mResultReceiver);
        intent.putExtra("pl.tormedor.myfrap2.LOCATION_DATA_EXTRA", location);
        startService(intent);
    }

    /**
     * Reacts to a new own location. It redraws the distance line, stores the fix and picks a
     * camera target: a pending zoom request within its five-second window comes first; otherwise
     * the user's own position if zoomToMeWhenMapIsShowing is on, or else the first watch device.
     * It then requests the address.
     */
    private void changeMap(Location location) {

        Log.d(TAG, "Reaching map" + mMap);

        // Without either location permission the location layer cannot be turned on, so nothing
        // happens.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // check if map is created successfully or not
        if (mMap != null) {
            mMap.getUiSettings().setZoomControlsEnabled(false);

            MyFriend linedTo = null;
            if (dialogActionProcessor.getDrawingLineToMyFriendUID() != null)
                linedTo = MapsActivityHelper.mAllFriendsMarkers.get(dialogActionProcessor.getDrawingLineToMyFriendUID());
            dialogActionProcessor.redrawDistanceLineFrom(location.getLatitude(), location.getLongitude(), linedTo, mMap);

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            dialogActionProcessor.setLastKnownLocation(latLng);

            Boolean mustZoomToMyPosition = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("zoomToMeWhenMapIsShowing", true);
            // A pending zoom request overrides the preference and forces the zoom to its target.
            if (whenLoadedMoveToLocation != null && whenLoadedMoveToLocationExpire >= System.currentTimeMillis()) {
                latLng = whenLoadedMoveToLocation;
                mustZoomToMyPosition = true;
            }
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            if (mustZoomToMyPosition == true) {
                CameraPosition mCameraPosition = new CameraPosition.Builder().target(latLng).zoom(19f).tilt(70).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
            } else {
                // With zoom-to-me turned off and no watch device known, the camera stays where it
                // is.
                MyFriend myFriend = MapsActivityHelper.findFirstWatchDevice();
                if (myFriend != null) {
                    CameraPosition mCameraPosition = new CameraPosition.Builder().target(myFriend.getPosition()).zoom(19f).tilt(70).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
                }

            }
            // Address lookup runs for every fix, wherever the camera goes.
            startIntentService(location);
        } else {
            // Reaching this without a map shows a short error toast.
            Toast.makeText(getApplicationContext(), R.string.unable_to_create_maps, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void peopleClusterChanged(Set<? extends Cluster<MyFriend>> clusters) {

    }

    @Override
    public void showProgress(boolean enabled)
    {

    }

    @Override
    public void reloadMyAlerts() {

    }


    /**
     * Runs getAutocomplete on a background thread, since that call blocks while it waits for
     * predictions.
     */
    public class AutocompleteRequestTask extends AsyncTask<String, String, ArrayList<AutocompletePrediction>> {
        private final String filterText;

        public AutocompleteRequestTask(String text) {
            filterText = text;
        }

        @Override
        protected ArrayList<AutocompletePrediction> doInBackground(String... uri) {
            return getAutocomplete(filterText);
        }

        @Override
        protected void onPostExecute(final ArrayList<AutocompletePrediction> result) {
            super.onPostExecute(result);
        }
    }

}
