/*
 * Static helpers shared across screens: great-circle distance, dp-to-pixel conversion, drawing a
 * label onto a bitmap, turning Unix-second timestamps into elapsed-time text, formatting metre
 * distances in metric or imperial units, loading the country-code asset through Gson, image
 * loading with Picasso, showing Volley errors as toasts, and checking for a running service. The
 * only shared state is the public static fields, which the static block assigns when the class
 * loads. The timestamp helpers all work in whole seconds, and currentTimestamp supplies the "now"
 * value that timeAgo and elapsedSeconds compare against.
 */
package com.renvodor.renvodor.Utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvodor.renvodor.model.Country;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AppHelper {

    public static int stateOne = 1;
    public static int stateTwo = 2;
    public static int stateThree = 3;

    public static String  groupTrackingPrompt = "Allow group members to track you?";
    public static String phoneUpdatedMessage = "Phone number updated successfully.";
    public static String alreadyViewedMessage = "You have already viewed this.";
    public static String  groupDeletedMessage = "Group is being deleted.";

    public static int defaultUnset = 0;
    public static int maxPhoneDigits = 15;
    public static int nationalNumberLength = 10;
    /**
     * Assigned in the static block below rather than inline; tollFreePrefix and
     * tollFreePrefixDefault receive the same value, as do option1 and option1Alt.
     */
    public static String tollFreePrefix,tollFreePrefixAlt,tollFreePrefixDefault,intlAccessCodeShort,intlAccessCode,
            option1,option2,option3,option4,option5,option6,option1Alt;

    static {
        tollFreePrefix = "1800";
        tollFreePrefixAlt = "1860";
        tollFreePrefixDefault = "1800";
        intlAccessCodeShort = "00";
        intlAccessCode = "011";
        option1 = "1";
        option2 = "2";
        option3 = "3";
        option4 = "4";
        option5 = "5";
        option6 = "6";
        option1Alt = "1";

    }


    /**
     * Private degree and radian conversions used only by distanceMiles.
     */
    private static double toRadians(final double degrees) {
        return degrees * Math.PI / 180;
    }

    private static double toDegrees(final double radians) {
        return radians * 180 / Math.PI;
    }

    /**
     * Spherical law of cosines: the cosine of the central angle comes from both latitudes and the
     * longitude difference, and acos turns it into the angle. Math.min(1, ...) clamps rounding
     * error, so identical points, whose sum can come out a hair above 1, give 0 instead of NaN.
     * All inputs are in degrees.
     */
    public static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
        final double theta = lon1 - lon2;
        double distance = Math.acos(Math.min(1, Math.sin(toRadians(lat1))
                * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1))
                * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta))));
        // The angle in degrees times 60 gives nautical miles, one per arc minute, and 1.1515
        // converts those to statute miles; e.g. two points 1 degree apart along a meridian give 60
        // * 1.1515 = 69.09 miles.
        distance = toDegrees(distance) * 60 * 1.1515;

        return distance;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel; e.g. 14 dp at density 2.625 is
     * 36.75 + 0.5 = 37.25, which becomes 37 px.
     */
    public static int dpToPx(Context context,int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }


    //draw the upper-cased text onto a mutable copy of the given bitmap resource
    public static Bitmap drawTextOnBitmap(Context context, String text, int resId) {
        // decodeResource yields an immutable bitmap, so copy(..., true) makes a mutable ARGB_8888
        // bitmap that the Canvas below can draw on.
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId).copy(Bitmap.Config.ARGB_8888, true);



        Typeface tf = Typeface.create("Helvetica",Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is measured at 14 dp first; if its width reaches within 4 px of the bitmap width,
        // the size drops to 10 dp.
        paint.setTextSize(AppHelper.dpToPx(context,14));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bitmap);

        //check if text width goes out of bitmap area
        if(textRect.width()>=(canvas.getWidth() - 4))
            paint.setTextSize(AppHelper.dpToPx(context,10));


        //Calculate the positions
        int xPos = (canvas.getWidth() / 2);

        //"- ((d.descent() + d.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() * 0.4) - ((paint.descent() + paint.ascent()) / 2)) ;


        // With centre alignment xPos is the middle of the text. yPos puts the vertical centre of
        // the glyphs at 40% of the height; e.g. a 100 px bitmap with ascent -30 and descent 8
        // gives 40 + 11 = 51.
        canvas.drawText(text.toUpperCase(), xPos, yPos, paint);
        return bitmap;
    }

    /**
     * Seconds since the epoch as a decimal string, the format every timestamp helper here parses.
     */
    public static String currentTimestamp(){
        return ""+(System.currentTimeMillis()/1000);
    }

    public static String timeAgo(Context context,String timeStamp){
        try{
            String currentTimestamp = currentTimestamp();
            String elapsedTime = formatTimeDifference(context,timeStamp,currentTimestamp);
            return elapsedTime+" ago";
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public static String  formatTimeDifference(Context context,String timestamp1,String timestamp2){
        try{
            Long ts1 = Long.parseLong(timestamp1) * 1000;
            Long ts2 = Long.parseLong(timestamp2) * 1000;
            // Both arguments are Unix seconds; the *1000 and /1000 cancel, so diffSeconds is
            // simply timestamp2 - timestamp1.
            long diffSeconds = (ts2 - ts1) / 1000;

            // Days, then the hours left after whole days, then the minutes left after whole hours;
            // e.g. 90061 s gives 1 day, 25 - 24 = 1 hour and 1501 - 1500 = 1 minute, so "1 day 1
            // hour 1 minute ".
            long hours = TimeUnit.SECONDS.toHours(diffSeconds) - (TimeUnit.SECONDS.toDays(diffSeconds) *24);
            long minutes = TimeUnit.SECONDS.toMinutes(diffSeconds) - (TimeUnit.SECONDS.toHours(diffSeconds)*60);
            long days = TimeUnit.SECONDS.toDays(diffSeconds);
            StringBuilder timeDiff = new StringBuilder();
            if(days > 0) {
                String str = days + " days ";
                if(days == 1){
                    str = days + " day ";
                }
                timeDiff.append(str);
            }
            if(hours > 0){
                String str = hours+" hours ";
                if(hours == 1){
                    str = hours + " hour ";
                }
                timeDiff.append(str);
            }
            if(minutes > 0){
                String str = minutes +" minutes ";
                if (minutes == 1){
                    str = minutes + " minute ";
                }
                timeDiff.append(str);
            }
            // Seconds are shown only when no part was positive, so 45 gives "45 sec." and a
            // negative difference such as -5 gives "-5 sec.". Unparsable input is caught below and
            // yields an empty string.
            if(timeDiff.length() > 0) {
                return timeDiff.toString();
            }
            return diffSeconds + " sec.";
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * distanceString is in metres. unitSystem 0 selects metric: 1000 m and above show one decimal
     * of km (1534 gives "1.5 Kms"), less shows rounded metres. Any other value selects imperial:
     * metres become feet, and from 1000 ft up the feet become miles with one decimal (500 m is
     * 1640.42 ft, giving "0.3 Miles"), below that rounded feet. A non-numeric string gives an
     * empty string.
     */
    public static String  formatDistance(String distanceString,int unitSystem){
        DecimalFormat myFormatter = new DecimalFormat("#0.0");
        try{
            double distance = Double.parseDouble(distanceString);
            double valueKm = (distance/1000);
            String thisValue;
            if(unitSystem == 0){
                if(valueKm >= 1) {
                    thisValue = myFormatter.format(valueKm) + " Kms";
                }else{
                    long distanceMetres = Math.round(distance);
                    thisValue = distanceMetres + " Metres";
                }
            }else{
                double valueFeet = distance * 3.28084;
                if(valueFeet >= 1000) {
                    double distanceMiles = valueFeet * 0.000189394;
                   thisValue = myFormatter.format(distanceMiles) + " Miles";
                }else{
                    long distanceFeet = Math.round(valueFeet);
                    thisValue = distanceFeet+ " Feet";
                }

            }
            return thisValue;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Reads the whole isd_country_code.json asset into memory and lets Gson map it to a list of
     * Country. Callers must cast the raw ArrayList. An I/O failure returns null rather than an
     * empty list, while malformed JSON is not caught here.
     */
    public static ArrayList readCountryCodes(Context context){
        String json = null;
        try {
            InputStream is = context.getAssets().open("isd_country_code.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<ArrayList<Country>>(){}.getType());
    }

    /**
     * The keyboard is dismissed through the focused view's window token, so when nothing has focus
     * the call does nothing.
     */
    public static void hideKeyboard(Activity activity){
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

    /**
     * A null or empty URL leaves the ImageView as it is. fit() waits until the view is measured,
     * and centerCrop fills it while keeping the aspect ratio.
     */
    public static void loadImage(Context context, ImageView image, final String profilePicUrl) {
        try {
            if (!TextUtils.isEmpty(profilePicUrl)) {
                  Picasso.with(context)
                          .load(profilePicUrl)
                          .fit()
                          .centerCrop()
                          .into(image);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Order matters. TimeoutError and NoConnectionError are tested first, and since
     * NoConnectionError is a Volley NetworkError subclass, the later NetworkError branch sees only
     * the remaining network errors. ServerError shows the status code from networkResponse. Any
     * other error type shows nothing.
     */
    public static void showVolleyError(VolleyError error,Context context) {


        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(context, "AuthFailureError", Toast.LENGTH_LONG).show();
        } else if (error instanceof ServerError) {
            Toast.makeText(context, "ServerError " + error.networkResponse.statusCode, Toast.LENGTH_LONG).show();
        } else if (error instanceof NetworkError) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
        } else if (error instanceof ParseError) {
            Toast.makeText(context, "ParseError  " + "ParseError", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * addToRequestQueue stamps this policy on every request; the arguments are the initial timeout
     * in ms, the maximum retries and the backoff multiplier.
     */
    public static final DefaultRetryPolicy defaultRetryPolicy =
            new DefaultRetryPolicy(0, 0, 1.0F);

    /**
     * Compares the fully qualified class name against every service ActivityManager reports as
     * running. getRunningServices is deprecated, and on newer Android versions it lists only the
     * caller's own services.
     */
    public static boolean isServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same arithmetic as formatTimeDifference but returns the raw second count, e.g. "90"
     * for a timestamp 90 seconds old. Bad input leaves the empty string.
     */
    public static String elapsedSeconds(Context context, String time){
        String elapsedSeconds = "";
        try{
            String currentTimestamp = currentTimestamp();
            Long ts1 = Long.parseLong(time) * 1000;
            Long ts2 = Long.parseLong(currentTimestamp) * 1000;
            elapsedSeconds = ""+((ts2 - ts1)/1000);
            Log.d("jksfhjksfhdjksfdhsfd",""+currentTimestamp);
        }catch (Exception e){
            e.printStackTrace();
        }
        return elapsedSeconds;
    }


}
