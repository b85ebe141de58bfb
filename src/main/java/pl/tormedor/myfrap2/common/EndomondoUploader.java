/*
 * Uploads a list of recorded positions to the Endomondo mobile API as one workout, off the UI
 * thread. doInBackground first logs in with email and password, takes the auth token from the
 * plain-text reply, then writes the points oldest first as semicolon-separated track lines and
 * posts them gzip-compressed, with total duration and distance in the query. It returns the server
 * reply or the marker "NOAUTH", and onPostExecute turns that string into one of four information
 * dialogs on the activity given to the constructor.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

public class EndomondoUploader extends AsyncTask<Void, Void, String> {
	private final Activity ctx_;
	private final List<MyFriend> points_;
	private final String androidId;
	private final String login;
	private final String password;
	/**
	 * Numeric instruction codes written into the second field of a track line.
	 */
	private static final int INSTRUCTION_PAUSE = 0;
	private static final int INSTRUCTION_RESUME = 1;
	private static final int INSTRUCTION_START = 2;
	private static final int INSTRUCTION_STOP = 3;
	private static final int INSTRUCTION_NONE = 4;
	private static final int INSTRUCTION_GPS_OFF = 5;
	private static final int INSTRUCTION_LAP = 6;

	private String host_ = "https://api.mobile.endomondo.com";
	public EndomondoUploader(Activity context, String androidId,String login,String password,List<MyFriend> points)
	{
		points_ = points;	
		ctx_ = context;
		this.androidId = androidId;
		this.login = login;
		this.password = password;
	}

	@Override
	protected String doInBackground(Void... args) {
		// A login reply with no token line leaves authToken empty, which skips the upload and
		// yields "NOAUTH".
		String response = loginEndomondo();
		String authToken = parseAuthToken(response);
		if (authToken != null && !authToken.isEmpty()) {
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			long lastTime = 0;
			MyFriend lastPoint = null;
			// Running sums sent as the distance parameter (kilometres, each step already rounded)
			// and the duration parameter (sum of location-date differences).
			double totalLength = 0;
			long totalTime = 0;
			
			StringWriter writer = new StringWriter();
				// points are stored newest first, so walk them backwards
				for (int i = points_.size() - 1; i >= 0; i--) {

					MyFriend point = points_.get(i);
					
					double distance = 0;
					long timeDiff = 0;

					if (lastPoint != null) {
						float[] results = new float[1];
						Location.distanceBetween(lastPoint.getPosition().latitude,
								lastPoint.getPosition().longitude, point.getPosition().latitude,
								point.getPosition().longitude, results);

						// Metres become kilometres rounded to two decimals: 1234 m gives 1.234,
						// times 100 is 123.4, which rounds to 123, so 1.23. The first point keeps
						// distance and time difference at 0.
						distance = Math.round(results[0] / 1000 * 100D) / 100D;
						timeDiff = point.getLocationDate() - lastPoint
								.getLocationDate();
						totalLength += distance;
						totalTime += timeDiff;
					}

					lastTime = point.getLocationDate();
					lastPoint = point;

					writer.write(df.format(lastTime) + " UTC;");

					// The first line written (the oldest point) is marked START and the last
					// (index 0) STOP. With a single point both tests hold and START wins because
					// it is checked first. Other lines leave the field empty.
					int instruction = (i == points_.size() - 1) ? INSTRUCTION_START
							: (i == 0 ? INSTRUCTION_STOP : INSTRUCTION_NONE);

					if (instruction == INSTRUCTION_START
							|| instruction == INSTRUCTION_STOP)
						writer.write(Integer.toString(instruction) + ";");
					else
						writer.write(";");
					writer.write(point.getPosition().latitude + ";");
					writer.write(point.getPosition().longitude + ";");

					// Each line ends up as time;instruction;lat;lon;stepDistance;stepTime;;
					// followed by a line feed.
					writer.write(distance + ";");
					writer.write(timeDiff + ";");

					writer.write(";");

					writer.write((char) 10);
				}
				
				
				// Random workout id from 0 to Integer.MAX_VALUE minus one, picked fresh for each
				// upload.
				double random = Math.floor(Math.random() * Integer.MAX_VALUE);
				String	workoutId = Long.toString((long) random);
				String addr =  host_ + "/mobile/track";
				return HttpHelper.readFromHttpStandardOutput(HttpHelper
						.openHttpConnectionGZIP( addr
								+ "?authToken=" + authToken + 
								"&workoutId=" + workoutId +
								"&duration=" + totalTime +
								"&distance=" + totalLength +
								"&gzip=true&extendedResponse=true",
								writer.getBuffer().toString().getBytes()));
		}
		return "NOAUTH";
	}
	
	/**
	 * Returns the text after "authToken=" on the last line that starts with it (10 is that
	 * prefix's length), or an empty string when no line matches.
	 */
	private String parseAuthToken(String str) {
		String authToken = "";
		
		String[] lines = str.split("\n");
		for (String line: lines)
		{
			if (line.startsWith("authToken="))
			{
				authToken = line.substring(10);
			}
		}
		return authToken;
		
	}

	/**
	 * Sends the URL-encoded credentials and this device id as a GET pairing request. The result
	 * goes to processUnauthorized with the activity before its stream is read as the reply body.
	 */
	private String loginEndomondo() {
		String addr = host_ + "/mobile/auth"; 
		HttpConnectionResult result = HttpHelper
		.openHttpConnectionLegacy( addr + "?email=" + Uri.encode(login)+ "&password="
				+ Uri.encode(password) + "&country=EN" + "&deviceId=" + androidId
				+ "&action=PAIR",null,"GET",12000);
		
		result.processUnauthorized(ctx_);
		return HttpHelper.readFromHttpStandardOutput(result.is);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (result == null || result.isEmpty())
		{
			AlertDialogHelper.showInformationMessage(ctx_,
					ctx_.getString(R.string.connection_error),
					ctx_.getString(R.string.cannot_connect_to_endomondo));
			return;
		}
		if (result.equals("NOAUTH"))
		{
			AlertDialogHelper.showInformationMessage(ctx_,
					ctx_.getString(R.string.wrong_login_password),
					ctx_.getString(R.string.wrong_login_password_message));
			return;
		}
		// Success needs at least two lines, the first "OK" and the second not reporting a null
		// workout id. Anything else shows the generic error.
		String[] lines = result.split("\n");
		if (lines.length > 1
				&& lines[0].trim().equals("OK")
				&& !lines[1].trim().equals("workout.id=null"))
		{
			AlertDialogHelper.showInformationMessage(ctx_,
					ctx_.getString(R.string.text_success),
					ctx_.getString(R.string.endomondo_success_message));
		}
		else {
			AlertDialogHelper.showInformationMessage(ctx_,
					ctx_.getString(R.string.text_error),
					ctx_.getString(R.string.try_again_or_contact_us));	
		}

	}

	

}
