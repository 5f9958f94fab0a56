/*
 * Shadows Activity so that its managed-dialog calls run Android's real implementation instead of
 * Robolectric's. Each overriding method goes through the Dialogs reflector, whose Direct methods
 * call the Activity code itself and so bypass this shadow.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The Android system's part for managed dialogs (showDialog), named in robolectric.properties.
 * Robolectric's ShadowActivity keeps them in a map of its own: it prepares a dialog only when it
 * creates it, its removeDialog does not dismiss, and nothing is kept across recreation. This hands
 * showDialog, dismissDialog and removeDialog back to Android's own code.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The Activity this shadow belongs to, injected by Robolectric.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // A plain call on activity would land in this shadow again and recurse; the reflector's
        // Direct call reaches Activity's own method instead.
        return reflector(Dialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Dialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Dialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
