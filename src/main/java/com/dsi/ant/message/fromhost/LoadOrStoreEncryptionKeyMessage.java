package com.dsi.ant.message.fromhost;

/**
 * Superclass that allows for 'load' and 'store' encryption keys to be distinguished.
 */
public abstract class LoadOrStoreEncryptionKeyMessage extends AntMessageFromHost
{
    /**
     * The codes sit in o, the value each operation stands for.
     */
    public enum Operation
    {
        LOAD(0),
        STORE(1),
        UNKNOWN(0xFFFF);

        private final int o;

        private Operation(int code)
        {
            this.o = code;
        }

        private static final Operation[] s = values();
    }
}
