package com.valtanix.xairbt.NativeModels;

/**
 * Simple data structure holding raw packet data.
 */
public class XAIRPacket
{
    /**
     * This field is public and has no guard, so it is null until assigned and the array is shared
     * rather than copied.
     */
    public byte[] packetData;
}
