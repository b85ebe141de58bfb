/*
 * Fetches a watch's daily values over HTTPS and draws them as a tappable bar chart inside a
 * dialog. setupChart finds the BarChartView, or inserts one, and wires bar selection to the marker
 * text. DeviceValuesDataTask downloads and parses the JSON off the main thread. In onPostExecute
 * it hands the list to setChartValues, which turns epoch-millisecond dates into dd.MM labels for
 * BarChartView.setValues. BarChartView keeps its own copies of labels and values plus the selected
 * index, and each new data set clears the selection.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

/**
 * Base of the watch dialogs that show a day-by-day chart of values the watch reported (turnovers
 * in sleep, steps). The subclass sets its layout, calls setupChart() once the layout is set, and
 * starts a DeviceValuesDataTask; tapping a bar shows createMarkerDescription for its value.
 *
 * The values come from the backend: GET SAFE_SERVICE_URL + "/devicevalues/<uid>?email=<device>&type=<n>"
 * (type 1: turnovers in sleep, type 2: steps), answering {"success": true, "hits": [{"date": <ms>,
 * "value": <int>}, ...]}, one entry per day, oldest first.
 */
public abstract class ChartDialog extends Dialog {

    /**
     * Passed as valuesType to DeviceValuesDataTask, which puts it into the URL unchanged.
     */
    public static final int VALUES_TYPE_SLEEP_TURNOVERS = 1;
    public static final int VALUES_TYPE_STEPS = 2;

    /**
     * Used to inflate the inserted chart block and to read string resources.
     */
    protected final FragmentActivity context_;

    /**
     * Stays null when the layout has neither the chart nor a progress bar to put it after;
     * setChartValues then returns without drawing anything.
     */
    private BarChartView chartView_;
    private TextView txtChartMarker_;

    public ChartDialog(FragmentActivity context) {
        super(context);
        context_ = context;
    }

    /**
     * Text shown for the tapped bar, e.g. "120 steps (about 90m)".
     */
    protected abstract String createMarkerDescription(int pointValue);

    /**
     * Must run after setContentView. The chart is the layout's chartDeviceValues view (from
     * layout chart_device_values); a layout without it gets that block added right after
     * progressBarChartLoading.
     */
    protected void setupChart() {
        chartView_ = findViewById(R.id.chartDeviceValues);
        if (chartView_ == null) {
            View progressBar = findViewById(R.id.progressBarChartLoading);
            // getParent returns a ViewParent, so the instanceof check guards the cast; without a
            // ViewGroup parent nothing is inserted and the chart stays null.
            if (progressBar != null && progressBar.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) progressBar.getParent();
                // Passing the parent with attachToRoot false gives the block layout params suited
                // to that parent without attaching it; addView below does the placing.
                View chartBlock = LayoutInflater.from(context_).inflate(R.layout.chart_device_values, parent, false);
                // Index + 1 puts the block right after the progress bar, e.g. a progress bar at
                // child 2 puts the chart at child 3 and shifts later children down by one.
                parent.addView(chartBlock, parent.indexOfChild(progressBar) + 1);
                chartView_ = chartBlock.findViewById(R.id.chartDeviceValues);
            }
        }
        // Looked up after any insertion, so a txtChartMarker inside an inserted block is also
        // found.
        txtChartMarker_ = findViewById(R.id.txtChartMarker);

