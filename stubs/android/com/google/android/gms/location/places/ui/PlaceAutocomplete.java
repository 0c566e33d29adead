// Stand-in for Google Places' PlaceAutocomplete: the picker's Intent, and the Place or error Status its result Intent carries.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

/**
 * No picker activity answers the Intent here: a run hands the activity its result, an Intent whose
 * extra EXTRA_PLACE holds the picked Place (RESULT_OK) or whose EXTRA_STATUS holds the error Status.
 */
public class PlaceAutocomplete {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_PLACE = "place";
    public static final String EXTRA_STATUS = "status";

    public static Place getPlace(Context context, Intent intent) {
        return (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    public static Status getStatus(Context context, Intent intent) {
        return (Status) intent.getSerializableExtra(EXTRA_STATUS);
    }

    public static class IntentBuilder {

        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Ignores the activity and never throws either declared exception, unlike Play
            // services, which throws them when Play services is missing or needs repair.
            return new Intent(ACTION_PICK_PLACE).putExtra(EXTRA_MODE, mode);
        }
    }
}
