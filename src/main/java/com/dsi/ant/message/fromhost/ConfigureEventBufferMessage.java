/*
 * Encodes event buffer settings as six bytes: a zero at offset 0, the buffered-events code at
 * offset 1, then size and time at offsets 2 and 4. The constructor range-checks size and time only
 * when events is not NONE. For NONE, e() discards the stored values and writes the LOW_PRIORITY
 * code with zero size and time. The shared instance t uses LOW_PRIORITY with size 0 and time 0,
 * which toString() reports as disabled buffering.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Configures the event buffer.
 */
public final class ConfigureEventBufferMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CONFIGURE_EVENT_BUFFER;
    private static final BufferEvents DEFAULT_BUFFER_EVENTS = BufferEvents.LOW_PRIORITY;

    public static final ConfigureEventBufferMessage t =
        new ConfigureEventBufferMessage(DEFAULT_BUFFER_EVENTS, 0, 0);

    private final BufferEvents mBufferEvents;
    private final int mBufferSize;
    private final int mBufferTime;

    public ConfigureEventBufferMessage(BufferEvents events, int size, int time)
    {
        // With NONE, size and time may be any int, because e() never encodes them in that case.
        if (BufferEvents.NONE != events)
        {
            if (!MessageUtils.d(size, 0, 0xFFFF))
            {
                throw new IllegalArgumentException("Buffer size out of range");
            }
            if (!MessageUtils.d(time, 0, 0xFFFF))
            {
                throw new IllegalArgumentException("Buffer time out of range");
            }
        }

        this.mBufferEvents = events;
        this.mBufferSize = size;
        this.mBufferTime = time;
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[6];

        // Offset 0 is always zero here, not channelNumber, so the channel argument has no effect
        // on this message.
        MessageUtils.l(0, message, 0);
        if (BufferEvents.NONE == mBufferEvents)
        {
            // The NONE code 0xFFFF itself is never written; the LOW_PRIORITY code and two zero
            // values take its place.
            MessageUtils.l(DEFAULT_BUFFER_EVENTS.c(), message, 1);
            MessageUtils.m(0L, message, 2, 2);
            MessageUtils.m(0L, message, 2, 4);
        }
        else
        {
            MessageUtils.l(mBufferEvents.c(), message, 1);
            MessageUtils.m(mBufferSize, message, 2, 2);
            MessageUtils.m(mBufferTime, message, 2, 4);
        }


        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return MY_TYPE;
    }

    /**
     * Buffer flush time, in units of 10ms.
     */
    public int j()
    {
        return mBufferTime;
    }

    /**
     * Buffer flush time in milliseconds.
     */
    public int k()
    {
        // Converts the stored 10ms units, e.g. a time of 25 gives 250 ms.
        return 10 * j();
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        message.append("\n  ");
        // A zero size counts as disabled here even when the events are LOW_PRIORITY or ALL.
        if (BufferEvents.NONE == mBufferEvents || mBufferSize == 0)
        {
            message.append("Disable Event Buffering");
        }
        else
        {
            message.append("Buffered events=").append(mBufferEvents);
            message.append("\n  ").append("Buffer flush size=");
            if (0xFFFF == mBufferSize)
            {
                message.append("Max");
            }
            else
            {
                message.append(mBufferSize);
                message.append("bytes");
            }

            message.append("\n  ").append("Buffer flush time=");
            // Time 0 prints as the timer being off and 0xFFFF as Max; other values print in ms
            // with the raw units in brackets, e.g. "250ms (25)".
            if (mBufferTime == 0)
            {
                message.append("[Disable timer]");
            }
            else if (0xFFFF == mBufferTime)
            {
                message.append("Max");
            }
            else
            {
                message.append(k());
                message.append("ms");
                message.append(" (").append(mBufferTime).append(")");
            }
        }

        return message.toString();
    }

    public enum BufferEvents
    {
        LOW_PRIORITY(0),
        ALL(1),
        NONE(0xFFFF);

        private final int mCode;

        BufferEvents(int value)
        {
            this.mCode = value;
        }

        public int c()
        {
            return mCode;
        }

        private static final BufferEvents[] VALUES = BufferEvents.values();
    }
}
