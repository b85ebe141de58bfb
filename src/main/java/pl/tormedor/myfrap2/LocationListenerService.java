/*
 * Runs a foreground service that listens to GPS and network location fixes, chooses which position
 * to report, and sends it through HttpHelper with time-based pacing. Fixes arrive in
 * MyLocationListener.onLocationChanged. A position broadcast by the map activity takes precedence
 * while it is recent; otherwise isBetterLocation decides whether the fix replaces
 * previousBestLocation. When a provider is enabled, GetLastLocation polls last-known fixes on
 * timer1 and passes one through mHandler. Every route ends in sendLocationRequest, whose 10-second
 * threshold is shared by all of them. The delay receiver registered in onCreate uses
 * locationManager and the listeners, which onStartCommand creates.
 */
package pl.tormedor.myfrap2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

import pl.tormedor.myfrap2.common.FileHelper;
import pl.tormedor.myfrap2.http.HttpHelper;

public final class LocationListenerService extends Service {


    public LocationManager locationManager;
    /**
     * Both flags are refreshed by updateProviderFlags. GetLastLocation reads them to decide which
     * providers to ask for a last-known fix.
     */
    boolean gps_enabled=false;
    boolean network_enabled=false;

    public MyLocationListener listenerGPS;
    public MyLocationListener listenerGSM;

    /**
     * Holds the fix most recently accepted by isBetterLocation. It stays null until the first fix
     * arrives, so that first fix is always accepted.
     */
    public Location previousBestLocation = null;
    /**
     * Holds only the latest fix rejected by isBetterLocation. It is compared again each time a new
     * best fix is accepted and is never cleared.
     */
    public Location previousSkippedLocation = null;
    /**
     * Records the wall-clock time of the last send from the best-location branch. Zero means
     * nothing has been sent from that branch yet.
     */
    private long previousBestLocationTimestamp = 0;

    public static final int NOTIFICATION_CANCEL_ROUTE = 1000;
    public static final int NOTIFICATION_BACKTO_ROUTE = 1001;

    private static final int ID_SERVICE = 1;
    /**
     * Sets the listeners' minimum update time in milliseconds. The same value is the
     * "significantly newer or older" window in isBetterLocation and the freshness window for the
     * activity map position. It is static, so a delay broadcast changes it for the whole process.
     */
    private static long CURRENT_LOCATION_LISTENER_DELAY0 = LocalConfiguration.CURRENT_LOCATION_LISTENER_DELAY0;
    /**
     * Derived from the listener delay and recomputed whenever a delay broadcast changes that
     * delay. It spaces out sends from onLocationChanged.
     */
    private static long SERVER_REQUEST_DELAY0 = LocalConfiguration.calcServerDelay(CURRENT_LOCATION_LISTENER_DELAY0);

    /**
     * Runs the GetLastLocation tasks on a background thread and is cancelled in
     * finalizeServiceWork.
     */
    Timer timer1;

    private String android_id;

    /**
     * Holds the latest position pushed by the map activity, together with the fix details sent
     * along with it.
     */
    class LocationFromActivityMapHolder {

        public LatLng locationFromActivityMap = null;
        /**
         * Set to this device's clock at receipt, not to the fix time. It stays 0 until the first
         * broadcast arrives.
         */
        public long locationFromActivityMapTimestamp = 0l;

        public Float accuracy = 0f;
        public Float speed = 0f;
        public Double altitude = 0d;
        public String loc_provider = "";
        public Long locationdate = 0L;
    }

    LocationListenerService.LocationFromActivityMapHolder mLocationFromActivityMapHolder = new LocationListenerService.LocationFromActivityMapHolder();


    /**
     * Reads the private-mode switch from its own preferences file, defaulting to false. The value
     * is sent with every position update.
     */
    public boolean isPrivateModeEnabled(){

        SharedPreferences sp = getSharedPreferences("priv_mode_enabled", MODE_PRIVATE);
        return sp.getBoolean("privmodeenabled", false);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundMadness();

        android_id = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);

        updateProviderFlags();

        timer1 = new Timer();

