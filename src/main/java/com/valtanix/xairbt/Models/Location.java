/*
 * Keeps one input bus's stage-view position as an x and y value. Both values are read from the
 * default shared preferences on construction and written back there by setLocation. The keys join
 * Constants.STAGE_VIEW_LOCATION, the bus index string and an "x" or "y" suffix, so each bus has
 * its own pair.
 */
package com.valtanix.xairbt.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.NativeModels.XAIRClient;

/**
 * A simple abstraction for a channel/bus coordinate in the stage view, stored in shared preferences.
 */
public class Location
{
    private XAIRClient.InputBus inputBus;
    private float percentageX;
    private float percentageY;
    private boolean isNew;
    Context context;

    public Location(XAIRClient.InputBus inputBus, Context context)
    {
        this.inputBus = inputBus;
        this.context = context;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Float.MAX_VALUE as the default marks a bus with no stored x; the check below replaces it
        // with 0.5 and sets isNew to true.
        percentageX = sharedPrefs.getFloat(Constants.STAGE_VIEW_LOCATION + inputBus.getIndexString() + "x", Float.MAX_VALUE);
        percentageY = sharedPrefs.getFloat(Constants.STAGE_VIEW_LOCATION + inputBus.getIndexString() + "y", 0.5f);

        if (percentageX == Float.MAX_VALUE)
        {
            percentageX = 0.5f;
            isNew = true;
        }
        else
        {
            isNew = false;
        }
    }

    public void setLocation(float percentageX, float percentageY)
    {
        this.percentageX = percentageX;
        this.percentageY = percentageY;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putFloat(Constants.STAGE_VIEW_LOCATION + inputBus.getIndexString() + "x", percentageX);
        editor.putFloat(Constants.STAGE_VIEW_LOCATION + inputBus.getIndexString() + "y", percentageY);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so no result is returned.
        editor.apply();
    }

    public float getPercentageX()
    {
        return percentageX;
    }

    public float getPercentageY()
    {
        return percentageY;
    }

    /**
     * isNew is fixed at construction; setLocation does not clear it.
     */
    public boolean isNew()
    {
        return isNew;
    }
}
