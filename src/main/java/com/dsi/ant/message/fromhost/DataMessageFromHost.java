package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Base class for DATA messages this host sends to an ANT channel.
 */
public abstract class DataMessageFromHost extends AntMessageFromHost
{
    public DataMessageFromHost()
    {
    }

    /**
     * Gets the data payload of this message.
     */
    public abstract byte[] j();

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        // Uses the subclass payload through j().
        message.append("\n  ").append("Payload=").append(MessageUtils.c(j()));
        return message.toString();
    }
}
