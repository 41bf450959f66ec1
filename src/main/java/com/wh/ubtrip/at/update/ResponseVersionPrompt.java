/*
 * Plain data holder for a version-prompt reply: seven public, non-final fields, each with a setter
 * and a getter that write or return it directly. Callers may use the fields and the accessors
 * interchangeably, since the accessors add no checks or conversions.
 */
package com.wh.ubtrip.at.update;

public class ResponseVersionPrompt {

    public String DownloadUrl;
    /**
     * The three flags are boxed Boolean, so a flag never set is null rather than false. Unboxing
     * such a flag into a boolean throws NullPointerException.
     */
    public Boolean IsForced;
    public Boolean IsShowVersionPrompt;
    public String Message;
    public String MobileVersionPrompt;
    public String PromptInfo;
    public Boolean Success;

    public void setDownloadUrl(String DownloadUrl) {
        this.DownloadUrl = DownloadUrl;
    }

    public void setIsForced(Boolean IsForced) {
        this.IsForced = IsForced;
    }

    public void setIsShowVersionPrompt(Boolean IsShowVersionPrompt) {
        this.IsShowVersionPrompt = IsShowVersionPrompt;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public void setMobileVersionPrompt(String MobileVersionPrompt) {
        this.MobileVersionPrompt = MobileVersionPrompt;
    }

    public void setPromptInfo(String PromptInfo) {
        this.PromptInfo = PromptInfo;
    }

    public void setSuccess(Boolean Success) {
        this.Success = Success;
    }

    public String getDownloadUrl() {
        return DownloadUrl;
    }

    public Boolean getIsForced() {
        return IsForced;
    }

    public Boolean getIsShowVersionPrompt() {
        return IsShowVersionPrompt;
    }

    public String getMessage() {
        return Message;
    }

    public String getMobileVersionPrompt() {
        return MobileVersionPrompt;
    }

    public String getPromptInfo() {
        return PromptInfo;
    }

    public Boolean getSuccess() {
        return Success;
    }
}
