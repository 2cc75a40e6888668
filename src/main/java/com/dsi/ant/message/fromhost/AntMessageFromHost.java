package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.AntMessage;

/**
 * Each implementation of this class represents an ANT message sent from the host to the ANT transceiver.
 */
public abstract class AntMessageFromHost extends AntMessage
{
    @Override
    public byte[] a()
    {
        // Encodes with channel and network both 0, for callers that have no channel context.
        return e(0, 0);
    }

    @Override
    public int c()
    {
        return f().c();
    }

    protected String i()
    {
        // Header is "TYPE(d()) ", which every toString override below begins with.
        StringBuilder header = new StringBuilder(String.valueOf(f()));
        header.append("(").append(d()).append(") ");
        return header.toString();
    }

    @Override
    public String toString()
    {
        return i() + b();
    }

    /**
     * Gets the message type for this message.
     */
    public abstract MessageFromHostType f();

    /**
     * Encodes the message payload, with the given channel number and network number.
     * Note: some messages do not need channel or network numbers, they are ignored.
     */
    public abstract byte[] e(int channelNumber, int networkNumber);
}
