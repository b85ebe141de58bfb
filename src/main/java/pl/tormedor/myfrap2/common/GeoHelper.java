/*
 * Map helpers: spherical destination-point math, text and marker bitmaps, relative-time labels,
 * and unit conversions driven by values in the "user_local_preferences" shared preferences.
 * createEditorMarkers ties several together. It places a draggable center marker and a radius
 * marker at bearing 45° on the place's circle, using the scaled bitmap from resizeMapIcons and the
 * point from GetDestinationPoint. It then draws a circle whose radius is the measured distance
 * between the two markers.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.text.format.DateUtils;
import android.view.Display;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.tormedor.myfrap2.R;

public class GeoHelper {
	/**
	 * Great-circle destination from a start point, a bearing in degrees and a distance in
	 * kilometres, since R is in km. From latitude 0, longitude 10 with bearing 0 and 111.19 km,
	 * distance/R is about 0.01745 rad (1°), giving latitude 1, longitude 10.
	 */
	public static Location GetDestinationPoint(double latitude,
			double longitude, float bearing, double distance) {
		Location retLocation = new Location("newLocation");
		final double R = 6371.0; // earth radius in km

		double lat1 = Math.toRadians(latitude);
		double lon1 = Math.toRadians(longitude);
		double brng = Math.toRadians(bearing);
		double lat2, lon2;
		lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance / R)
				+ Math.cos(lat1) * Math.sin(distance / R) * Math.cos(brng));
		lon2 = lon1
				+ Math.atan2(Math.sin(brng) * Math.sin(distance / R)
						* Math.cos(lat1), Math.cos(distance / R)
						- Math.sin(lat1) * Math.sin(lat2));
		lon2 = (lon2 + Math.PI) % (2 * Math.PI) - Math.PI;
		if (lat2 != 0 && lon2 != 0) {
			lat2 = Math.toDegrees(lat2);
			lon2 = Math.toDegrees(lon2);
			retLocation.setLatitude(lat2);
			retLocation.setLongitude(lon2);
		} else {
			retLocation.setLatitude(0.0d);
			retLocation.setLongitude(0.0d);
		}
		return retLocation;

	}
	public static BitmapDescriptor createPureTextIcon(Context ctx, String text, boolean transparentBackground) {

		if (text.isEmpty())
			text = ctx.getString(R.string.no_named_place);
		Paint textPaint = new Paint();
		// Bitmap size is measured at the default text size and scaled by 2.4, and the text size is
		// then scaled by the same 2.4, so the enlarged text roughly fills it. A default text width
		// of 50 px gives a 120 px wide bitmap.
		int width = (int) (2.4f * textPaint.measureText(text));
		int height = (int) (2.4f * textPaint.getTextSize());
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		// Moving the origin to the bottom edge makes drawText at y 0 put the text baseline on the
		// bitmap's bottom.
		canvas.translate(0f, height);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(2.4f * textPaint.getTextSize());

		if (!transparentBackground)
			canvas.drawColor(0x5500FF00);
		
		canvas.drawText(text,  0, 0, textPaint);

		return BitmapDescriptorFactory.fromBitmap(image);
	}	
	/**
	 * Within three days either side of now, DateUtils gives a localized relative span with minute
	 * resolution. Beyond that, whole days are counted by truncation: 4.7 days in the past reads
	 * "4" plus the days-ago string, and a future date uses the starting-in form.
	 */
	public static String generateAgo(Context ctx, long startDate) {
		long date_ = System.currentTimeMillis();
		long startDateUTC = (startDate);
		long diff = Math.abs(startDateUTC - date_);

		if (diff < DateUtils.DAY_IN_MILLIS * 3) {

			String timeAgo = DateUtils.getRelativeTimeSpanString(startDate,
					date_, DateUtils.MINUTE_IN_MILLIS).toString();
			return timeAgo;

		} else {
			diff = diff / DateUtils.DAY_IN_MILLIS;
			
			if (startDateUTC <= date_)
				return diff + " " + ctx.getString(R.string.text_days_ago);
			else
				return ctx.getString(R.string.text_starting_in) + " " + diff + " " + ctx.getString(R.string.text_days);

		}
	}
	
	/**
	 * Same logic and output as generateAgo.
	 */
	public static String generateShortAgo(Context ctx, long startDate) {
		long date_ = System.currentTimeMillis();
		long startDateUTC = (startDate);
		long diff = Math.abs(startDateUTC - date_);

		if (diff < DateUtils.DAY_IN_MILLIS * 3) {

			String timeAgo = DateUtils.getRelativeTimeSpanString(startDate,
					date_, DateUtils.MINUTE_IN_MILLIS).toString();
			return timeAgo;

		} else {
			diff = diff / DateUtils.DAY_IN_MILLIS;
			
			if (startDateUTC <= date_)
				return diff + " " + ctx.getString(R.string.text_days_ago);
			else
				return ctx.getString(R.string.text_starting_in) + " " + diff + " " + ctx.getString(R.string.text_days);

		}
	}
	public static Bitmap resizeMapIcons(Activity activity){
		Bitmap imageBitmap = BitmapFactory.decodeResource(activity.getResources(),
		        R.drawable.map_marker_hi);
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		float coeff = (float)0.2;
		
	    // Width is 20% of the screen width and height keeps the drawable's aspect ratio. A 1080 px
	    // wide screen gives a 216 px wide icon. The drawable is decoded again on every call.
	    Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (outSize.x*coeff), (int) ((outSize.x*coeff) * imageBitmap.getHeight() / imageBitmap.getWidth()), false);
	    return resizedBitmap;
	}	
	public static void createEditorMarkers(Activity activity, GoogleMap mMap, MyPlace myPlace, EditorMarkers editorMarkers) {
		
		// Each of the three objects is created only while its field is null, so calling again
		// keeps an existing marker or circle. The tags "center" and "radius" tell the two
		// draggable markers apart.
		if (editorMarkers.mMarkerCenter == null) {
			LatLng position = new LatLng(myPlace.getCenterLat(),
					myPlace.getCenterLon());

			Bitmap icon = resizeMapIcons(activity);
			BitmapDescriptor iconBD = BitmapDescriptorFactory.fromBitmap(icon);
			editorMarkers.mMarkerCenter = mMap.addMarker(new MarkerOptions()
					.draggable(true)
					.position(position).icon(iconBD));
			editorMarkers.mMarkerCenter.setTag("center");
			
		}
		if (editorMarkers.mMarkerRadius == null) {
			Location markerLocation = GetDestinationPoint(
					myPlace.getCenterLat(), myPlace.getCenterLon(),
					45f, myPlace.getCircleRadius());

			LatLng position = new LatLng(markerLocation.getLatitude(),
					markerLocation.getLongitude());

			Bitmap icon = resizeMapIcons(activity);
			BitmapDescriptor iconBD = BitmapDescriptorFactory.fromBitmap(icon);
			editorMarkers.mMarkerRadius = mMap.addMarker(new MarkerOptions()
					.draggable(true)
					.position(position).icon(iconBD));
			
			editorMarkers.mMarkerRadius.setTag("radius");
		}

		// Needs both markers, created above. The radius is the distance in metres between their
		// current positions, while the center comes from the place, not from the center marker.
		if (editorMarkers.circle == null) {

			float[] results = new float[1];
			Location.distanceBetween(
					editorMarkers.mMarkerRadius.getPosition().latitude, 
					editorMarkers.mMarkerRadius.getPosition().longitude,
					editorMarkers.mMarkerCenter.getPosition().latitude, 
					editorMarkers.mMarkerCenter.getPosition().longitude,
					results);

						editorMarkers.circle = mMap.addCircle(new CircleOptions()
							.center(new LatLng(myPlace.getCenterLat(), myPlace.getCenterLon())).radius(results[0])
							.strokeWidth(2)
							.strokeColor(Color.RED)
							 .fillColor(0x5500FF00));
		}
	}
		
	public enum DistanceUnit {
		Km, Meter, Mile, Yard, Feet
	}
	public static String getSpeedUnitText(SpeedUnit unit)
	{
		switch (unit)
		{
		case kph:
			return "km/h";
		case mph:
			return "mph";
		default:
			return "m/s";
	
		}
	}
	/**
	 * Conversion factors per metre: 1609 m times 0.00062137 is about 1.0 mile.
	 */
	public static double convertMetersToUnit(double distanceInMetres, DistanceUnit unit) {
		switch (unit) {
		case Km:
			return (distanceInMetres / 1000);
		case Mile:
			return (distanceInMetres * .00062137);
		case Yard:
			return (distanceInMetres * 1.0936);
		case Feet:
			return (distanceInMetres * 3.2808);
		case Meter:
		default:
			return (distanceInMetres);
	}
	}

	public static String getDistanceUnitText(DistanceUnit unit) {
		switch (unit) {
		case Km:
			return "km";
		case Mile:
			return "mi";
		case Yard:
			return "yd";
		case Feet:
			return "ft";
		case Meter:
		default:
			return "m";
	}
	}

	/**
	 * Unknown or missing values fall back to metres.
	 */
	public static DistanceUnit getPrefferedDistanceUnit(Context ctx) {
		SharedPreferences sharedPre = ctx.getSharedPreferences("user_local_preferences",Context.MODE_PRIVATE);
		String unitText = sharedPre.getString("distanceunit", "m");
		if (unitText.equals("km"))
			return DistanceUnit.Km;
		else if (unitText.equals("mile"))
			return DistanceUnit.Mile;		
		else if (unitText.equals("yard"))
			return DistanceUnit.Yard;		
		else if (unitText.equals("feet"))
			return DistanceUnit.Feet;
		else
			return DistanceUnit.Meter;
	}
	/**
	 * Unknown or missing values fall back to metres per second.
	 */
	public static SpeedUnit getPrefferedSpeedUnit(Context ctx) {
		SharedPreferences sharedPre = ctx.getSharedPreferences("user_local_preferences",Context.MODE_PRIVATE);
		String unitText = sharedPre.getString("speedunit", "mps");
		if (unitText.equals("kph"))
			return SpeedUnit.kph;
		else if (unitText.equals("mph"))
			return SpeedUnit.mph;		
		else
			return SpeedUnit.mps;		
	}
	public enum SpeedUnit {mph,kph,mps}
	
	/**
	 * Distance in metres is divided by the time difference in seconds (the dates are divided by
	 * 1000), then multiplied by 3600 to get metres per hour, then scaled to the unit and rounded
	 * to four decimals. 100 m over 10000 ms gives 36000 m/h, so 36 km/h or 10 m/s. Equal dates
	 * divide by zero: a moved point rounds to a huge value and an unmoved one to 0.
	 */
	public static double getSpeed(LatLng pos1, Long date1, LatLng pos2, Long date2, SpeedUnit unit)
	{
		float[] results = new float[1];
		Location.distanceBetween(pos1.latitude,pos1.longitude,pos2.latitude,pos2.longitude,results);
		
		double diff = (date2 - date1) / 1000.0;
		double speed = (results[0]/diff)*3600;
		double speedInKph = speed * 0.001d;
		if (unit == SpeedUnit.mph)
			speedInKph = speed * 0.0006213711922373339d;
		if (unit == SpeedUnit.mps)
			speedInKph = speed * 0.0002777777777777778d;
			
		return Math.round(speedInKph * 10000)/10000.0;
	}
	
}
