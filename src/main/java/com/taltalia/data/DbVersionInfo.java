/*
 * Holds the version number and download URL read from a server JSON object; absent keys leave
 * version at 0 and url null, and a parse error is only printed.
 */
package com.taltalia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class DbVersionInfo {

  private int version;
  private String url;

  public DbVersionInfo(JSONObject versionInfo) {
    try {
      if (versionInfo.has("version")) {
        version = versionInfo.getInt("version");
      }
      if (versionInfo.has("url")) {
        url = versionInfo.getString("url");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public int getVersion() {
    return version;
  }

  public String getUrl() {
    return url;
  }
}
