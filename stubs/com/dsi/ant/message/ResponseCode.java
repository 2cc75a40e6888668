/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.ResponseCode (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message;

/**
 * The answers a channel gives to a command, with their ANT protocol codes.
 */
public enum ResponseCode {
    RESPONSE_NO_ERROR(0x00),
    CHANNEL_IN_WRONG_STATE(0x15),
    CHANNEL_NOT_OPENED(0x16),
    CHANNEL_ID_NOT_SET(0x18),
    TRANSFER_IN_PROGRESS(0x1F),
    TRANSFER_IN_ERROR(0x21),
    INVALID_MESSAGE(0x28),
    INVALID_PARAMETER_PROVIDED(0x33),
    UNKNOWN(-1);

    private final int code;

    ResponseCode(int code) {
        this.code = code;
    }

    /**
     * @return the response with this code, or UNKNOWN
     */
    public static ResponseCode c(int code) {
        for (ResponseCode response : values()) {
            if (response.code == code) {
                return response;
            }
        }
        return UNKNOWN;
    }
}
