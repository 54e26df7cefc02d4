package com.renvovan.rainbowchat.logic.contact.model;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One friend row of the friend list: the friend (the roster's own object) and its category, the
 * initial letter "A"-"Z" of the shown name, or "#" for any other initial.
 */
public class FriendItemValue {

    /** The category of names that do not start with a Latin letter; it sorts last. */
    private static final String OTHER_CATEGORY = "#";

    private final RosterElementEntity userInfo;
    private final String category;
    /** Name used to order the friends within a category. */
    private final String sortName;
    /** True for the first friend of its category. */
    private boolean showCategory = false;

    private FriendItemValue(RosterElementEntity userInfo) {
        this.userInfo = userInfo;
        String name = userInfo.getNickNameWithRemark();
        if (name == null || name.trim().isEmpty())
            name = userInfo.getUser_uid();
        this.sortName = name == null ? "" : name.trim().toUpperCase(Locale.ENGLISH);
        this.category = categoryOf(this.sortName);
    }

    /**
     * Builds the rows for the given friends, sorted by category ("#" last) and name, with the
     * first row of each category marked to show it.
     */
    public static List<FriendItemValue> fromUserInfos(List<RosterElementEntity> userInfos) {
        List<FriendItemValue> ret = new ArrayList<>();
        if (userInfos == null)
            return ret;

        // A snapshot: the roster may change in another thread meanwhile
        Object[] all = userInfos.toArray();
        for (Object o : all) {
            if (o instanceof RosterElementEntity)
                ret.add(new FriendItemValue((RosterElementEntity) o));
        }

        Collections.sort(ret, new Comparator<FriendItemValue>() {
            @Override
            public int compare(FriendItemValue a, FriendItemValue b) {
                boolean aOther = OTHER_CATEGORY.equals(a.category);
                boolean bOther = OTHER_CATEGORY.equals(b.category);
                if (aOther != bOther)
                    return aOther ? 1 : -1;
                int c = a.category.compareTo(b.category);
                return c != 0 ? c : a.sortName.compareTo(b.sortName);
            }
        });

        String previous = null;
        for (FriendItemValue v : ret) {
            v.showCategory = !v.category.equals(previous);
            previous = v.category;
        }
        return ret;
    }

    private static String categoryOf(String upperName) {
        if (upperName.length() > 0) {
            char c = upperName.charAt(0);
            if (c >= 'A' && c <= 'Z')
                return String.valueOf(c);
        }
        return OTHER_CATEGORY;
    }

    /**
     * "A"-"Z" or "#"; never null.
     */
    public String getCategory() {
        return category;
    }

    public boolean isShowCategory() {
        return showCategory;
    }

    /**
     * The friend itself (the roster's live object).
     */
    public RosterElementEntity getUserInfo() {
        return userInfo;
    }
}
