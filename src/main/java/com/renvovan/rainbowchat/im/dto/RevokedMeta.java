/*
 * Describes one message revocation: who performed it, whose message it was when the two differ,
 * the message fingerprint and the original text. Gson converts it to and from JSON. The
 * constructor fills only the performer and the fingerprint; the sender fields and the original
 * text stay null until their setters run.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 消息撤回元信息实体。
 * 
 */
public class RevokedMeta implements Serializable
{
    /** 撤回的执行者uid */
    protected String uid = null;
    /** 撤回的执行者昵称 */
    protected String nickName = null;
    /** if是回收被管理员执行的，这里将存放被回收的成员uid，因为uid表示的是“回收的执行者“，而beUid表示的该回收针对的消息的发送者（执行回收的管理员不一定是发送消息的本人） */
    protected String beUid = null;
    /** if是回收被管理员执行的，这里将存放被回收的成员nickName，因为nickName表示的是“回收的执行者“的昵称，而beNickName表示的该回收针对的消息的发送者昵称（执行回收的管理员不一定是发送消息的本人） */
    protected String beNickName = null;
    /** 与本次撤回相关的消息指纹码 */
    protected String fpForMessage = null;
    /** 撤回原消息的正文 */
    protected String originalContent = null;

    /**
     * 构造撤回元信息对象。
     *
     * @param uid 撤回的执行者uid
     * @param nickName 撤回的执行者昵称
     * @param fpForMessage 与本次撤回相关的消息指纹码
     */
    public RevokedMeta(String uid, String nickName, String fpForMessage)
    {
        super();
        this.uid = uid;
        this.nickName = nickName;
        this.fpForMessage = fpForMessage;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUid() {
        return uid;
    }

    public String getNickName() {
        return nickName;
    }

    public String getBeUid() {
        return beUid;
    }

    public void setBeUid(String beUid) {
        this.beUid = beUid;
    }

    public String getBeNickName() {
        return beNickName;
    }

    public void setBeNickName(String beNickName) {
        this.beNickName = beNickName;
    }

    public String getFpForMessage() {
        return fpForMessage;
    }

    public void setFpForMessage(String fpForMessage) {
        this.fpForMessage = fpForMessage;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    /**
     * Unlike the other setters, this returns the same instance, so it can be chained onto the
     * constructor, e.g. new RevokedMeta(uid, nick, fp).setOriginalContent(text).
     */
    public RevokedMeta setOriginalContent(String originalContent) {
        this.originalContent = originalContent;
        return this;
    }

    @Override
    public String toString() {
        return "[uid=" + uid + ", nickName=" + nickName + ", beUid=" + beUid +
                ", beNickName=" + beNickName + ", fpForMessage=" + fpForMessage +
                ", originalContent=" + originalContent + "]";
    }

    /**
     * Throws Gson's JsonSyntaxException on malformed input rather than returning null. Gson can
     * build this class without calling the three-argument constructor.
     */
    public static RevokedMeta fromJSON(String jsonOfRevokedMeta)
    {
        return new Gson().fromJson(jsonOfRevokedMeta, RevokedMeta.class);
    }

    public static String toJSON(RevokedMeta meta)
    {
        // With Gson's default settings, fields that are still null are left out of the output.
        return new Gson().toJson(meta);
    }
}
