/* Stand-in for the Getui push SDK: the result of binding an alias. */
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage {
    public BindAliasCmdMessage(String code) {
        super(code);
    }
}
