package com.renvovan.rainbowchat.logic.contact.model;

/**
 * The value of the "new friends" header row: the number of unread friend requests.
 */
public class FriendRequestHeaderItemValue extends HeaderItemValue {

    private int unreadRequestCount = 0;

    public FriendRequestHeaderItemValue(int unreadRequestCount) {
        this.unreadRequestCount = unreadRequestCount;
    }

    public int getUnreadRequestCount() {
        return unreadRequestCount;
    }
}
