/* Stand-in for the Getui push SDK: the result of a command sent to the push server. */
package com.igexin.sdk.message;

public abstract class GTCmdMessage {
    private final String code;

    protected GTCmdMessage(String code) {
        this.code = code;
    }

    /** "0" on success, else the server's error code. */
    public String getCode() {
        return code;
    }
}
