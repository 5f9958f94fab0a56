/*
 * Resets the support library's LocalBroadcastManager singleton whenever the application is
 * created.
 */
package com.ralvitro.atiajur;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The app's process under Robolectric (robolectric.properties names it). Each test gets a new
 * application, as a new process would be; this also drops the local broadcast receivers that the
 * previous test's screens and services left, which a new process would not have.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // mInstance is the private static field that holds that singleton; setting it to null
            // makes the next getInstance build a fresh manager. If the field cannot be found or
            // set, test setup fails at once.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
