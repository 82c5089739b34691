/*
 * Compile-time values shared across the app: enums for the settings tabs and input connector
 * types, sizes for drawing and layout, string resource ids for EQ band headers, and the keys used
 * to read and write default SharedPreferences. Helpers reads most of the preference keys, builds
 * per-EQ keys from EQ_FULL_RANGE and builds drawable names from INPUT_ICON_PREFIX.
 */
package com.valtanix.xairbt.Global;

import com.valtanix.xairbt.R;

public class Constants {
    public enum SettingsPageTab { SettingsPageTab_Mixer, SettingsPageTab_Inputs, SettingsPageTab_Snapshots, SettingsPageTab_DeviceSnapshots, SettingsPageTab_Settings, SettingsPageTab_Routing, SettingsPageTab_Info }
    public enum INPUT_TYPE {  xlr, quarter, xlr_and_quarter  }

    public static final int EQGraphViewNumberOfDashes = 5;
    public static final float FinerSliderMultiplier = 2.0f/3.0f;                // Multiplier to determine the feel of the touch slider when Preference FINER_SLIDER is activated
    public static final float FaderThumbScale = 0.6f;

    /**
     * Header labels indexed by band position: the parametric EQ has four, from low to high, and
     * the graphic EQ has nine.
     */
    public static final int[] PEQ_HEADERS = new int[] { R.string.low, R.string.lomid, R.string.himid, R.string.high };
    public static final int[] GEQ_HEADERS = new int[] { R.string.geq_header_0, R.string.geq_header_1, R.string.geq_header_2, R.string.geq_header_3, R.string.geq_header_4, R.string.geq_header_5, R.string.geq_header_6, R.string.geq_header_7, R.string.geq_header_8 };


    public static final int  StageViewMaximumNumberOfControls = 7;
    public static final int  StageViewGridViewPadding = 10;
    public static final int  StageViewCircularControlViewPadding = 20;
    public static final int  StageViewNumberOfColumns = 4;
    public static final int  StageViewNumberOfRows = 2;

    public static final String  STAGE_VIEW_LOCATION = "STAGE_VIEW_LOCATION";

    /**
     * Helpers reads these keys from default SharedPreferences; when a key is absent,
     * DISPLAY_DECIBEL falls back to true and the other boolean keys fall back to false.
     */
    public static final String DISPLAY_DECIBEL = "DISPLAY_DECIBEL";
    public static final String ALWAYS_ON = "ALWAYS_ON";
    public static final String EQ_FULL_PARAMETRIC = "EQ_FULL_PARAMETRIC";
    /**
     * Only a prefix: Helpers appends the EQ kind, type and channel, giving keys such as
     * "EQ_FULL_RANGE-PEQ-2-5".
     */
    public static final String EQ_FULL_RANGE = "EQ_FULL_RANGE";
    /**
     * Used as a view tag rather than a preference key: SetViewClickable leaves the enabled state
     * of views tagged with it unchanged.
     */
    public static final String IGNORE_CLICKABLE = "IGNORE_CLICKABLE";
    public static final String ROTARY_CIRCULAR = "ROTARY_CIRCULAR";
    public static final String FINER_SLIDER = "FINER_SLIDER";
    public static final String MUTE_ON = "MUTE_ON";
    public static final String SELECTED_SORT = "SELECTED_SORT";
    public static final String INTERNAL_SNAPSHOT_POSITION = "INTERNAL_SNAPSHOT_POSITION";

    /**
     * Helpers pads the icon index to three digits after this prefix, so index 7 looks up the
     * drawable "input_icon_007".
     */
    public static final String INPUT_ICON_PREFIX = "input_icon_";
    public static final String SORT_NAME_ASC = "SORT_NAME_ASC";
    public static final String SORT_DATE_ASC = "SORT_DATE_ASC";

    /**
     * Stored under SELECTED_SORT to mean name order, and also returned when no sort has been
     * saved.
     */
    public static final int SORTED_BY_NAME = 0;
}
