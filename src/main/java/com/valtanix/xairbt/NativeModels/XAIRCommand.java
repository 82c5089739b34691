/*
 * Mutable holder for one mixer command. It holds an integer command type plus the channel, PEQ,
 * GEQ, destination channel, parameter, snapshot slot and error code it refers to. Every field is a
 * plain int with a getter and a setter and no validation, so fields that are never set stay at 0.
 */
package com.valtanix.xairbt.NativeModels;

/**
 * Simple data structure describing a mixer command.
 */
public class XAIRCommand
{
    /**
     * No mapping from commandType to the fields it uses exists in this class; every field is set
     * and read independently.
     */
    private int commandType;
    private int channelId;
    private int peqId;
    private int geqId;
    private int destinationChannelId;
    private int parameterId;
    private int errorCode;
    private int snapshotSlot;

    // Getters and setters

    public int getCommandType()
    {
        return commandType;
    }

    public void setCommandType(int commandType)
    {
        this.commandType = commandType;
    }

    public int getChannelId()
    {
        return channelId;
    }

    public void setChannelId(int channelId)
    {
        this.channelId = channelId;
    }

    public int getPeqId()
    {
        return peqId;
    }

    public void setPeqId(int peqId)
    {
        this.peqId = peqId;
    }

    public int getGeqId()
    {
        return geqId;
    }

    public void setGeqId(int geqId)
    {
        this.geqId = geqId;
    }

    public int getDestinationChannelId()
    {
        return destinationChannelId;
    }

    public void setDestinationChannelId(int destinationChannelId)
    {
        this.destinationChannelId = destinationChannelId;
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public void setParameterId(int parameterId)
    {
        this.parameterId = parameterId;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getSnapshotSlot()
    {
        return snapshotSlot;
    }

    public void setSnapshotSlot(int snapshotSlot)
    {
        this.snapshotSlot = snapshotSlot;
    }
}
