/*
 * Shadows Activity.showDialog so that a dialog already created for an id is passed to the
 * activity's onPrepareDialog before ShadowActivity shows it. Tests must list this shadow in their
 * Robolectric config for it to apply.
 */
package com.gardelio.bassbooster3d;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android prepares a managed dialog each time it is shown; Robolectric's Activity does so only
 * when it creates it. This shadow prepares it again before showing it again, as a device does.
 */
@Implements(Activity.class)
public class ShadowPreparingActivity extends ShadowActivity {
    /**
     * Robolectric injects the activity this shadow stands behind, which is the target of the
     * reflective call.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Null on the first show, when the dialog does not exist yet; super then creates it and
        // runs the first preparation itself.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected on Activity, so it is reached by reflection, and an
            // override in the activity's class still runs.
            ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
        }
        return super.showDialog(id, args);
    }
}
