/* Stand-in for the Getui push SDK: the result of unbinding an alias. */
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends GTCmdMessage {
    public UnBindAliasCmdMessage(String code) {
        super(code);
    }
}
