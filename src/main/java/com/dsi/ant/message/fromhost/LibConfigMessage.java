/*
 * Encodes the library configuration as two bytes: a zero at offset 0, then a flag byte at offset 1
 * built from three booleans of the LibConfig. The channel and network arguments are not used.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.MessageUtils;

/**
 * Configures the ANT library.
 */
public final class LibConfigMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.LIB_CONFIG;

    private LibConfig mLibConfig;

    public LibConfigMessage()
    {
    }

    public LibConfigMessage(LibConfig libConfig)
    {
        mLibConfig = libConfig;
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[2];

        MessageUtils.m(0L, message, 1, 0);
        // e() sets bit 5 (value 32), d() bit 6 (64) and c() bit 7 (128), so with all three true
        // the byte is 224, and with only d() true it is 64.
        MessageUtils.l((mLibConfig.e() ? 1<<5 : 0) | (mLibConfig.d() ? 1<<6 : 0) | (mLibConfig.c() ? 1<<7 : 0), message, 1);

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
        message.append("\n  ").append(mLibConfig);
        return message.toString();
    }
}
