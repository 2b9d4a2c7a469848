package com.jalvimex;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * android-async-http 1.4.4 (the version whose JSON dispatch the app is written for) reaches a
 * request's response handler only through a weak reference while the answer waits on the main
 * looper, so a garbage collection in between drops the callback and the screen waits forever.
 * Under Robolectric the answer waits until the test idles the looper, so tests keep the handler
 * here for as long as its looper handler lives. Registered in robolectric.properties.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class ShadowResponderHandler {

    /**
     * The library's own handler object that this shadow stands beside.
     */
    @RealObject
    private Object realHandler;

    /** The strong reference the library leaves out. */
    private AsyncHttpResponseHandler responder;

    /**
     * Replaces the handler's constructor, so the real one runs only through the explicit call
     * below.
     */
    @Implementation
    protected void __constructor__(AsyncHttpResponseHandler service) {
        // Kept before the real constructor runs, so the responder stays reachable as long as this
        // looper handler does.
        responder = service;
        // Without this call the library's weak reference would stay unset and no response would
        // reach the responder.
        Shadow.invokeConstructor(realHandler.getClass(), realHandler, ClassParameter.from(AsyncHttpResponseHandler.class, service));
    }
}
