/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.IAntChannelEventHandler (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Told of the messages a channel receives, and of the channel's death.
 */
public interface IAntChannelEventHandler {

    void a(MessageFromAntType messageType, AntMessageParcel message);

    void b();
}
