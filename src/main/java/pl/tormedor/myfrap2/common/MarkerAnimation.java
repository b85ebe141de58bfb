/*
 * Moves a map marker from where it stands to a target position over 3000 ms, with a
 * caller-supplied LatLngInterpolator computing each intermediate point. Each of the three methods
 * starts the animation and returns at once, and the marker keeps moving afterwards. The GB variant
 * reposts a Runnable on a Handler roughly every 16 ms. The HC variant drives a ValueAnimator and
 * maps its fraction by hand. The ICS variant lets an ObjectAnimator set the marker's position
 * property through a TypeEvaluator.
 */
package pl.tormedor.myfrap2.common;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimation {
	static void animateMarkerToGB(final Marker marker, final LatLng finalPosition,
            final LatLngInterpolator latLngInterpolator) {
        // The start point is read once, so every frame interpolates between the same two fixed
        // ends.
        final LatLng startPosition = marker.getPosition();
        // A Handler created this way posts to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the UI thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		final float durationInMs = 3000;


        handler.post(new Runnable() {
            long elapsed;float t;float v;

            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // Progress is elapsed time over the duration. For example, 1500 ms gives t = 0.5,
                // which the accelerate-decelerate curve also maps to 0.5.
                t = elapsed / durationInMs;
                v= interpolator.getInterpolation(t);

                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));

                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    static void animateMarkerToHC(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedFraction already includes the animator's default interpolation, so no
                // separate curve is applied here.
                float v = animation.getAnimatedFraction();
                LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, finalPosition);
                marker.setPosition(newPosition);
            }
        });
        valueAnimator.setFloatValues(0, 1); // Ignored.
		final float durationInMs = 3000;

        valueAnimator.setDuration((long) durationInMs);
        valueAnimator.start();
    }

    public static void animateMarkerToICS(Marker marker, LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                // The evaluator only forwards to the supplied interpolator, so the path shape is
                // set entirely by the caller.
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
    };
		final float durationInMs = 3000;

    // Property.of looks up the marker's position accessors by reflection. With a single target
    // value, ObjectAnimator reads the current position as the start value.
    Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
    ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
    animator.setDuration((long) durationInMs);
    animator.start();
    }
}
