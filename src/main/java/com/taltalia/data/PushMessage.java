/*
 * Holds the title, payload and msg strings of a push message read from JSON; absent keys leave a
 * field null, and a JSONException stops reading at that key.
 */
package com.taltalia.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so an instance can be passed whole as an Intent extra or in a Bundle.
 */
public class PushMessage implements Serializable {

  private String title;
  private String payload;
  private String msg;

  public PushMessage(JSONObject remoteMessage) {
    try {
      if (remoteMessage.has("title")) {
        title = remoteMessage.getString("title");
      }
      if (remoteMessage.has("payload")) {
        payload = remoteMessage.getString("payload");
      }
      if (remoteMessage.has("msg")) {
        msg = remoteMessage.getString("msg");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getTitle() {
    return title;
  }

  public String getPayload() {
    return payload;
  }

  public String getMsg() {
    return msg;
  }
}
