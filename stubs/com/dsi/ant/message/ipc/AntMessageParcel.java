/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.ipc.AntMessageParcel (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.ipc;

/**
 * A message received from the ANT transceiver: its id and content.
 */
public final class AntMessageParcel {

    private final int messageId;

    private final byte[] messageContent;

    public AntMessageParcel(int messageId, byte[] messageContent) {
        this.messageId = messageId;
        this.messageContent = messageContent;
    }

    /**
     * @return the message id
     */
    public int a() {
        return messageId;
    }

    /**
     * @return the message content
     */
    public byte[] b() {
        return messageContent;
    }
}
