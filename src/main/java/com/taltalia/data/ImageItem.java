/*
 * Pairs each image URL from a server JSON array with a path resolved through ImageUrlResolver.
 * parseList returns an empty list for a null or empty array, and it skips any entry that throws
 * while reading its img string, keeping the rest.
 */
package com.taltalia.data;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.crypto.ImageUrlResolver;

public class ImageItem {

  /**
   * Package-private fields, so classes in this package can read or change them directly, not only
   * through the getters.
   */
  String url;
  String path;

  public ImageItem(String url, String path) {
    this.url = url;
    this.path = path;
  }

  public static ArrayList<ImageItem> parseList(JSONArray images, Context context) {
    ArrayList<ImageItem> imageItems = new ArrayList<>();
    if (images == null) {
      return imageItems;
    }
    if (images.length() == 0) {
      return imageItems;
    }
    for (int i = 0; i < images.length(); ++i) {
      try {
        JSONObject image = images.getJSONObject(i);
        String url = image.getString("img");
        String path = ImageUrlResolver.resolve(context, url);
        imageItems.add(new ImageItem(url, path));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return imageItems;
  }

  public String getUrl() {
    return url;
  }

  public String getPath() {
    return path;
  }
}
