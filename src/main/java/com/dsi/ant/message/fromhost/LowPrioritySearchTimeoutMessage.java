package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.MessageUtils;

/**
 * Sets the low priority search timeout.
 */
public final class LowPrioritySearchTimeoutMessage extends AntMessageFromHost
{
    private static final MessageFromHostType p = MessageFromHostType.LOW_PRIORITY_SEARCH_TIMEOUT;
    private final int o;

    public LowPrioritySearchTimeoutMessage(LowPrioritySearchTimeout timeout)
    {
        this.o = timeout.e();
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        final byte[] message = new byte[2];

        MessageUtils.l(channelNumber, message, 0);
        // The timeout code is written as a single byte at offset 1.
        MessageUtils.m(o, message, 1, 1);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return p;
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        message.append("\n  ").append("Search Timeout=")
            .append(LowPrioritySearchTimeout.d(2500 * o));
        return message.toString();
    }
}
