/*
 * Declares two ways to get an IAntChannelCommunicator from a remote provider, one by NetworkKey
 * and one by channel number. Each takes required and desired Capabilities and a Bundle. A separate
 * count query takes only the required Capabilities.
 */
package com.dsi.ant.channel.ipc;

import android.content.Context;
import android.os.Bundle;

import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.NetworkKey;

/**
 * Exposes the ANT Messaging channel-provider interface of a remote Channel Provider Communicator.
 * @hide
 */
public interface IAntChannelProviderCommunicator
{
    IAntChannelCommunicator acquireChannel(Context context, NetworkKey networkKey,
            Capabilities reqCapabilities, Capabilities desiredCapabilities, Bundle bundle);
    IAntChannelCommunicator acquireChannelByNumber(Context context, int channelNumber,
            Capabilities reqCapabilities, Capabilities desiredCapabilities, Bundle bundle);
    int getChannelCount(Capabilities reqCapabilities);
}
