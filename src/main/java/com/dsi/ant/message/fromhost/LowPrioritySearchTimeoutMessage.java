/*
 * Encodes a low priority search timeout as two bytes, the channel number at offset 0 and the
 * timeout code at offset 1. The constructor keeps only the integer code that the
 * LowPrioritySearchTimeout's e() returns. toString() multiplies that code by 2500 and appends what
 * LowPrioritySearchTimeout.d returns for the product.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.MessageUtils;

/**
 * Sets the low priority search timeout.
 */
public final class LowPrioritySearchTimeoutMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.LOW_PRIORITY_SEARCH_TIMEOUT;
    private final int mSearchTimeout;

    public LowPrioritySearchTimeoutMessage(LowPrioritySearchTimeout timeout)
    {
        this.mSearchTimeout = timeout.e();
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        final byte[] message = new byte[2];

        MessageUtils.l(channelNumber, message, 0);
        MessageUtils.m(mSearchTimeout, message, 1, 1);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return MY_TYPE;
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        message.append("\n  ").append("Search Timeout=")
            .append(LowPrioritySearchTimeout.d(2500 * mSearchTimeout));
        return message.toString();
    }
}
