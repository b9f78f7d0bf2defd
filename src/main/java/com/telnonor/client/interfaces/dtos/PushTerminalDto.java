/*
 * Push terminal record: pushid plus pushtype, a string code, so comparisons are made against text
 * such as "2" rather than against numbers.
 */
package com.telnonor.client.interfaces.dtos;

public class PushTerminalDto {
    //pushid	[推送终端id]
    private String pushid;
    //pushtype	[推送终端类型]		1代表IOS；2代表Android；3代表WindowsPhone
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
