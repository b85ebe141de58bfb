/*
 * Parses one alert record from a JSON response into metadata (creation and trigger times, ids,
 * notification count) plus, when present, a MyAlert definition. Every metadata field is optional,
 * so absent or JSON-null keys leave the matching field null. Trigger times can then be shown as
 * formatted text.
 */
package pl.tormedor.myfrap2.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAlertExt {
	public MyAlert alertDef;
	public Long alert_created;
	public Long alert_triggered;
	public Long alert_id;		
	public Long user_id;
	public Long alert_notifications_sent_count;
	
	/**
	 * Returns null on any JSONException. alertDef stays null unless alert_json contains geoRadius.
	 */
	public static MyAlertExt fromJson(JSONObject item, String geofences_name){
		MyAlertExt alertExt = null;
		
		try {
			alertExt = new MyAlertExt();
			
			if(item.has("alert_created") && !item.isNull("alert_created")) alertExt.alert_created = item.getLong("alert_created");
			if(item.has("alert_triggered") && !item.isNull("alert_triggered")) alertExt.alert_triggered = item.getLong("alert_triggered");
			if(item.has("alert_id") && !item.isNull("alert_id")) alertExt.alert_id = item.getLong("alert_id");
			if(item.has("alert_notifications_sent_count") && !item.isNull("alert_notifications_sent_count")) alertExt.alert_notifications_sent_count = item.getLong("alert_notifications_sent_count");
			if(item.has("user_id") && !item.isNull("user_id")) alertExt.user_id = item.getLong("user_id");
			
			if(item.has("alert_json") && !item.isNull("alert_json")){
				JSONObject json = item.getJSONObject("alert_json");

				// The record's alert_id becomes the definition's alertGlobalId; the local id stays
				// 0.
				long alertId = alertExt.alert_id;
				String alertName = (json.has("name") && !json.isNull("name"))?(json.getString("name")):"";
				String alertUsers = (json.has("userids") && !json.isNull("userids"))?(json.getString("userids")):"";
				// gpsCriteriaOption becomes geoaction. Its fallback of 0 makes triggerOnEnter
				// return false.
				int geoCriteriaOption = (json.has("gpsCriteriaOption") && !json.isNull("gpsCriteriaOption"))?(json.getInt("gpsCriteriaOption")):0;
				
				if(json.has("geoRadius") && !json.isNull("geoRadius")){
					JSONObject geofencejson = json.getJSONObject("geoRadius");
					// A missing latitude, longitude or radius falls back to 0.
					double lat = (geofencejson.has("lat") && !geofencejson.isNull("lat"))?(geofencejson.getDouble("lat")):0;
					double lon = (geofencejson.has("lng") && !geofencejson.isNull("lng"))?(geofencejson.getDouble("lng")):0;
					double radius = (geofencejson.has("radius") && !geofencejson.isNull("radius"))?(geofencejson.getDouble("radius")):0;
					
					// The place takes geofences_name as its name and id 0, so caching it later
					// inserts a new row.
					MyPlace alertPlace = MyPlace.fromPlaceDef(0, geofences_name, lat, lon, radius, null);
					alertExt.alertDef = MyAlert.fromAlertDef(0, alertUsers, alertName, geoCriteriaOption, alertPlace, alertId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			alertExt = null;
		}
		return alertExt;
	}

	static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	public String getFormattedTriggerDate() {
		// alert_triggered must be set; the value is read as epoch milliseconds and formatted in
		// the device's default time zone.
		Date dd = new Date(this.alert_triggered);
		return df.format(dd);
	}  
}
