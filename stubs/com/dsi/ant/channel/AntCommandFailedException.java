/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.AntCommandFailedException (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;

/**
 * A command to a channel failed.
 */
public class AntCommandFailedException extends Exception {

    private final MessageFromHostType command;

    private final AntCommandFailureReason reason;

    private final ChannelResponseMessage response;

    public AntCommandFailedException(MessageFromHostType command, AntCommandFailureReason reason,
                                     ChannelResponseMessage response) {
        super(command + " failed: " + reason);
        this.command = command;
        this.reason = reason;
        this.response = response;
    }

    /**
     * @return the command that failed
     */
    public MessageFromHostType a() {
        return command;
    }

    /**
     * @return why it failed
     */
    public AntCommandFailureReason b() {
        return reason;
    }

    /**
     * @return the channel's response, for CHANNEL_RESPONSE failures
     */
    public ChannelResponseMessage c() {
        return response;
    }
}
