package pl.tormedor.myfrap2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.helpers.SettingsHelper;

/**
 * Not a test: the README's start command. Starts the backend replacement, launches the app's
 * launcher activity (read from the manifest) the way Android does, follows the activities it opens,
 * lets everything settle and writes what the screen shows: a PNG of the top window (dialogs drawn
 * over it, map markers drawn on the map stand-in) and a text dump of its views, into the directory
 * given by -Dlaunch.out (default target/launch). Two runs: a new user, and an account with two friends.
 * In both the phone's GPS receiver has a fix (Robolectric's LocationManager, the device's part).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void newUser() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        MapsActivityTest.grantPermissions();
        MapsActivityTest.gps(52.2297, 21.0122);
        showAndCloseDialogs("new-user", launch());
    }

    @Test
    public void accountWithFriends() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        MapsActivityTest.friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        MapsActivityTest.friend("Carol Singer", "carol@example.com", 40.71, -74.0);
        MapsActivityTest.me("Alice Smith", "alice@example.com", "bob@example.com", "carol@example.com");
        // not the first run on this phone: the guide and the RideWithMe window were seen before
        Context ctx = AppTestSupport.context();
        ctx.getSharedPreferences(LocalConfiguration.PREFS_HOWTOSTART, Context.MODE_PRIVATE).edit().putBoolean("showed", true).commit();
        SettingsHelper.storeLastTimestamp(ctx, "ridewithme_notif");
        MapsActivityTest.grantPermissions();
        MapsActivityTest.gps(52.2297, 21.0122);
        showAndCloseDialogs("account-with-friends", launch());
    }

    /**
     * Writes the screen as it settled; if dialogs are open, the user answers them (OK, or back when
     * there is no OK), the activities the answers start are followed and the screen on top is
     * written again as <name>-answered.
     */
    private static void showAndCloseDialogs(String name, List<Activity> stack) throws Exception {
        Activity top = stack.get(stack.size() - 1);
        if (show(name, stack) == 0) return;
        for (List<Dialog> open; !(open = dialogsOver(top)).isEmpty(); ) {
            Dialog dialog = open.get(open.size() - 1);
            View ok = dialog.findViewById(android.R.id.button1);
            if (ok != null && ok.getVisibility() == View.VISIBLE) ok.performClick();
            else dialog.cancel();
            AppTestSupport.waitFor(() -> true);
        }
        follow(stack);
        show(name + "-answered", stack);
    }

    /** The launcher activity from the manifest, then every activity it starts, each on top of the last. */
    @SuppressWarnings("unchecked")
    private static List<Activity> launch() throws Exception {
        Context ctx = AppTestSupport.context();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        ResolveInfo launcher = ctx.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<Activity> stack = new ArrayList<>();
        stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), intent).setup().get());
        follow(stack);
        return stack;
    }

    /** For a few seconds, every activity the app starts goes on top of the last. */
    @SuppressWarnings("unchecked")
    private static void follow(List<Activity> stack) throws Exception {
        Context ctx = AppTestSupport.context();
        long until = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < until) {
            AppTestSupport.waitFor(() -> true);
            // Robolectric hands out started intents newest first
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(stack.get(0)).getNextStartedActivity()) != null; ) started.add(0, next);
            for (Intent next : started) {
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(ctx.getPackageName())) continue;
                Activity existing = null;
                for (Activity a : stack) if (a.getClass().getName().equals(next.getComponent().getClassName())) existing = a;
                if (existing != null && (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                    stack.remove(existing);
                    stack.add(existing);
                } else {
                    stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get());
                }
            }
            Thread.sleep(100);
        }
    }

    private static int show(String name, List<Activity> stack) throws Exception {
        Activity top = stack.get(stack.size() - 1);
        View root = top.getWindow().getDecorView();
        int w = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int h = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        StringBuilder text = new StringBuilder();
        text.append("activities started (bottom to top):");
        for (Activity a : stack) text.append(' ').append(a.getClass().getSimpleName());
        text.append("\n\n").append(top.getClass().getSimpleName()).append(":\n");
        dump(root, "  ", text);
        if (top instanceof MapsActivity) drawMap((MapsActivity) top, canvas, text);
        List<Dialog> dialogs = dialogsOver(top);
        for (Dialog dialog : dialogs) {
            View d = dialog.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h * 9 / 10, View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            canvas.drawColor(0x88000000);
            canvas.save();
            canvas.translate((w - d.getMeasuredWidth()) / 2f, (h - d.getMeasuredHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
            text.append("\ndialog ").append(dialog.getClass().getSimpleName()).append(":\n");
            dump(d, "  ", text);
        }
        File dir = new File(System.getProperty("launch.out", "target/launch"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            out.print(text);
        }
        System.out.println("LaunchApp: wrote " + new File(dir, name + ".png").getAbsolutePath() + " and .txt\n" + text);
        return dialogs.size();
    }

    /** The dialogs showing over the activity's window, oldest first. */
    private static List<Dialog> dialogsOver(Activity activity) {
        List<Dialog> result = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context c = dialog.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (dialog.isShowing() && c == activity) result.add(dialog);
        }
        return result;
    }

    /** The map stand-in draws no tiles: its markers are drawn where the app's camera puts them. */
    private static void drawMap(MapsActivity activity, Canvas canvas, StringBuilder text) throws Exception {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        AppTestSupport.waitFor(() -> map[0] != null);
        View view = fragment.getView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        text.append("\ncamera at ").append(map[0].getCameraPosition().target).append(" zoom ").append(map[0].getCameraPosition().zoom).append('\n');
        // the my-location layer's blue dot, where the layer's last fix put the user
        Location me = MapsActivityHelper.myProfile.location;
        if (map[0].isMyLocationEnabled() && me != null) {
            Point p = map[0].getProjection().toScreenLocation(new LatLng(me.getLatitude(), me.getLongitude()));
            Paint blue = new Paint(Paint.ANTI_ALIAS_FLAG);
            blue.setColor(0xFF4285F4);
            canvas.drawCircle(at[0] + p.x * view.getWidth() / 1080f, at[1] + p.y * view.getHeight() / 1920f, 24, blue);
            text.append("my location (blue dot) at ").append(me.getLatitude()).append(", ").append(me.getLongitude()).append('\n');
        }
        text.append("\nmap markers (").append(map[0].getMarkers().size()).append("):\n");
        for (Marker marker : map[0].getMarkers()) {
            Point p = map[0].getProjection().toScreenLocation(marker.getPosition());
            float x = at[0] + p.x * view.getWidth() / 1080f, y = at[1] + p.y * view.getHeight() / 1920f;
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            text.append("  ").append(marker.getTitle()).append(" at ").append(marker.getPosition()).append(", drawn at (")
                    .append((int) x).append(", ").append((int) y).append(") icon ").append(icon == null ? "-" : icon.getWidth() + "x" + icon.getHeight()).append('\n');
            // markers off the screen are left out (the camera may be close in on the user's position)
            RectF where = icon == null ? null : new RectF(x - icon.getWidth() / 2f, y - icon.getHeight(), x + icon.getWidth() / 2f, y);
            if (where != null && new RectF(0, 0, canvas.getWidth(), canvas.getHeight()).contains(where)) canvas.drawBitmap(icon, where.left, where.top, null);
        }
    }

    private static void dump(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) out.append(" \"").append(t.getText()).append('"');
            else if (t.getHint() != null) out.append(" hint \"").append(t.getHint()).append('"');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
        }
    }
}
