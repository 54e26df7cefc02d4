/*
 * Holds one friend request pushed by the server: the optional note, a long date value, a read flag
 * and the requesting user's roster entry. The fields are plain mutable state with getters and
 * setters, and getDateHuman formats the stored date for display through TimeToolKit.
 */
package com.renvovan.rainbowchat.logic.sns_friend.model;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;

/**
 * 一条好友请求内容的值对象，即添加好友请求界面，收到来自Server端推送的好友邀请logs值对象。
 *
 */
public class FriendsReqItemValue {
    private String content = null;
    private long date = 0;
    /**
     * New instances default to unread until the constructor or setUnread changes it.
     */
    private boolean unread = true;
    private RosterElementEntity userInfo = null;

    /**
     * @param content 该条加好友请求可能带的文字简短说明
     * @param date 该条加好友请求发生的日期
     * @param unread 是否未读： true表示尚未查看该条加好友请求信息；false表示已读，即已经查看过该条信息
     * @param userInfo 该条加好友的朋友信息
     */
    public FriendsReqItemValue(String content, long date, boolean unread, RosterElementEntity userInfo)
    {
        this.content = content;
        this.date = date;
        this.unread = unread;
        this.userInfo = userInfo;
    }

    /**
     * 获取该条加好友请求可能带的文字简短说明。
     */
    public String getContent() {
        return content;
    }

    /**
     * 设置该条加好友请求可能带的文字简短说明。
     */
    public void setContent(String content) {
        this.content = content;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public RosterElementEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(RosterElementEntity userInfo) {
        this.userInfo = userInfo;
    }


    /**
     * 是否未读： true表示尚未查看该条加好友请求信息；false表示已读，即已经查看过该条信息
     */
    public boolean isUnread() {
        return unread;
    }

    /**
     * 是否未读： true表示尚未查看该条加好友请求信息；false表示已读，即已经查看过该条信息
     */
    public void setUnread(boolean unread) {
        this.unread = unread;
    }


    /**
     * 获取客户端友好显示用的加好友请求日期。
     */
    public String getDateHuman() {
        // Turns the raw long into a date object first, then formats it. Nothing is cached, so
        // every call formats again.
        return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(this.date), false, false);
    }
}
