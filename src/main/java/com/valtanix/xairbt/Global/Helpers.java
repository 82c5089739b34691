/*
 * Static utilities for the UI layer: reflective resource lookup, dp and px conversion, clamping
 * and linear mapping, display strings for dB, pan, percent and frequency, typed access to default
 * SharedPreferences, 2D geometry on circles, rectangles and segments, and view helpers. The dp
 * conversions share one cached DisplayMetrics, which setDisplayMetrics fills; until it is called,
 * they treat density as 1. getInputIconResource depends on getResId returning -1 for unknown
 * names.
 */
package com.valtanix.xairbt.Global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valtanix.xairbt.Models.Circle;
import com.valtanix.xairbt.Models.LineSegment;
import com.valtanix.xairbt.R;

import java.lang.reflect.Field;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static com.valtanix.xairbt.Global.Constants.ALWAYS_ON;
import static com.valtanix.xairbt.Global.Constants.DISPLAY_DECIBEL;
import static com.valtanix.xairbt.Global.Constants.EQ_FULL_PARAMETRIC;
import static com.valtanix.xairbt.Global.Constants.EQ_FULL_RANGE;
import static com.valtanix.xairbt.Global.Constants.FINER_SLIDER;
import static com.valtanix.xairbt.Global.Constants.INTERNAL_SNAPSHOT_POSITION;
import static com.valtanix.xairbt.Global.Constants.MUTE_ON;
import static com.valtanix.xairbt.Global.Constants.ROTARY_CIRCULAR;
import static com.valtanix.xairbt.Global.Constants.SELECTED_SORT;
import static com.valtanix.xairbt.Global.Constants.SORT_DATE_ASC;
import static com.valtanix.xairbt.Global.Constants.SORT_NAME_ASC;

public class Helpers {
    public static final String TAG = "Helpers";

    /**
     * Reads a static int field named resName from a generated R inner class by reflection. Any
     * failure, including an unknown name, is logged and returns -1.
     */
    public static int getResId(String resName, Class<?> c)
    {
        try
        {
            Field idField = c.getDeclaredField(resName);
            // For a static field, Field.getInt ignores its object argument.
            return idField.getInt(idField);
        }
        catch (Exception e)
        {
            Log.e(TAG, "getResId error: can't find resource " + resName + " in " + c);
            return -1;
        }
    }



    /****************** Density Independent Pixels to Pixels Conversions ******************/

    private static DisplayMetrics displayMetrics = null;

