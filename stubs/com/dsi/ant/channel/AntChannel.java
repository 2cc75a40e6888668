/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.AntChannel (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * One channel of the ANT radio service, driven through its communicator.
 */
public final class AntChannel {

    private final IAntChannelCommunicator communicator;

    AntChannel(IAntChannelCommunicator communicator) {
        this.communicator = communicator;
    }

    public void b(ChannelType channelType, ExtendedAssignment extendedAssignment)
            throws RemoteException, AntCommandFailedException {
        communicator.assignChannel(channelType, extendedAssignment, new Bundle());
    }

    /**
     * Sends events at once instead of buffering them.
     */
    public void f() throws RemoteException {
        communicator.setEventBufferSettings(new EventBufferSettings(0), new Bundle());
    }

    public void C(int channelPeriod) throws RemoteException, AntCommandFailedException {
        communicator.setChannelPeriod(channelPeriod, new Bundle());
    }

    /**
     * Sets the proximity search threshold. The communicator has no command for it, so this
     * stand-in searches without a threshold.
     */
    public void D(int proximityThreshold) throws RemoteException {
    }

    public void E(int rfFrequency) throws RemoteException, AntCommandFailedException {
        communicator.setChannelFrequency(rfFrequency, new Bundle());
    }

    public void F(LowPrioritySearchTimeout timeout) throws RemoteException, AntCommandFailedException {
        communicator.setLowPrioritySearchTimeout(timeout, new Bundle());
    }

    public void H(byte[] data) throws RemoteException, AntCommandFailedException {
        communicator.sendAcknowledgedMessage(data, new Bundle());
    }

    public void j() throws RemoteException, AntCommandFailedException {
        communicator.open();
    }

    /**
     * @return the transceiver's version
     */
    public AntVersionMessage n() throws RemoteException, AntCommandFailedException {
        AntMessageParcel parcel = communicator.requestMessage(MessageFromAntType.ANT_VERSION, new Bundle());
        if (parcel == null) {
            throw new AntCommandFailedException(MessageFromHostType.REQUEST_MESSAGE, AntCommandFailureReason.IO_ERROR, null);
        }
        return new AntVersionMessage(parcel);
    }

    public void release() {
        communicator.release();
    }

    public void v(IAntAdapterEventHandler handler) throws RemoteException {
        communicator.setAdapterEventHandler(handler);
    }

    public void w(LibConfig libConfig) throws RemoteException, AntCommandFailedException {
        communicator.setLibConfig(libConfig, new Bundle());
    }

    /**
     * Sets the data sent in each broadcast period.
     */
    public void x(byte[] data) throws RemoteException {
        communicator.sendMessage(data, new Bundle());
    }

    public void y(IAntChannelEventHandler handler) throws RemoteException {
        communicator.setChannelEventHandler(handler);
    }

    public void z(ChannelId channelId) throws RemoteException, AntCommandFailedException {
        communicator.setChannelId(channelId, new Bundle());
    }
}
