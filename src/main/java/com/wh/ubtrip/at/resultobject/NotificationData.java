/*
 * A plain holder for the three string fields of a pass-through push; each field is null until it
 * is assigned.
 */
package com.wh.ubtrip.at.resultobject;

// 透传推送的内容
public class NotificationData {
    public String userId;
    public String type;
    public String value;
}
