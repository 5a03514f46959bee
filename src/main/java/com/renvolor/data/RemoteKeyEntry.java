package com.renvolor.data;

/**
 * One stored chat message: the friend's name, the message time and the message text. enabled
 * defaults to true with the no-arg constructor; the full constructor sets it explicitly.
 */
public class RemoteKeyEntry {

    private String friendName;

    private String time;

    private String message;

    private String remark;

    /**
     * The string fields stay null until set.
     */
    private boolean enabled = true;

    public RemoteKeyEntry() {
    }

    public RemoteKeyEntry(String friendName, String time, String message, String remark, boolean enabled) {
        this.friendName = friendName;
        this.time = time;
        this.message = message;
        this.remark = remark;
        this.enabled = enabled;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
