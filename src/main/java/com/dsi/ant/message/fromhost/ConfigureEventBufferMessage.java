package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Configures the event buffer.
 */
public final class ConfigureEventBufferMessage extends AntMessageFromHost
{
    private static final MessageFromHostType r = MessageFromHostType.CONFIGURE_EVENT_BUFFER;
    private static final BufferEvents s = BufferEvents.LOW_PRIORITY;

    /**
     * Shared default: low-priority events, with size 0 and time 0.
     */
    public static final ConfigureEventBufferMessage t =
        new ConfigureEventBufferMessage(s, 0, 0);

    private final BufferEvents o;
    private final int p;
    private final int q;

    public ConfigureEventBufferMessage(BufferEvents events, int size, int time)
    {
        // Range checks apply only when buffering is on; with NONE, size and time are ignored on
        // encode.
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

        this.o = events;
        this.p = size;
        this.q = time;
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[6];

        // Byte 0 is always 0, so the channel and network arguments are ignored.
        MessageUtils.l(0, message, 0);
        // NONE is not sent as its own code 0xFFFF. It is encoded as LOW_PRIORITY with size and
        // time both zero.
        if (BufferEvents.NONE == o)
        {
            MessageUtils.l(s.c(), message, 1);
            MessageUtils.m(0L, message, 2, 2);
            MessageUtils.m(0L, message, 2, 4);
        }
        else
        {
            MessageUtils.l(o.c(), message, 1);
            // Size is written as 2 bytes at offset 2 and time as 2 bytes at offset 4, which is why
            // both are limited to 0xFFFF.
            MessageUtils.m(p, message, 2, 2);
            MessageUtils.m(q, message, 2, 4);
        }


        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return r;
    }

    /**
     * Buffer flush time, in units of 10ms.
     */
    public int j()
    {
        return q;
    }

    /**
     * Buffer flush time in milliseconds.
     */
    public int k()
    {
        // Example: a time of 50 units gives 500 ms.
        return 10 * j();
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        message.append("\n  ");
        // Buffering counts as disabled when either events is NONE or the size is 0.
        if (BufferEvents.NONE == o || p == 0)
        {
            message.append("Disable Event Buffering");
        }
        else
        {
            message.append("Buffered events=").append(o);
            message.append("\n  ").append("Buffer flush size=");
            // 0xFFFF is shown as the maximum, not as a byte count.
            if (0xFFFF == p)
            {
                message.append("Max");
            }
            else
            {
                message.append(p);
                message.append("bytes");
            }

            message.append("\n  ").append("Buffer flush time=");
            // A time of 0 turns off the flush timer but leaves buffering on.
            if (q == 0)
            {
                message.append("[Disable timer]");
            }
            else if (0xFFFF == q)
            {
                message.append("Max");
            }
            else
            {
                message.append(k());
                message.append("ms");
                message.append(" (").append(q).append(")");
            }
        }

        return message.toString();
    }

    public enum BufferEvents
    {
        LOW_PRIORITY(0),
        ALL(1),
        NONE(0xFFFF);

        private final int o;

        BufferEvents(int value)
        {
            this.o = value;
        }

        public int c()
        {
            return o;
        }

        private static final BufferEvents[] s = BufferEvents.values();
    }
}
