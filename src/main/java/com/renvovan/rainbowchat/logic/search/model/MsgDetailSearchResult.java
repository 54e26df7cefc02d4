/*
 * Adds the sender's uid and display name to the inherited conversation, time, text and fingerprint
 * fields, so one instance describes a single matched message.
 */
package com.renvovan.rainbowchat.logic.search.model;

/**
 * 聊天记录搜索结果（一个会话中的单条消息）。
 */
public class MsgDetailSearchResult extends MsgSummarySearchResult
{
    /** 发送者uid */
    private String senderId = null;
    /** 发送者显示名 */
    private String senderDisplayName = null;

    public String getSenderId() {
        return senderId;
    }
    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
    public String getSenderDisplayName() {
        return senderDisplayName;
    }
    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }
}
