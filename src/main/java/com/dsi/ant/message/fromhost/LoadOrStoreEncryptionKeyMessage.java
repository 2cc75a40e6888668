package com.dsi.ant.message.fromhost;

/**
 * Superclass that allows for 'load' and 'store' encryption keys to be distinguished.
 */
public abstract class LoadOrStoreEncryptionKeyMessage extends AntMessageFromHost
{
    /**
     * The codes sit in mCode, the value each operation stands for.
     */
    public enum Operation
    {
        LOAD(0),
        STORE(1),
        UNKNOWN(0xFFFF);

        private final int mCode;

        private Operation(int code)
        {
            this.mCode = code;
        }

        private static final Operation[] VALUES = values();
    }
}
