/*
 * Encodes the continuous wave init request as one zero byte regardless of the channel and network
 * arguments. toString() prints only the type header from i(), since the message holds no fields.
 */
package com.dsi.ant.message.fromhost;

/**
 * Initializes continuous wave test mode.
 */
public final class CwInitMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CW_INIT;

    public CwInitMessage()
    {
    }

    @Override
    public MessageFromHostType f()
    {
        return MY_TYPE;
    }

    @Override
    public String toString()
    {
        return new StringBuilder(i()).toString();
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        return new byte[]{(byte) 0};
    }
}