    /**
     * Fills the static cache that every dp and px conversion reads, so it must run before those
     * conversions scale by density.
     */
    public static void setDisplayMetrics(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Multiplies by density and rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25,
     * which becomes 26.
     */
    public static int dpToPx(float dp) {
        if (displayMetrics == null) return Math.round(dp);
        else                        return Math.round(dp * displayMetrics.density);
    }
    public static int dpToPx(double dp) {
        if (displayMetrics == null) return (int)Math.round(dp);
        else                        return (int)Math.round(dp * displayMetrics.density);
    }
    /**
     * dp times density is a float here, so Math.round returns an int directly.
     */
    public static int dpToPx(int dp) {
        if (displayMetrics == null) return dp;
        else                        return Math.round(dp * displayMetrics.density);
    }
    /**
     * Divides by density and rounds: 27 px at density 2 gives 13.5, which becomes 14.
     */
    public static int pxToDp(int px)
    {
        if(displayMetrics == null)  return px;
        else                        return Math.round(px / displayMetrics.density);
    }
    public static int pxToDp(float px)
    {
        if(displayMetrics == null)  return Math.round(px);
        else                        return Math.round(px / displayMetrics.density);
    }




    /****************** Math Functions ******************/

    public static int clamp(int val, int min, int max) {
        // If min is greater than max, the result is always min, because the inner Math.min can
        // never exceed max.
        return Math.max(min, Math.min(val, max));
    }
    public static float clamp(float val, float min, float max) {
        return Math.max(min, Math.min(val, max));
    }

    /**
     * There is no clamping: a val of 7 in the range 5 to 6 gives a scaledDelta of 2, which returns
     * 30 for a target range of 10 to 20.
     */
    public static float mapValueLinear(float val, float minVal, float maxVal, float minT, float maxT) {

        // If minVal and maxVal are equal there is no input range to map from, so return 0
        if (maxVal - minVal == 0) {
            Log.e(TAG, "mapValueLinear error: minValue and maxValue are equal");
            return 0;
        }

        // Convert [minVal - maxVal] range to [0f - 1f] scale (scaledDelta)
        // For example, if minVal = 5, maxVal = 6, val = 5.5, then scaledDelta = (5.5 - 5) / (6 - 5) = 0.5
        float scaledDelta = (val - minVal) / (maxVal - minVal);

        // Convert [0f - 1f] range (scaledDelta) into linear [minT - maxT] range
        // For example, if minT = 10, maxT = 20, scaledDelta = 0.5, then return = 10 + (20 - 10) * 0.5 = 15
        return minT + (maxT - minT) * scaledDelta;
    }


    /**
     * The comparison is strict, so a difference exactly equal to the tolerance counts as unequal,
     * and a zero tolerance never matches.
     */
    public static boolean FloatEqualsFloat(float floatA, float floatB, float tolerance) {
        return Math.abs(floatA - floatB) < tolerance;
    }






    /****************** Value Strings ******************/


    // Returns a formatted string with the input value in dB, or the "off" string below -70
    public static String dbValueString(float value, Context context) {

        // Round float to the nearest whole number
        value = Math.round(value);

        String returnString;
        // Rounding happens before the threshold test, so -70.4 becomes -70 and is still shown in
        // dB, while -70.6 becomes -71 and shows off. The negative and positive formats get the
        // magnitude, so the sign must come from the format strings.
        if (value < -70)         returnString = context.getString(R.string.off);
        else if (value < 0)      returnString = String.format(context.getString(R.string.dbNegativeFormattedString), Math.abs(value));
        else if (value > 0)      returnString = String.format(context.getString(R.string.dbPositiveFormattedString), Math.abs(value));
        else                     returnString = String.format(context.getString(R.string.dbFormattedString), value);
        return returnString;
    }

    public static String panValueString(float value, Context context) {
        // Round float to nearest 0.1 decimal place
        value = Math.round(value * 10f) / 10f;

        String returnString;
        // Values that round to zero show as centre: 0.04 gives Math.round(0.4) = 0, while -0.26
        // gives -3 / 10 = -0.3 and is shown as left 0.3.
        if      (value < 0)   returnString = String.format(context.getString(R.string.panLeftFormattedString), Math.abs(value));
        else if (value > 0)   returnString = String.format(context.getString(R.string.panRightFormattedString), Math.abs(value));
        else                  returnString = String.format(context.getString(R.string.panCenterFormattedString), 0f);
        return returnString;
    }

    public static String percentValueString(float value, Context context, boolean shouldBeScaledBy100) {
        // Scaling by 100 turns a 0 to 1 fraction into a percentage, so 0.456 becomes 46; otherwise
        // the value is only rounded.
        int scale = shouldBeScaledBy100 ? 100 : 1;
        return String.format(context.getString(R.string.percentFormattedString), Math.round(value * scale));
    }

    public static String frequencyValueString(float value, Context context) {
        return String.format(context.getResources().getString(R.string.hzFormattedString), value);
    }




    /**
     * For example, -67 dB maps to (-67 + 144) / 154 = 0.5, and 10 dB maps to 1.0.
     */
    public static float convertDBRange(float x)
    {
        // Map the -144 to 10 dB range onto a 0.0-1.0 range
        return mapValueLinear(x,-144f, 10f, 0.0f, 1.0f);

    }

    /**
     * Evaluates the line through (x1, y1) and (x2, y2) at x: points (0, 0) and (10, 100) give 25
     * at x = 2.5.
     */
    public static float getValue(float x1, float x2, float y1, float y2, float x) {
        return y1 + (y2 - y1) / (x2 - x1) * (x - x1);
    }

    /**
     * Uses the same formula as getValue, with the arguments in the order used by mapValueLinear.
     */
    public static float linearTransform(float x, float mi, float ma, float m, float M) {
        return m + (M - m) / (ma - mi) * (x - mi);
    }



    /****************** Preferences Getters and Setters ******************/

    public static boolean getDisplayDecibel(Context context) {
        // Unlike the other boolean settings here, this one defaults to true when it has never been
        // saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DISPLAY_DECIBEL, true);
    }

    public static boolean getFinerSlider(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FINER_SLIDER, false);
    }

