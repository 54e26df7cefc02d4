/*
 * Pairs a group entity with a code telling how a search matched it: by group name, by a member
 * name, or by both. GroupViewHolder reads that code to decide whether the row shows a secondary
 * description line.
 */
package com.renvovan.rainbowchat.logic.search.model;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

/**
 * 群聊搜索结果中单个群的封装类。
 */
 public class GroupSearchResult
{
    /** 群信息实体 */
    private GroupEntity groupInfo = null;
    /** 本次搜匹配到的类型，见本类中的常量定义 */
    private int machedType = 0;
    /** 匹配类型：按群名匹配上了 */
    public final static int MACHED_TYPE_GNAME = 0;
    /** 匹配类型：按群成员名匹配上了 */
    public final static int MACHED_TYPE_MNAME = 1;
    /** 匹配类型：按群名以及群成员名都匹配上了 */
    public final static int MACHED_TYPE_ALL = 2;

    /**
     * Stores both values as given; machedType is not checked against the three constants defined
     * above.
     */
    public GroupSearchResult(GroupEntity groupInfo, int machedType)
    {
        this.groupInfo = groupInfo;
        this.machedType = machedType;
    }

    public GroupEntity getGroupInfo() {
        return groupInfo;
    }
    public void setGroupInfo(GroupEntity groupInfo) {
        this.groupInfo = groupInfo;
    }
    public int getMachedType() {
        return machedType;
    }
    public void setMachedType(int machedType) {
        this.machedType = machedType;
    }
}