        // Both local receivers are unregistered in finalizeServiceWork. That keeps registration
        // and removal paired over the service lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mLocationDelayChangedMessageReceiver,
                new IntentFilter("change-location-listener-delay"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mActivityLocationChangedMessageReceiver,
                new IntentFilter("activity-location-changed"));
    }

    private void startForegroundMadness() {
        // Simple notification to start foreground service
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            Notification notification = new Notification();
            startForeground(ID_SERVICE, notification);
        }
        else {
            startForeground();
        }
    }


    private BroadcastReceiver mActivityLocationChangedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing numeric extras fall back to 0, and a missing provider string is stored as
            // null.
            Double lat = intent.getDoubleExtra("lat", 0);
            Double lon = intent.getDoubleExtra("lon", 0);
            Float accuracy = intent.getFloatExtra("accuracy", 0);
            Float speed = intent.getFloatExtra("speed", 0);
            Double altitude = intent.getDoubleExtra("altitude", 0);
            String loc_provider = intent.getStringExtra("loc_provider");
            Long locationdate = intent.getLongExtra("locationdate", 0);

            mLocationFromActivityMapHolder.locationFromActivityMap = new LatLng(lat, lon);
            // onLocationChanged compares this receipt time against the listener delay. While the
            // map position is recent enough, it overrides the service's own fixes.
            mLocationFromActivityMapHolder.locationFromActivityMapTimestamp = System.currentTimeMillis();

            mLocationFromActivityMapHolder.accuracy = accuracy;
            mLocationFromActivityMapHolder.speed = speed;
            mLocationFromActivityMapHolder.altitude = altitude;
            mLocationFromActivityMapHolder.loc_provider = loc_provider;
            mLocationFromActivityMapHolder.locationdate = locationdate;

            FileHelper.logToSDCard("Got activity map location: " + lat + " , " + lon);
        }
    };


    private BroadcastReceiver mLocationDelayChangedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Long delay = intent.getLongExtra("delay", 0l);
            // A missing, zero or negative delay is ignored, so the current interval stays in
            // effect.
            if (delay <= 0l) return;

            CURRENT_LOCATION_LISTENER_DELAY0 = delay;
            SERVER_REQUEST_DELAY0 = LocalConfiguration.calcServerDelay(CURRENT_LOCATION_LISTENER_DELAY0);

            // Both registrations are dropped and requested again so the new minimum time applies
            // to each provider.
            locationManager.removeUpdates(listenerGPS);
            locationManager.removeUpdates(listenerGSM);

            requestLocationUpdates();
        }
    };


    /**
     * Builds a PendingIntent that opens MapsActivity in a fresh task with action
     * "backToNavigation". The notificationId extra is passed along for MapsActivity to read.
     */
    public static PendingIntent getLaunchIntent(int notificationId, Context context) {

        Intent launchIntent = new Intent(context, MapsActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.setAction(Long.toString(System.currentTimeMillis())); /* avoid intent-cache */
        launchIntent.putExtra("action", "backToNavigation");
        launchIntent.putExtra("notificationId", notificationId);/* distinguish between two notifications */

        return PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Builds an ongoing notification with "open app" and "close app" actions and promotes the
     * service to the foreground under ID_SERVICE.
     */
    private void startForeground() {

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id stays empty below Android O, where notification channels do not exist and
        // setChannelId is not called.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(nm);
        }

        PendingIntent launchIntent = getLaunchIntent(NOTIFICATION_BACKTO_ROUTE, this);
        PendingIntent backIntent = getLaunchIntent(NOTIFICATION_BACKTO_ROUTE, this);

        /* Send broadcast to ActionReceiver for processing.*/
        Intent cancelIntent = new Intent(this, ActionReceiver.class);
        // The close action is a broadcast to ActionReceiver carrying action
        // "interruptToNavigation" and the cancel notification id.
        cancelIntent.putExtra("action", "interruptToNavigation");
        cancelIntent.putExtra("notificationId", NOTIFICATION_CANCEL_ROUTE); /* distinguish between two notifications */
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, 0);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("MyFrap!")
                .setContentText("MyFrap! is running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(launchIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .addAction(R.drawable.ic_arrow_back_white, getString(R.string.open_app), backIntent)
                .addAction(R.drawable.ic_action_navigation_close, getString(R.string.closeapp), cancelPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }

        Notification notification = builder.build();
        // These flags mark the notification as ongoing and exempt it from clear-all, so the user
        // cannot dismiss it while the service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // The pre-Lollipop path uses the same ID_SERVICE, so repeated calls from onStartCommand
        // replace one notification rather than adding more.
        startForeground(ID_SERVICE, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager nm) {
        String channelId;
        String channelName;

        channelId = "myfrap_service_channelid";
        channelName = "MyFrap! Service";
        // The channel is built with IMPORTANCE_HIGH, but its importance is lowered to
        // IMPORTANCE_NONE before registration. The registered channel therefore has importance
        // NONE.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        nm.createNotificationChannel(channel);
        return channelId;
    }


    /**
     * Each provider is checked in its own try block. If a check throws, that flag keeps its
     * previous value, which starts as false.
     */
    private void updateProviderFlags(){
        try{ gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        catch(Exception ex){}

        try{ network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
        catch(Exception ex){}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The location manager is fetched on every start command. The delay receiver and
        // finalizeServiceWork rely on this field.
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        // A second start command or a sticky restart keeps the listeners already registered, so
        // requesting updates again replaces their registrations and onDestroy can remove them.
        if (listenerGPS == null) {
            listenerGPS = new MyLocationListener(LocationManager.GPS_PROVIDER);
            listenerGSM = new MyLocationListener(LocationManager.NETWORK_PROVIDER);
        }

        requestLocationUpdates();

        startForegroundMadness();

        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // argument is never read here, so a null intent on restart is harmless.
        return Service.START_STICKY;
    }

    /**
     * Both providers use the shared minimum time and a minimum distance of 0. Because both
     * requests sit in one try block, an exception on the network request also skips the GPS
     * request.
     */
    private void requestLocationUpdates() {
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, CURRENT_LOCATION_LISTENER_DELAY0, 0, listenerGSM);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, CURRENT_LOCATION_LISTENER_DELAY0, 0, listenerGPS);
        } catch (SecurityException sex) {
            sex.printStackTrace();
        } catch (RuntimeException rex) {
            rex.printStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class MyLocationListener implements LocationListener {

        private final String listenerType;

        MyLocationListener(String _listenerType) {
            listenerType = _listenerType;
        }

        public void onLocationChanged(Location location) {

            FileHelper.logToSDCard("onLocationChanged: "
                    + location.getLatitude() + " , " + location.getLongitude() + " (" + location.getAccuracy() + ") " + location.getProvider()
            );

            // Three branches decide the outcome: a fresh map position wins, then a fix that
            // isBetterLocation accepts, otherwise the fix is remembered as skipped.
            long elapsedSinceFromActiv = System.currentTimeMillis() - mLocationFromActivityMapHolder.locationFromActivityMapTimestamp;
            // Example: with a 30000 ms delay and a map position received 20 s ago, the map
            // position is sent and this listener fix is ignored. In that case previousBestLocation
            // is left unchanged.
            if (mLocationFromActivityMapHolder.locationFromActivityMap != null && elapsedSinceFromActiv <= CURRENT_LOCATION_LISTENER_DELAY0 && mLocationFromActivityMapHolder.locationFromActivityMapTimestamp > 0) {

                Double locationLat = mLocationFromActivityMapHolder.locationFromActivityMap.latitude;
                Double locationLon = mLocationFromActivityMapHolder.locationFromActivityMap.longitude;
                FileHelper.logToSDCard("Activity map location still active: " + locationLat + " , " + locationLon);

                // This check paces against lastTaskTimeStamp, the time of the last actual send
                // from any route.
                if (System.currentTimeMillis() - lastTaskTimeStamp >= SERVER_REQUEST_DELAY0){
                    sendLocationRequest(locationLat, locationLon, mLocationFromActivityMapHolder.accuracy, mLocationFromActivityMapHolder.speed, mLocationFromActivityMapHolder.altitude, mLocationFromActivityMapHolder.loc_provider, mLocationFromActivityMapHolder.locationdate);
                    FileHelper.logToSDCard("Sending activity map location: " + locationLat + " , " + locationLon);
                } else {
                    FileHelper.logToSDCard("Skipping activity map location: " + locationLat + " , " + locationLon);
                }

            } else if (isBetterLocation(location, previousBestLocation)) {

                previousBestLocation = location;

                // A fix rejected earlier can still win if it compares better than the newly
                // accepted one.
                if (previousSkippedLocation != null && isBetterLocation(previousSkippedLocation, previousBestLocation)){
                    previousBestLocation = previousSkippedLocation;
                }

                // This timestamp is updated before sending. If sendLocationRequest then drops the
                // call under its 10-second threshold, this branch still waits a full server delay
                // before trying again.
                if (System.currentTimeMillis() - previousBestLocationTimestamp >= SERVER_REQUEST_DELAY0 || previousBestLocationTimestamp == 0){

                    previousBestLocationTimestamp = System.currentTimeMillis();

                    Double locationLat = previousBestLocation.getLatitude();
                    Double locationLon = previousBestLocation.getLongitude();
                    sendLocationRequest(locationLat, locationLon, previousBestLocation.getAccuracy(), previousBestLocation.getSpeed(), previousBestLocation.getAltitude(), previousBestLocation.getProvider(), previousBestLocation.getTime());
                    FileHelper.logToSDCard("Sending new location: " + locationLat + " , " + locationLon + " (" + previousBestLocation.getAccuracy() + ") " + previousBestLocation.getProvider());
                } else {
                    FileHelper.logToSDCard("Skipping new location (came too fast): "
                            + location.getLatitude() + " , " + location.getLongitude() + " (" + location.getAccuracy() + ") " + location.getProvider()
                    );
                }
            } else {
                Double locationLatSkipped = location.getLatitude();
                Double locationLonSkipped = location.getLongitude();
                FileHelper.logToSDCard("New location is not better, skipping: " + locationLatSkipped + " , " + locationLonSkipped + " (" + location.getAccuracy() + ") " + location.getProvider());
                // Only the most recent rejected fix is kept, replacing any earlier one.
                previousSkippedLocation = location;
            }

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
            updateProviderFlags();
            // Fifteen seconds after any provider is enabled, a last-known-location poll starts. It
            // retries by itself if no fix is available.
            timer1.schedule(new GetLastLocation(), 15000);
        }

        public void onProviderDisabled(String provider) {
            // Disabling a provider only refreshes the flags. The listener registrations stay in
            // place.
            updateProviderFlags();
        }
    }

    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        // Example with a 10000 ms delay: a fix 15 s newer than the best returns true whatever its
        // accuracy, and a fix 15 s older returns false.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > CURRENT_LOCATION_LISTENER_DELAY0;
        boolean isSignificantlyOlder = timeDelta < -CURRENT_LOCATION_LISTENER_DELAY0;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int deltaAcc = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        // The accuracy difference in metres is truncated to int. Example: 30.9 m against 20.5 m
        // gives 10, so the new fix counts as less accurate.
        boolean isLessAccurate = deltaAcc > 0;
        boolean isMoreAccurate = deltaAcc < 0;
        boolean isSignificantlyLessAccurate = deltaAcc > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Within the time window, a more accurate fix always wins. A newer fix wins if it is not
        // less accurate. A newer fix at most 200 m less accurate wins only when it comes from the
        // same provider as the current best.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Two null providers count as the same. A null provider never matches a non-null one.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");

        finalizeServiceWork();
    }


    private void finalizeServiceWork(){
        // Stopping location updates
        if(locationManager != null){
            // The null check covers a service destroyed before onStartCommand assigned the
            // location manager.
            locationManager.removeUpdates(listenerGPS);
            locationManager.removeUpdates(listenerGSM);
        }
        // Cancelling the timer discards pending GetLastLocation tasks, so no poll runs after the
        // service is destroyed.
        timer1.cancel();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationDelayChangedMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityLocationChangedMessageReceiver);

        hideNavigationRunningNotification(this, (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), this);

    }

    private void hideNavigationRunningNotification(Context context, NotificationManager notificationManager, Service locationListenerService){

        if (notificationManager != null){
            notificationManager.cancel(NOTIFICATION_BACKTO_ROUTE);
        }
    }


    /**
     * Runs on timer1's thread and picks the newer of the enabled providers' last-known fixes. The
     * result goes to mHandler. When no fix exists, a new task is scheduled 10 s later, because a
     * TimerTask cannot be scheduled twice. Attempts 0 to 20 give at most 21 runs.
     */
    class GetLastLocation extends TimerTask {

        private int attempt = 0;

        @Override
        public void run() {

            if (locationManager == null) return;

            Location loc_gps = null;
            if (gps_enabled){
                loc_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            Location loc_network = null;
            if (network_enabled){
                loc_network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            Location loc;
            if (loc_gps != null && loc_network != null){
                // When both fixes carry the same time, the network fix is chosen.
                if (loc_gps.getTime() <= loc_network.getTime()) {
                    loc = loc_network;
                } else {
                    loc = loc_gps;
                }
            } else {
                if (loc_gps == null){
                    loc = loc_network;
                } else {
                    loc = loc_gps;
                }
            }

            if(loc !=null){
                // mHandler uses the looper of the thread that constructed the service, so the send
                // happens there rather than on the timer thread.
                Message m = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putDouble("lat", loc.getLatitude());
                b.putDouble("lon", loc.getLongitude());
                b.putFloat("accuracy", loc.getAccuracy());
                b.putFloat("speed", loc.getSpeed());
                b.putDouble("altitude", loc.getAltitude());
                b.putString("loc_provider", loc.getProvider());
                b.putLong("locationdate", loc.getTime());
                m.setData(b);
                mHandler.sendMessage(m);
            }
            else {
                if (attempt < 20) {
                    GetLastLocation next = new GetLastLocation();
                    next.attempt = attempt + 1;
                    timer1.schedule(next, 10000);
                }
            }
        }
    }


    int counter=0;

    /**
     * Unpacks the bundle built by GetLastLocation and sends it. This route skips isBetterLocation
     * and the server-delay pacing. Only the 10-second threshold in sendLocationRequest applies.
     */
    final android.os.Handler mHandler = new android.os.Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle b = msg.getData();
            Double lat = b.getDouble("lat");
            Double lon = b.getDouble("lon");
            Float accuracy = b.getFloat("accuracy");
            Float speed = b.getFloat("speed");
            Double altitude = b.getDouble("altitude");
            String loc_provider = b.getString("loc_provider");
            Long locationdate = b.getLong("locationdate");
            sendLocationRequest(lat, lon, accuracy, speed, altitude, loc_provider, locationdate);
        }
    };

    /**
     * Wall-clock time of the last call that actually reached HttpHelper. Zero means nothing has
     * been sent yet.
     */
    private long lastTaskTimeStamp = 0;

    /**
     * Drops any call within 10 s of the last accepted one. Example: after a send at t=0 s, a call
     * at t=8 s is logged and dropped, and a call at t=12 s is sent. Each accepted send passes the
     * private-mode flag and the device id.
     */
    private void sendLocationRequest(Double lat, Double lon, float accuracy, float speed, double altitude, String loc_provider, Long locationdate){

        long elapsed = System.currentTimeMillis() - lastTaskTimeStamp;
        if (elapsed < 10000 && lastTaskTimeStamp != 0){
            FileHelper.logToSDCard("sendLocationRequest threshold (came too fast): " + lat + " , " + lon);
            return;
        }

        lastTaskTimeStamp = System.currentTimeMillis();
        HttpHelper.processMyNewPositionUpdate(LocationListenerService.this, lat, lon, accuracy, speed, altitude, loc_provider, locationdate, isPrivateModeEnabled(), android_id);
    }


}
