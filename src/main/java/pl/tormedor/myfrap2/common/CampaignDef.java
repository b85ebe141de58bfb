/*
 * A plain holder for campaign fields that converts to and from a JSONObject and Intent extras.
 * Intent keys take the form "<prefix>.<field>", while toJson nests all fields as an object under
 * the prefix key. Fields missing from either source keep their defaults: null strings and false.
 */
package pl.tormedor.myfrap2.common;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignDef {
  public String title;
  public String desc_url;
  public String fb_url;
  public boolean showAppDownload;
  public String dateStart;
  public String dateEnd;

  /**
   * Keys that are absent leave their fields at null or false. A value of the wrong type throws
   * JSONException, and then the whole result is null, so callers must check for null.
   */
  public static CampaignDef fromJson(JSONObject jsonObject) {
    CampaignDef camp = new CampaignDef();
    try {
      if (jsonObject.has("title")) {
        camp.title = jsonObject.getString("title");
      }
      if (jsonObject.has("desc_url")) {
        camp.desc_url = jsonObject.getString("desc_url");
      }
      if (jsonObject.has("fb_url")) {
        camp.fb_url = jsonObject.getString("fb_url");
      }
      if (jsonObject.has("showAppDownload")) {
        camp.showAppDownload = jsonObject.getBoolean("showAppDownload");
      }
      if (jsonObject.has("dateStart")) {
        camp.dateStart = jsonObject.getString("dateStart");
      }
      if (jsonObject.has("dateEnd")) {
        camp.dateEnd = jsonObject.getString("dateEnd");
      }
    } catch (JSONException e) {
      e.printStackTrace();
      camp = null;
    }
    return camp;
  }
  /**
   * For the prefix "camp", the keys are "camp.title", "camp.desc_url" and so on. Null strings are
   * still stored as extras.
   */
  public void toIntent(String prefix, Intent intent){
    intent.putExtra(prefix+".title", title);
    intent.putExtra(prefix+".desc_url", desc_url);
    intent.putExtra(prefix+".fb_url", fb_url);
    intent.putExtra(prefix+".showAppDownload", showAppDownload);
    intent.putExtra(prefix+".dateStart", dateStart);
    intent.putExtra(prefix+".dateEnd", dateEnd);
  };

  /**
   * Reverses toIntent and never returns null. A key stored with a null value passes hasExtra and
   * reads back as null.
   */
  public static CampaignDef fromIntent(String prefix, Intent intent) {
    CampaignDef campaignDef = new CampaignDef();
    if (intent.hasExtra(prefix + ".title")) {
      campaignDef.title = intent.getStringExtra(prefix + ".title");
    }
    if (intent.hasExtra(prefix + ".desc_url")) {
      campaignDef.desc_url = intent.getStringExtra(prefix + ".desc_url");
    }
    if (intent.hasExtra(prefix + ".fb_url")) {
      campaignDef.fb_url = intent.getStringExtra(prefix + ".fb_url");
    }
    if (intent.hasExtra(prefix + ".showAppDownload")) {
      campaignDef.showAppDownload = intent.getBooleanExtra(prefix + ".showAppDownload", false);
    }
    if (intent.hasExtra(prefix + ".dateStart")) {
      campaignDef.dateStart = intent.getStringExtra(prefix + ".dateStart");
    }
    if (intent.hasExtra(prefix + ".dateEnd")) {
      campaignDef.dateEnd = intent.getStringExtra(prefix + ".dateEnd");
    }
    return campaignDef;
  }

  /**
   * Writes {"<prefix>": {...}} into the given object. In the platform's JSONObject, putting a null
   * value removes that key, so null fields are left out and fromJson later leaves them null. If a
   * put fails, the error is printed and the target object is left unchanged.
   */
  public void toJson(String prefix, JSONObject jsonObject) {
    JSONObject jsn = new JSONObject();
    try {
      jsn.put("title",this.title);
      jsn.put("desc_url",this.desc_url);
      jsn.put("fb_url",this.fb_url);
      jsn.put("showAppDownload",this.showAppDownload);
      jsn.put("dateStart",this.dateStart);
      jsn.put("dateEnd",this.dateEnd);
      jsonObject.put(prefix, jsn);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
