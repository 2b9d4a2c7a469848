/*
 * Turns an incoming push message into a status-bar notification. After the parent class handles
 * the message, the intent extras go through fromBundleToJson, and UtilNotification builds the
 * model and the intent it should launch. The large icon is then fetched through the shared
 * ImageLoader, and the inherited generateNotification posts the result.
 */
package com.jalvimex.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvimex.R;
import com.jalvimex.pushnotification.models.PushNotificationModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lanrozo.notifications.GCMIntentService;

import org.json.JSONException;

public class SimplyGCMIntentService extends GCMIntentService {
 
    @Override
    protected void onMessage(Context context, Intent intent) {
 
         super.onMessage(context, intent);
         PushNotificationModel notification = UtilNotification.createNotification(context, fromBundleToJson(intent.getExtras()).toString());
         
         // Only a model that createNotification actually returned is posted; otherwise the message
         // ends after the parent's handling.
         if(notification != null) {
             
             int id = notification.getId();
             String title = notification.getTitle();
             String description = notification.getDescription();
             String iconLargeUrl = notification.getIconLargeUrl();
             Intent resultIntent = notification.getIntent();
             
             // ImageLoader is a process-wide singleton that must be initialised before
             // loadImageSync. The first message configures it with memory and disc caching, and
             // later messages reuse that setup.
             if (!ImageLoader.getInstance().isInited()) {
                 DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                         .cacheInMemory(true).cacheOnDisc(true).build();
                 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                         this).defaultDisplayImageOptions(defaultOptions).build();
                 ImageLoader.getInstance().init(config);
             }
             
             // loadImageSync blocks the calling thread until the image at iconLargeUrl has been
             // loaded.
             Bitmap bm = ImageLoader.getInstance().loadImageSync(iconLargeUrl);
             // A JSONException from generateNotification is only printed, and onMessage returns
             // normally.
             try {
                generateNotification(this, id, R.drawable.ic_launcher, bm, title, description, resultIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
         }
 
    }
 
}