        if (chartView_ != null) {
            chartView_.setNoDataText(context_.getString(R.string.chart_no_data));
            // The listener fires on every tap and every selectBar call; the marker is only made
            // visible here, so until the first selection it keeps the visibility the layout gave
            // it.
            chartView_.setOnBarSelectedListener(new BarChartView.OnBarSelectedListener() {
                @Override
                public void onBarSelected(String label, int value) {
                    if (txtChartMarker_ != null) {
                        txtChartMarker_.setVisibility(View.VISIBLE);
                        txtChartMarker_.setText(label + ": " + createMarkerDescription(value));
                    }
                }
            });
        }
    }

    private void setChartValues(List<DeviceValue> values) {
        if (chartView_ == null) {
            return;
        }
        // Dates are epoch milliseconds formatted in the device's default time zone, so the same
        // timestamp can fall on different day labels in different zones.
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());
        List<String> labels = new ArrayList<>();
        List<Integer> numbers = new ArrayList<>();
        // Order is kept as received, so bars run left to right in the server's order.
        for (DeviceValue value : values) {
            labels.add(dayFormat.format(new Date(value.date)));
            numbers.add(value.value);
        }
        // An empty list is passed on too, which switches the chart to its no-data text.
        chartView_.setValues(labels, numbers);
    }

    /**
     * One day's reading: its date in epoch milliseconds and the watch's value.
     */
    static class DeviceValue {
        final long date;
        final int value;

        DeviceValue(long date, int value) {
            this.date = date;
            this.value = value;
        }
    }

    /**
     * Loads one kind of the watch's daily values from the backend into this dialog's chart. The
     * progress bar is shown while loading; an unreadable answer leaves the chart empty.
     */
    public class DeviceValuesDataTask extends AsyncTask<Void, Void, List<DeviceValue>> {
        private final Activity activity_;
        private final String urlStr;
        private final ProgressBar progressBar_;

        public DeviceValuesDataTask(Activity activity, String androidID, String deviceEmail, int valuesType, ProgressBar progressBar) {
            activity_ = activity;
            progressBar_ = progressBar;
            // The email is lowercased and then encoded, so addresses that differ only in case give
            // the same URL; the android ID is appended unencoded.
            urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/devicevalues/" + androidID + "?email=" + Uri.encode(deviceEmail.toLowerCase()) + "&type=" + valuesType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar_ != null) {
                progressBar_.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<DeviceValue> doInBackground(Void... params) {
            List<DeviceValue> result = new ArrayList<>();
            // The connection result goes through processUnauthorized with the activity before its
            // stream is read.
            HttpConnectionResult connectionResult = HttpHelper.openHttpsConnection(urlStr);
            connectionResult.processUnauthorized(activity_);
            String strRes = HttpHelper.readFromHttpStandardOutput(connectionResult.is);
            try {
                JSONObject json = new JSONObject(strRes);
                // A missing or false success flag, or a missing hits array, leaves result empty,
                // and the chart then shows its no-data text.
                if (json.has("success") && json.getBoolean("success") && json.has("hits")) {
                    JSONArray hits = json.getJSONArray("hits");
                    for (int loop = 0; loop < hits.length(); loop++) {
                        JSONObject item = hits.getJSONObject(loop);
                        // A hit without date or value throws JSONException, which ends the loop;
                        // hits already added are kept and the later ones are lost.
                        result.add(new DeviceValue(item.getLong("date"), item.getInt("value")));
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON ends up here; result is returned with whatever was parsed before
                // the error.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<DeviceValue> result) {
            // Runs on the main thread, which is why the progress bar and the chart are only
            // touched here and in onPreExecute.
            super.onPostExecute(result);
            if (progressBar_ != null) {
                progressBar_.setVisibility(View.GONE);
            }
            setChartValues(result);
        }
    }

    /**
     * Plain bar chart: one bar per value, scaled to the largest, its label below and its value
     * above. A tap reports the bar under the finger.
     */
    public static class BarChartView extends View {

        public interface OnBarSelectedListener {
            void onBarSelected(String label, int value);
        }

        /**
         * onDraw and selectBar read labels_ with indices taken from values_, so the two lists need
         * to be the same length.
         */
        private final List<String> labels_ = new ArrayList<>();
        private final List<Integer> values_ = new ArrayList<>();
        private final Paint barPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint selectedBarPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String noDataText_ = "";
        /**
         * -1 means no bar is selected; it matches no index in onDraw's loop.
         */
        private int selectedIndex_ = -1;
        private OnBarSelectedListener listener_;

        public BarChartView(Context context) {
            this(context, null);
        }

        public BarChartView(Context context, AttributeSet attrs) {
            super(context, attrs);
            barPaint_.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            selectedBarPaint_.setColor(ContextCompat.getColor(context, R.color.colorAccent));
            textPaint_.setColor(Color.DKGRAY);
            textPaint_.setTextAlign(Paint.Align.CENTER);
            // Text size is 10 in scaled pixels, so labels follow the user's font size setting.
            textPaint_.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        }

        public void setNoDataText(String text) {
            noDataText_ = text;
            invalidate();
        }

        public void setOnBarSelectedListener(OnBarSelectedListener listener) {
            listener_ = listener;
        }

        public void setValues(List<String> labels, List<Integer> values) {
            labels_.clear();
            labels_.addAll(labels);
            values_.clear();
            values_.addAll(values);
            selectedIndex_ = -1;
            invalidate();
        }

        /**
         * Selects bar index as a tap on it would, telling the listener.
         */
        public void selectBar(int index) {
            // Indices out of range, such as taps left of the first bar or right of the last, are
            // ignored.
            if (index < 0 || index >= values_.size()) {
                return;
            }
            selectedIndex_ = index;
            invalidate();
            if (listener_ != null) {
                listener_.onBarSelected(labels_.get(index), values_.get(index));
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float height = getHeight() - getPaddingTop() - getPaddingBottom();
            float textHeight = textPaint_.getTextSize();

            if (values_.isEmpty()) {
                canvas.drawText(noDataText_, getPaddingLeft() + width / 2, getPaddingTop() + height / 2, textPaint_);
                return;
            }

            // Starting at 1 keeps the division by max below from dividing by zero when every value
            // is 0 or less.
            int max = 1;
            for (Integer value : values_) {
                max = Math.max(max, value);
            }

            // E.g. width 300 with 5 values gives slots of 60 px and bars 36 px wide, each centred
            // in its slot.
            float slot = width / values_.size();
            float barWidth = slot * 0.6f;
            // room for the value above the tallest bar and the label under every bar
            float chartBottom = getPaddingTop() + height - textHeight * 1.5f;
            // Example: height 200 and text size 20 give chartBottom at top + 170 and chartHeight
            // 140.
            float chartHeight = chartBottom - getPaddingTop() - textHeight * 1.5f;

            for (int i = 0; i < values_.size(); i++) {
                int value = values_.get(i);
                float centre = getPaddingLeft() + slot * i + slot / 2;
                // Bar height is chartHeight × value / max, e.g. with max 50 and chartHeight 140 a
                // value of 25 reaches 70 px above chartBottom.
                float top = chartBottom - chartHeight * value / max;
                canvas.drawRect(centre - barWidth / 2, top, centre + barWidth / 2, chartBottom, i == selectedIndex_ ? selectedBarPaint_ : barPaint_);
                // Value text sits a third of a text height above the bar top; the label baseline
                // sits 1.2 text heights below chartBottom.
                canvas.drawText(String.valueOf(value), centre, top - textHeight / 3, textPaint_);
                canvas.drawText(labels_.get(i), centre, chartBottom + textHeight * 1.2f, textPaint_);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With no bars the event goes to View's default handling and nothing is selected.
            if (values_.isEmpty()) {
                return super.onTouchEvent(event);
            }
            // Only lifting the finger selects, so a drag selects the bar where it ends.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float width = getWidth() - getPaddingLeft() - getPaddingRight();
                // Slot index is the x offset divided by the slot width, e.g. x 130, padding 10,
                // width 300 and 5 bars give 120 / 60 = 2, the third bar; the cast truncates toward
                // zero, so a tap a little inside the left padding still gives 0.
                int index = (int) ((event.getX() - getPaddingLeft()) / (width / values_.size()));
                selectBar(index);
                // Lets click listeners and accessibility events fire as they would for a normal
                // click.
                performClick();
            }
            // Returning true from ACTION_DOWN onward claims the gesture, which is needed for the
            // later ACTION_UP to arrive here.
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
