/*
 * Wraps a binder for a remote ANT service and asks it over AIDL for information about the
 * available adapters. The constructor turns the binder into an IAntServiceGenericAidl proxy and
 * throws IllegalArgumentException when that yields null. getAdapterInfo sends a Message tagged
 * with the nested enum's code and gets the adapter list from the result's Bundle. An "error" entry
 * in the reply Bundle becomes a thrown ChannelNotAvailableException. Every throwable is rethrown
 * unchanged.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.ChannelNotAvailableException;

import java.util.Collection;

public class AntAdapterProviderCommunicatorAidl
{
    private static final String logTag = AntChannelCommunicatorAidl.class.getSimpleName();

    /**
     * Maps each request kind to the integer placed in Message.what; getValue supplies that number.
     */
    enum AntIpcCommunicatorMessageWhat
    {
        UNKNOWN                     (-1),
        ACQUIRE_ADAPTER_INFO        (1);
        
        private static final AntIpcCommunicatorMessageWhat[] VALUES = AntIpcCommunicatorMessageWhat
                .values();
        private final int val;

        private AntIpcCommunicatorMessageWhat(int eventCode)
        {
            val = eventCode;
        }

        int getValue() { return val; }
    }

    /**
     * Set once in the constructor and never null after it returns.
     */
    private IAntServiceGenericAidl service;

    public AntAdapterProviderCommunicatorAidl(IBinder iBinder)
    {
        // H returns null when the binder is null, so the check below also rejects a
        // missing binder.
        service = IAntServiceGenericAidl.Stub.H(iBinder);

        if (service == null)
        {
            throw new IllegalArgumentException("The given service does not seem to be an ANT " +
                    "Adapter Provider which communicates over AIDL.");
        }
    }

    public Collection<AdapterInfo> getAdapterInfo(Context context)
    {
        try
        {
            // Taken from the shared Message pool and recycled right after r1, so it must not be
            // touched after that call.
            Message message = Message.obtain();
            message.what = AntIpcCommunicatorMessageWhat.ACQUIRE_ADAPTER_INFO.getValue();

            Bundle msgCallbackDataBundle = new Bundle();
            msgCallbackDataBundle.putInt("com.dsi.channel.data.versioncode", 41400);
            message.setData(msgCallbackDataBundle);

            // Passed empty to r1 and only read afterwards, so an error can only appear here if the
            // service writes one in.
            Bundle replyBundle = new Bundle();

            AntIpcResult result = service.r1(message, replyBundle);
            message.recycle();

            Bundle returnData = result.getBundle();

            // Without the class loader, unparcelling the stored exception could fail to find its
            // class.
            replyBundle.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
            if (replyBundle.containsKey("error"))
            {
                throw (ChannelNotAvailableException) replyBundle.getParcelable("error");
            }
            else
            {
                returnData.setClassLoader(AdapterInfo.class.getClassLoader());
                Collection<AdapterInfo> discoveredAdapterInfoCollection = returnData
                        .getParcelableArrayList("com.dsi.ant.channel.adapterinfo");
                // If the result Bundle lacks this key, getParcelableArrayList yields null, and
                // this method returns null.
                return discoveredAdapterInfoCollection;
            }
        }
        catch (Throwable thrown)
        {
            // sneakyThrow never returns; its RuntimeException return type only lets this line be
            // written as a throw.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is erased at run time, so this cast checks nothing and the original throwable
        // propagates as it is.
        throw (T) thrown;
    }

}
