/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.AntMessage (not served by any registry):
 * only the members the project calls, written from their callers.
 */
package com.dsi.ant.message;

/**
 * An ANT message: its id and its content bytes.
 */
public abstract class AntMessage {

    /**
     * @return the message content
     */
    public abstract byte[] a();

    /**
     * @return the message content as hex
     */
    public String b() {
        return MessageUtils.c(a());
    }

    /**
     * @return the message id
     */
    public abstract int c();

    /**
     * @return the message id as hex
     */
    public String d() {
        return MessageUtils.b(c());
    }
}
