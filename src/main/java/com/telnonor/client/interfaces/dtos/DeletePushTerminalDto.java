/*
 * Holds the same pushid and pushtype string pair as AddPushTerminalDto, with the same accessor
 * names.
 */
package com.telnonor.client.interfaces.dtos;

public class DeletePushTerminalDto {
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
