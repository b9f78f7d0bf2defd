/*
 * Request holding a push terminal id and type, both as strings; the accessor names differ from the
 * field names, e.g. getPushTyp reads pushtype.
 */
package com.telnonor.client.interfaces.dtos;

public class AddPushTerminalDto {
    private String pushid;
    private String pushtype;

    public String getPushId() {
        return pushid;
    }

    public void setPushId(String pushid) {
        this.pushid = pushid;
    }

    public String getPushTyp() {
        return pushtype;
    }

    public void setPushType(String pushtype) {
        this.pushtype = pushtype;
    }
}
