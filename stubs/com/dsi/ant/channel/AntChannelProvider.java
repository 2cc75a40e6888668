/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.AntChannelProvider (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.IAntChannelProviderCommunicator;

/**
 * Hands out channels of the ANT radio service.
 */
public final class AntChannelProvider {

    private final IAntChannelProviderCommunicator communicator;

    public AntChannelProvider(IAntChannelProviderCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * @return a channel on a network whose key the service holds
     */
    public AntChannel a(Context context, PredefinedNetwork network, Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return channelOf(communicator.acquireChannelByNumber(context, network.b(), required, desired, new Bundle()));
    }

    /**
     * @return a channel on the private network with this key
     */
    public AntChannel b(Context context, NetworkKey networkKey, Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return channelOf(communicator.acquireChannel(context, networkKey, required, desired, new Bundle()));
    }

    /**
     * @return how many channels are free
     */
    public int c() throws RemoteException {
        return communicator.getChannelCount(null);
    }

    private static AntChannel channelOf(IAntChannelCommunicator channel) throws ChannelNotAvailableException {
        if (channel == null) {
            throw new ChannelNotAvailableException("No channel available");
        }
        return new AntChannel(channel);
    }
}
