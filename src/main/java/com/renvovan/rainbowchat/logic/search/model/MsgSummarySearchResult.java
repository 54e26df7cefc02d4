/*
 * Plain data holder for one conversation's search hits, filled and read only through its
 * accessors. Because it is Serializable, the subclass's sender fields are written by Java
 * serialization too.
 */
package com.renvovan.rainbowchat.logic.search.model;

import java.io.Serializable;

/**
 * 聊天记录搜索结果（按会话汇总）：一个会话中匹配上的消息条数，及最新一条的内容。
 */
public class MsgSummarySearchResult implements Serializable
{
    /** 会话类型：0 一对一聊天（好友或陌生人），1 群聊 */
    private int chatType = 0;
    /** 本会话中匹配的消息条数 */
    private int resultCount = 0;
    /** 会话对方的uid，或群id */
    private String dataId = null;
    /** 消息时间（毫秒） */
    private long date = 0;
    /** 消息内容 */
    private String text = null;
    /** 消息指纹码 */
    private String fp = null;

    /**
     * The value is stored as given; nothing here checks that it is 0 or 1.
     */
    public int getChatType() {
        return chatType;
    }
    public void setChatType(int chatType) {
        this.chatType = chatType;
    }
    /**
     * Counts the matching messages in one conversation, not across all conversations.
     */
    public int getResultCount() {
        return resultCount;
    }
    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }
    public String getDataId() {
        return dataId;
    }
    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
    public long getDate() {
        return date;
    }
    public void setDate(long date) {
        this.date = date;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public String getFp() {
        return fp;
    }
    public void setFp(String fp) {
        this.fp = fp;
    }
}
