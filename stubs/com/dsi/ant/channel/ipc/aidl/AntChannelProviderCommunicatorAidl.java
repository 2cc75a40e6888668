/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.ipc.aidl.AntChannelProviderCommunicatorAidl
 * (not served by any registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.content.Context;
import android.os.Bundle;

import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.IAntChannelProviderCommunicator;

/**
 * The channel provider of the ANT radio service reached over its binder.
 */
public class AntChannelProviderCommunicatorAidl implements IAntChannelProviderCommunicator {

    private final IAntChannelProviderAidl provider;

    public AntChannelProviderCommunicatorAidl(IAntChannelProviderAidl provider) {
        this.provider = provider;
    }

    private static IAntChannelCommunicator communicatorOf(IAntChannelAidl channel) {
        return channel != null ? new AntChannelCommunicatorAidl(channel) : null;
    }

    @Override
    public IAntChannelCommunicator acquireChannel(Context context, NetworkKey networkKey, Capabilities reqCapabilities,
                                                  Capabilities desiredCapabilities, Bundle bundle) {
        return communicatorOf(provider.x6(networkKey.a(), reqCapabilities, desiredCapabilities, bundle));
    }

    @Override
    public IAntChannelCommunicator acquireChannelByNumber(Context context, int channelNumber, Capabilities reqCapabilities,
                                                          Capabilities desiredCapabilities, Bundle bundle) {
        return communicatorOf(provider.L1(channelNumber, reqCapabilities, desiredCapabilities, bundle));
    }

    @Override
    public int getChannelCount(Capabilities reqCapabilities) {
        return provider.i0(reqCapabilities);
    }
}
