/*
 * Builds the body of a broadcast data message as nine bytes: e() passes the channel number to
 * MessageUtils.l for offset 0 and copies the eight payload bytes after it, while f() reports
 * BROADCAST_DATA.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Sends 8 bytes of data to an ANT Channel as broadcast data.
 */
public final class BroadcastDataMessageFromHost extends DataMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.BROADCAST_DATA;
    private byte[] mPayload;

    public BroadcastDataMessageFromHost()
    {
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[9];

        MessageUtils.l(channelNumber, message, 0);
        // Indices 1 to 8 take the payload, which needs at least 8 bytes or arraycopy throws.
        System.arraycopy(mPayload, 0, message, 1, 8);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return MY_TYPE;
    }

    @Override
    public byte[] j()
    {
        return mPayload;
    }
}
