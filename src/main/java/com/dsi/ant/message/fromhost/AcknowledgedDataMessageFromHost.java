/*
 * Builds the body of an acknowledged data message: e() passes the channel number to MessageUtils.l
 * for offset 0 and follows it with eight payload bytes, f() names the ACKNOWLEDGED_DATA type and
 * j() hands back the payload array itself.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Sends 8 bytes of data to an ANT Channel as acknowledged data.
 */
public final class AcknowledgedDataMessageFromHost extends DataMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.ACKNOWLEDGED_DATA;
    private byte[] mPayload;

    public AcknowledgedDataMessageFromHost()
    {
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[9];

        MessageUtils.l(channelNumber, message, 0);
        // Exactly 8 bytes are copied into indices 1 to 8, so the payload must hold at least 8
        // bytes or arraycopy throws.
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
