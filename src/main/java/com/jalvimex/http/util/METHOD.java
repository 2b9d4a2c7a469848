/*
 * HTTP verbs paired with their text names. fromString matches case-insensitively, so post yields
 * POST, and it returns null for null or unknown text.
 */
package com.jalvimex.http.util;

public enum METHOD {

	PUT("PUT"), DELETE("DELETE"), GET("GET"), POST("POST");

	private String text;

	METHOD(final String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public static METHOD fromString(String text) {
		if (text != null) {
			for (METHOD b : METHOD.values()) {
				if (text.equalsIgnoreCase(b.text)) {
					return b;
				}
			}
		}
		return null;
	}
}
