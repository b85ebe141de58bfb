/*
 * Holds one geo alert: the place it watches, its enter/exit mode, a server-side global id and the
 * users to notify. The users are kept as one semicolon-separated string of emails, which the
 * friend and lookup methods split and rebuild. The alert can be copied to and from Intent extras,
 * with the place nested under a "place." key prefix. It can also be saved to the local alert
 * cache, place first.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyAlert {
	public int id;
	public String userids;
	public String alertname;
	public MyPlace place;
	public int geoaction = 1;
	public long alertGlobalId = 0;
	
	public static MyAlert fromAlertDef(int id, String userids, String alertname, int geoaction, MyPlace place, long alertGlobalId){
		MyAlert retVal = new MyAlert();
		retVal.id = id;
		retVal.userids = userids;
		retVal.alertname = alertname;
		retVal.place = place;
		retVal.geoaction = geoaction;
		retVal.alertGlobalId = alertGlobalId;
		return retVal;
	}	
	
	/**
	 * Keys missing from the bundle leave the field defaults in place, so geoaction stays 1 and
	 * alertGlobalId stays 0.
	 */
	public static MyAlert fromIntent(Bundle extras){
		MyAlert retVal = new MyAlert();
		retVal.place = MyPlace.fromIntent("place.", extras);
		if(extras.containsKey("id")) retVal.id = extras.getInt("id"); 
		if(extras.containsKey("geoaction")) retVal.geoaction = extras.getInt("geoaction"); 
		if(extras.containsKey("alertname")) retVal.alertname = extras.getString("alertname");
		if(extras.containsKey("userids")) retVal.userids = extras.getString("userids");
		if(extras.containsKey("alertGlobalId")) retVal.alertGlobalId = extras.getLong("alertGlobalId");
		return retVal;
	}
	
	public void toIntent(Intent intent){
		intent.putExtra("id", this.id);
		intent.putExtra("userids", this.userids);
		intent.putExtra("alertname", this.alertname);
		intent.putExtra("geoaction", this.geoaction);
		intent.putExtra("alertGlobalId", this.alertGlobalId);
		if(this.place != null)
			this.place.toIntent("place.", intent);
	}

	public boolean triggerOnEnter(){
		// Only geoaction 1, the default, counts as triggering on enter; any other value returns
		// false.
		return this.geoaction == 1;
	}
	
	public boolean containsEmail(String email) {
		if(userids == null) return false;
		// Matching is exact and case-sensitive on whole entries. For example, "a@x;b@x" matches
		// "b@x" but not "b".
		String[] items = userids.split(";");
		for(String item : items){
			if(item.equals(email)) return true;
		}
		return false;
	}
	
	public List<String> getUsersAsList(){
		if(userids == null) return new ArrayList<String>();
		String[] items = userids.split(";");
		return new ArrayList<String>(Arrays.asList(items));
	}

	/**
	 * An email is appended only if absent, so adding the same friend twice leaves the string
	 * unchanged.
	 */
	public void addFriend(MyFriend actualSelectedFriend) {
		if(this.userids == null){
			this.userids = actualSelectedFriend.user_email;
		}
		else{
			if(!containsEmail(actualSelectedFriend.user_email)){
				this.userids += ";" + actualSelectedFriend.user_email;
			}
		}
	}
	
	public void removeFriend(MyFriend actualSelectedFriend) {
		if(!containsEmail(actualSelectedFriend.user_email)) return;
		// containsEmail returned true above, so userids is non-null here.
		String[] items = userids.split(";");
		String newIds = "";
		// Surviving entries are rejoined with ";". For example, removing "b" from "a;b;c" gives
		// "a;c", and removing the only entry leaves an empty string, not null.
		for(String item:items){
			if(!item.equals(actualSelectedFriend.user_email)){
				if(!newIds.isEmpty())
					newIds+=";";
				newIds += item;
			}
		}
		userids = newIds;
	}

	/**
	 * place must be non-null, because it is stored before the alert itself.
	 */
	public void storeInLocalCache(Context context, String email) {
		MyAlertsCache db = new MyAlertsCache(context);
		this.place.storeInLocalCache(context, email);
		// A positive id means the alert already has a cache row and is updated. Otherwise it is
		// inserted, and the returned id is kept so a second call updates rather than inserts
		// again.
		if(this.id > 0){
			db.updateMyAlert(this, email);
		}
		else{
			this.id= db.addMyAlert(this, email);
		}
	}
}
