/*
 * Builds and parses the text placed in this app's QR codes: a scheme prefix ending in '/' followed
 * by a value. The construct methods join a prefix with a uid, or with "gid_uid" for group invites,
 * and parseCodeData reverses this by splitting at the last '/'. The two is… helpers compare a
 * parsed scheme with the constants. There is no state beyond the constants.
 */
package com.renvovan.rainbowchat.logic.qrcode.utils;

import android.util.Log;

/**
 * 二维码{@code scheme}类，用于生成二维码字符串时构造原始内容中的指令、解析扫码得到数据时分情形处理提供支持。
 */
public class QRCodeScheme {
    /**
     * 二维码内容方案标识字符串：用于添加好友。
     */
    public final static String QR_CODE_SCHEME_ADD_USER = "52im_rainbowchat://add_user/";

    /**
     * 二维码内容方案标识字符串：用于群聊。
     */
    public final static String QR_CODE_PSCHEME_JOIN_GROUP = "52im_rainbowchat://join_group/";

    private static final String TAG = QRCodeScheme.class.getSimpleName();

    /**
     * 判断二维码字符串是代表着“添加好友”动作的。
     *
     * @param scheme 二维码字符串解析后得到的scheme
     * @return true表示是，否则不是
     */
    public static boolean isAddUserQRCode(String scheme)
    {
        // Calling equals on the constant means a null scheme returns false instead of throwing.
        return QR_CODE_SCHEME_ADD_USER.equals(scheme);
    }

    /**
     * 判断二维码字符串是代表着“加入群聊”动作的。
     *
     * @param scheme 二维码字符串解析后得到的scheme
     * @return true表示是，否则不是
     */
    public static boolean isJoinGroupQRCode(String scheme)
    {
        return QR_CODE_PSCHEME_JOIN_GROUP.equals(scheme);
    }

    public static String constructCodeStr(String scheme, String mas)
    {
        // Plain concatenation with no separator or escaping; a null mas appends the text "null".
        return scheme + mas;
    }

    /**
     * 构造二维码的字符串内容，以便生成该内容的二维码图片时调用。
     *
     * @param uid 本客户端uid
     * @return 二维码图片内容字符串
     */
    public static String constructAddUserCodeStr(String uid)
    {
        return constructCodeStr(QR_CODE_SCHEME_ADD_USER, uid);
    }

    /**
     * 构造用于“群聊”的二维码的字符串内容，以便生成该内容的二维码图片时调用。
     *
     * @param gid 群组ID
     * @param sharedByUid 本客户端uid
     * @return 二维码图片内容字符串
     */
    public static String constructJoinGroupCodeStr(String gid, String sharedByUid)
    {
        // 本参数由邀请人的uid和gid组成
        String mas = gid + "_" + sharedByUid;
        return constructCodeStr(QR_CODE_PSCHEME_JOIN_GROUP, mas);
    }

    /**
     * 解析二维码内容字符串，分成二维码的scheme（方案类型）和value（按方案来讲应该是uid或gid）这两部分。
     *
     * @param qrcodeStr 二维码字符串，即是生成二维码时传入的或扫描得到的原始字符串内容
     * @return {@code QRCodeData}类型，包含了scheme和value等结构化数据
     */
    public static QRCodeData parseCodeData(String qrcodeStr)
    {
        QRCodeData d = new QRCodeData();
        if(qrcodeStr != null)
        {
            try
            {
                String scheme = qrcodeStr.substring(0, qrcodeStr.lastIndexOf("/") + 1);
                String value = qrcodeStr.substring(qrcodeStr.lastIndexOf("/") + 1);
                d.setScheme(scheme).setValue(value);
            }
            catch (Exception e)
            {
                Log.w(TAG, "无效的qrcodeStr=" + qrcodeStr);
            }
        }
        // The returned object is never null; for null input its scheme and value both stay null.
        return d;
    }

    /**
     * 结构化的二维码字符串数据包装Bean类。
     */
    public static class QRCodeData
    {
        private String scheme = null;
        private String value = null;

        public String getScheme()
        {
            return scheme;
        }

        /**
         * The setters return this so they can be chained, as parseCodeData does.
         */
        public QRCodeData setScheme(String scheme)
        {
            this.scheme = scheme;
            return this;
        }

        public String getValue()
        {
            return value;
        }

        public QRCodeData setValue(String value)
        {
            this.value = value;
            return this;
        }
    }
}
