/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.AntAdapterProvider (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

import android.content.Context;

import com.dsi.ant.channel.ipc.aidl.AntAdapterProviderCommunicatorAidl;

import java.util.Collection;

/**
 * Lists the ANT adapters of the ANT radio service.
 */
public final class AntAdapterProvider {

    private final AntAdapterProviderCommunicatorAidl communicator;

    public AntAdapterProvider(AntAdapterProviderCommunicatorAidl communicator) {
        this.communicator = communicator;
    }

    /**
     * @return the adapters the service reports
     */
    public Collection<AdapterInfo> a(Context context) throws ChannelNotAvailableException {
        return communicator.getAdapterInfo(context);
    }
}
