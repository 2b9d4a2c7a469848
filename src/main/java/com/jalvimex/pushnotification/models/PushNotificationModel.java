package com.jalvimex.pushnotification.models;

import android.content.Intent;

/**
 * A push notification as read by Gson from the message extras; the intent to open is attached
 * afterwards and is not part of the JSON.
 */
public class PushNotificationModel {

	private int id;
	private String title;
	private String description;
	private String iconLargeUrl;
	/**
	 * transient keeps Gson from reading or writing it. It is null until setIntent is called after
	 * parsing.
	 */
	private transient Intent intent;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getIconLargeUrl() {
		return iconLargeUrl;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}
}