    public static boolean getAlwaysOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ALWAYS_ON, false);
    }

    public static boolean getEQFullParametric(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(EQ_FULL_PARAMETRIC, false);
    }

    public static boolean getMutePreference(Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MUTE_ON, false); }

    public static boolean getRotaryPreference(Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ROTARY_CIRCULAR, false); }

    /**
     * Each combination of EQ kind, type and channel has its own flag, and full range is off until
     * it is saved.
     */
    public static boolean getEQFullRange(Context context, boolean isGEQ, int eqType, int channelId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(EQFullRangeKey(isGEQ, eqType, channelId), false);
    }

    public static void putEQFullRange(Context context, boolean isGEQ, int eqType, int channelId, boolean value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(EQFullRangeKey(isGEQ, eqType, channelId), value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getEQFullRange sees the new value.
        edit.apply();
    }

    /**
     * For example, GEQ with type 1 on channel 3 gives "EQ_FULL_RANGE-GEQ-1-3".
     */
    private static String EQFullRangeKey(boolean isGEQ, int eqType, int channelId) {
        return EQ_FULL_RANGE + "-" + (isGEQ ? "GEQ" : "PEQ") + "-" + eqType + "-" + channelId;
    }



    /****************** Geometry ******************/

    public static boolean PointInsideCircle(PointF point, Circle circle) {
        // The test is strict, so a point exactly on the circumference counts as outside.
        return DistanceToPoint(point, circle.centre) < circle.radius;
    }

    /**
     * Clamps the centre into the rectangle to find its nearest point and tests whether that point
     * lies within the radius. For a rectangle from 0 to 10, centre (13, 4) and radius 4, the
     * nearest point is (10, 4), the distance is 3, and the result is true.
     */
    public static boolean RectIntersectsCircle(RectF rect, Circle circle) {

        // Find the point within this rectangle closest to the circle's centre
        float xDistance, yDistance;
        xDistance = circle.centre.x;
        yDistance = circle.centre.y;

        if (xDistance < rect.left)               xDistance = rect.left;
        if (xDistance > rect.left + rect.width()) xDistance = rect.left + rect.width();
        if (yDistance < rect.top)                yDistance = rect.top;
        if (yDistance > rect.top + rect.height()) yDistance = rect.top + rect.height();

        // Until this point the two variables held the nearest point's coordinates; these lines
        // turn them into its offset from the centre.
        xDistance = circle.centre.x - xDistance;
        yDistance = circle.centre.y - yDistance;

        return (xDistance*xDistance + yDistance*yDistance < circle.radius*circle.radius);
    }

    /**
     * Tests full containment with touching edges allowed: for a rectangle from 0 to 10 and radius
     * 2, the centre's x must lie between 2 and 8.
     */
    public static boolean CircleInsideRect(Circle circle, RectF rect) {
        return (rect.left + circle.radius <= circle.centre.x &&
                rect.left + rect.width() - circle.radius >= circle.centre.x &&
                rect.top + circle.radius <= circle.centre.y &&
                rect.top + rect.height() - circle.radius >= circle.centre.y);
    }

    /**
     * Compares squared lengths to avoid a square root; circles that only touch return false.
     */
    public static boolean CircleIntersectsCircle(Circle circle1, Circle circle2) {
        float differenceX = circle2.centre.x - circle1.centre.x;
        float differenceY = circle2.centre.y - circle1.centre.y;
        float radiiSum = circle1.radius + circle2.radius;
        return (differenceX*differenceX + differenceY*differenceY
                < radiiSum*radiiSum);
    }


    /**
     * Points with equal coordinates return 0 at once; any others get the Euclidean distance.
     */
    public static float DistanceToPoint(PointF pt1, PointF pt2) {
        if (pt1.equals(pt2)) return 0;
        else  return (float) Math.sqrt((pt2.y - pt1.y) * (pt2.y - pt1.y) + (pt2.x - pt1.x) * (pt2.x - pt1.x));
    }

    /**
     * Returns the point on AB nearest to point by projecting AP onto AB and clamping the parameter
     * to the range 0 to 1. In the clamped cases the caller receives the endpoint object itself,
     * not a new PointF.
     */
    public static PointF PointProjectionOfPointOntoLineSegmentBetweenPoints(PointF point,
                                                                            PointF lineSegmentPointA,
                                                                            PointF lineSegmentPointB) {
        // This is a reference comparison, so separate objects with equal coordinates are handled
        // by the zero-length check below.
        if (lineSegmentPointA == lineSegmentPointB) return lineSegmentPointA;

        float APx = point.x - lineSegmentPointA.x;
        float APy = point.y - lineSegmentPointA.y;
        float ABx = lineSegmentPointB.x - lineSegmentPointA.x;
        float ABy = lineSegmentPointB.y - lineSegmentPointA.y;
        float magnitudeSquaredAB = ABx * ABx + ABy * ABy;
        // A segment of zero length projects every point onto its single point
        if (magnitudeSquaredAB == 0) return lineSegmentPointA;
        // With A = (0, 0) and B = (10, 0), the point (4, 3) gives 40 / 100 = 0.4 and projects to
        // (4, 0), while (-2, 5) gives -0.2 and returns A.
        float scalarProjection = ((APx * ABx) + (APy * ABy)) / magnitudeSquaredAB;

        if (scalarProjection < 0) return lineSegmentPointA;
        if (scalarProjection > 1) return lineSegmentPointB;

        return new PointF((ABx * scalarProjection + lineSegmentPointA.x), (ABy * scalarProjection + lineSegmentPointA.y));
    }

    public static PointF PointProjectionOfPointOntoLineSegment(PointF point, LineSegment lineSegment) {
        return Helpers.PointProjectionOfPointOntoLineSegmentBetweenPoints(point, lineSegment.pointA, lineSegment.pointB);
    }

    /**
     * Axis-aligned pairs skip the square root; other pairs get the Euclidean distance.
     */
    public static float PointDistanceBetweenPoints(PointF pointA, PointF pointB)
    {
        if((pointA.x - pointB.x) == 0)
        {
            return Math.abs(pointA.y - pointB.y);
        }
        else if((pointA.y - pointB.y) == 0)
        {
            return Math.abs(pointA.x - pointB.x);
        }
        return (float) Math.sqrt((pointA.x - pointB.x) * (pointA.x - pointB.x) + (pointA.y - pointB.y)*(pointA.y - pointB.y));
    }

    /**************** Global Helpers ****************/

    public static void SetAlwaysOn(Window window) {
        // The preference is read on each call, so a changed ALWAYS_ON setting takes effect only
        // when this is called again.
        if (Helpers.getAlwaysOn(window.getContext())) {
            window.addFlags(FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(FLAG_KEEP_SCREEN_ON);
        }
    }

    // Recursively calls `setEnabled` with given `clickable` argument on current View and subviews,
    // skipping views tagged IGNORE_CLICKABLE
    public static void SetViewClickable(View view, boolean clickable) {

        // A view is skipped only when its tag is a String equal to IGNORE_CLICKABLE; its children
        // are still visited below.
        if (!(view.getTag() instanceof String) ||
                !((String)view.getTag()).equals(Constants.IGNORE_CLICKABLE)) {
            view.setEnabled(clickable);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                SetViewClickable(viewGroup.getChildAt(i), clickable);
            }
        }
    }

    /**
     * Maps the levels 1, 2 and 3 to dark amber, amber and red. Any other value, such as 0 or a
     * fraction, returns 0, which is transparent in ARGB; minValue and maxValue do not affect the
     * result.
     */
    public static int GetGainReductionColour(float current, float minValue, float maxValue, Context context) {

        int returnActiveColor = 0;

        if (current == 1) {
            returnActiveColor = context.getResources().getColor(R.color.darkAmber);
        } else if (current == 2) {
            returnActiveColor = context.getResources().getColor(R.color.amber);
        } else if (current == 3) {
            returnActiveColor = context.getResources().getColor(R.color.red);
        }

        return returnActiveColor;
    }

    /**
     * Gives the angle of (x2, y2) around (x1, y1) with the x difference reversed, offset by 112.5
     * degrees. A point directly left of the centre gives 112.5, and in screen coordinates a point
     * directly below it gives 202.5.
     */
    public static double getCurrentAngle(float x2, float y2, float x1, float y1) {
        // Angle offset by 112.5 degrees and wrapped into the range [0, 360)
        double currentAngle = (Math.toDegrees(Math.atan2(y2 - y1, x1 - x2)) + 112.5) % 360;
        // Java's % keeps the sign of the dividend, so this step lifts negative results, turning
        // -30 into 330.
        currentAngle = ((currentAngle % 360) + 360) % 360; // formula for modulo

        return currentAngle;
    }

    // COLOUR
    public static int darkenColour(int colour, double fraction) {
        int red = (int) (Color.red(colour) * fraction);
        int green = (int) (Color.green(colour) * fraction);
        int blue = (int) (Color.blue(colour) * fraction);
        red = crimp(red);
        green = crimp(green);
        blue = crimp(blue);
        return Color.argb(Color.alpha(colour), red, green, blue);
    }

    public static int crimp(int color) {
        return Math.min(Math.max(color, 0), 255);
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout, so large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Insets the rect in place by the amount on all four sides.
     */
    public static void shrinkRect(RectF rect, float amount) {
        rect.inset(amount, amount);
    }

    // Get the bounds of a descendant view relative to an ancestor. WARNING: Both views must be
    // laid out at the time of calling this, for example, during onLayout
    public static Rect offsetDescendantRectToAncestorCoords(ViewGroup ancestor, View descendant)
    {
        Rect descendantRect = new Rect();
        // Starting from an empty rect, this yields the descendant's top-left corner in ancestor
        // coordinates; the size then comes from the measured width and height.
        ancestor.offsetDescendantRectToMyCoords(descendant, descendantRect);
        descendantRect.right = descendantRect.left + descendant.getMeasuredWidth();
        descendantRect.bottom = descendantRect.top + descendant.getMeasuredHeight();
        return descendantRect;
    }

    /**
     * For example, index 7 looks up "input_icon_007", and an index with no matching drawable falls
     * back to icon 000.
     */
    public static int getInputIconResource(int iconIndex) {

        // Use the iconIndex to determine which resource to load
        String inputIconName = Constants.INPUT_ICON_PREFIX + String.format("%03d", iconIndex);
        int inputIconResource = getResId(inputIconName, R.drawable.class);

        // If getResId can't find the supplied string, it will return -1
        if (inputIconResource == -1) {
            return R.drawable.input_icon_000;
        } else {
            return inputIconResource;
        }
    }

/******************************Sorting Preferences ********************/

    // Returns the sort found in SharedPreferences, defaults to sorting by name if none is found
    public static int getSortByPreference(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SELECTED_SORT, Constants.SORTED_BY_NAME);
    }

    // Returns the position of SnapShot Loaded, defaults to -1
    public static int getInternalSnapShotLoadedIndexPreference(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(INTERNAL_SNAPSHOT_POSITION, -1);
    }

    // Returns boolean if sorted Ascending, default is false meaning descending
    public static boolean getSortByNameAscPreference(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SORT_NAME_ASC, false);
    }

    /**
     * Like the name preference, a missing key gives false, which is read as descending.
     */
    public static boolean getSortByDateAscPreference(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SORT_DATE_ASC, false);
    }
}
