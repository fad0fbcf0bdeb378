/*
 * Carries an internal event name and a minimum version taken from notification data, read either
 * from Intent extras or from a plain map under the same two keys, and written back to an Intent by
 * writeTo.
 */
package com.lorvivan.roleplayerpages;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

class NotificationEvent implements Serializable {
    private String event = null;
    private int minVersion;

    private void assign(String event, int minVersion) {
        this.event = event;
        this.minVersion = minVersion;
    }

    public boolean hasKnownEvent() {
        return event != null && RPPNotificationService.notificationEvents.contains(event);
    }

    public String getEvent() {
        return event;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public boolean hasEvent() {
        return event != null;
    }

    public void writeTo(Intent intent) {
        // minVersion is written as a String so the Intent constructor, which reads it with
        // getString, gets it back.
        intent.putExtra("msg_evento_interno", event).putExtra("msg_minimum_version", "" + minVersion);
    }

    public NotificationEvent(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // An Intent without extras makes getExtras return null; the resulting exception is
            // swallowed, leaving event null and minVersion 0.
            assign(bundle.getString("msg_evento_interno"), AppUtils.parseIntOr(180, bundle.getString("msg_minimum_version")));
        } catch (Exception ignored) {
        }
    }

    public NotificationEvent(Map map) {
        try {
            assign((String) map.get("msg_evento_interno"), AppUtils.parseIntOr(180, (String) map.get("msg_minimum_version")));
        } catch (Exception ignored) {
        }
    }
}
