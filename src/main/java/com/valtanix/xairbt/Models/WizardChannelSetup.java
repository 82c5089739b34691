/*
 * Mutable holder for the choices made for one channel in the setup wizard. It records whether the
 * channel is an input, stereo, uses the right side or has phantom power, plus the selected preset
 * index, channel type and next available channel ID. It implements Serializable, and all its
 * fields are primitives, so an instance can be passed or saved with standard Java serialization.
 * No setter checks its value.
 */
package com.valtanix.xairbt.Models;

import java.io.Serializable;

/**
 * Implements the setters/getters for storing channel information in the setup wizard.
 */
public class WizardChannelSetup implements Serializable
{
    /**
     * Unset booleans read false and unset ints read 0, which cannot be told apart from an explicit
     * choice of those values.
     */
    private boolean isInput;
    private boolean isStereo;
    private boolean shouldUseRight;
    private boolean isPhantomPowerOn;
    private int selectedPresetIndex;
    private int selectedChannelType;
    private int nextAvailableChannelID;

    public boolean isInput()
    {
        return isInput;
    }

    public void setInput(boolean isInput)
    {
        this.isInput = isInput;
    }

    public boolean isStereo()
    {
        return isStereo;
    }

    public void setStereo(boolean isStereo)
    {
        this.isStereo = isStereo;
    }

    public boolean isShouldUseRight()
    {
        return shouldUseRight;
    }

    public void setShouldUseRight(boolean shouldUseRight)
    {
        this.shouldUseRight = shouldUseRight;
    }

    public boolean isPhantomPowerOn()
    {
        return isPhantomPowerOn;
    }

    public void setPhantomPowerOn(boolean phantomPowerOn)
    {
        isPhantomPowerOn = phantomPowerOn;
    }

    public int getSelectedPresetIndex()
    {
        return selectedPresetIndex;
    }

    public void setSelectedPresetIndex(int selectedPresetIndex)
    {
        this.selectedPresetIndex = selectedPresetIndex;
    }

    public int getSelectedChannelType()
    {
        return selectedChannelType;
    }

    public void setSelectedChannelType(int selectedChannelType)
    {
        this.selectedChannelType = selectedChannelType;
    }

    public int getNextAvailableChannelID()
    {
        return nextAvailableChannelID;
    }

    public void setNextAvailableChannelID(int nextAvailableChannelID)
    {
        this.nextAvailableChannelID = nextAvailableChannelID;
    }
}
