/*
 * Holds the server endpoint addresses as String constants. Most are templates with placeholders in
 * java.util.Formatter syntax, so arguments must match the placeholders in order and type: %d needs
 * an integer, while %s accepts any value. Many constants are built by compile-time concatenation
 * onto DOMAIN_NAME, so changing that one prefix moves all of them, while a few name other hosts in
 * full. Templates without placeholders carry no query string of their own.
 */
package com.jalvonex.kuaiyou.constant;

public class URLs {
    /** 首页数据 */
    public static final String INDEX_DATA_URL = "http://api.example/app/getgreatappinfo?uid=%s";
    /** 游戏列表 */
    public static final String HOT_GAME_URL = "http://api.example/app/gethotappinfo?uid=%s&aid=%s";
    /** 游戏详情页 */
    public static final String DETAIL_DATA_URL = "http://api.example/app/getappdetail?appid=%s&uid=%s";
    /** 加载更多评论 */
    public static final String LOADMORE_COMMENT_URL = "http://api.example/app/getappcommentlist?appid=%s&pindex=%d&psize=%d";
    /** 发表评论 */
    public static final String SUBMIT_COMMENT_URL = "http://api.example/app/sendcomment?appid=%s&uid=%s&aid=%s";
    /** 发表评分 */
    public static final String SUBMIT_SCORE_URL = "http://api.example/app/sendscore?appid=%s&uid=%s&aid=%s&score=%d";

    /**
     * Takes appid first and uid second, which is the reverse of HOT_GAME_URL's uid-first order, so
     * arguments cannot be passed the same way to both.
     */
    public static final String HOT_GAME_DETAIL_URL = "http://api.example/app/gethotappdetail?appid=%s&uid=%s";// 热游详情接口
    /**
     * A template form of NEW_USER_STATISTICS with four %s slots (appid, mid, cid, idfa in that
     * order); like it, it does not use DOMAIN_NAME.
     */
    public static final String NEW_USER_STATISTICS1 = "http://stats.example/users/newuser?appid=%s&mid=%s&cid=%s&idfa=%s";

    /** 服务器域名 */
    public static final String DOMAIN_NAME = "http://api.example/";
    /**
     * Takes uid, aid, appid in that order; CANCEL_ORDER_HOT_URL below takes the same three values
     * in the same order.
     */
    public static final String ORDER_HOT_URL = DOMAIN_NAME + "app/bookmarkhotgame?uid=%s&aid=%s&appid=%s";

    /** 新用户统计 */
    public static final String NEW_USER_STATISTICS = "http://stats.example/users/newuser";
    /**
     * These three statistics endpoints share the DOMAIN_NAME prefix and have no placeholders.
     */
    public static final String STATISTICAL_HOT_SEARCH_TERMS_APP = DOMAIN_NAME + "app/firstchoose";
    public static final String STATISTICAL_HOT_SEARCH_TERMS_NEWS = DOMAIN_NAME + "app/firstchoosearticle";
    public static final String STATISTICAL_HOT_SEARCH_TERMS_IMG = DOMAIN_NAME + "app/firstchooseimage";
    public static final String CANCEL_ORDER_HOT_URL = DOMAIN_NAME + "app/unbookmarkhotgame?uid=%s&aid=%s&appid=%s";
    /** 创建新用户 */
    public static final String FIRST_CREATUSER_URL = DOMAIN_NAME + "app/createnewuser";
    /**
     * No placeholders, so the string is complete as declared.
     */
    public static final String SCREEN_ADVERTISING_URL = DOMAIN_NAME + "app/client/loadingad";

    /** 搜索相关列表 */
    public static final String SEARCH_REL_LIST_URL = DOMAIN_NAME + "app/searchinfo";

    /**
     * No placeholders; it sits on the same search path as SEARCH_REL_LIST_URL.
     */
    public static final String SEARCH_REL_MORE_URL = DOMAIN_NAME + "app/searchinfomore";
    /** 资源列表接口 */
    public static final String RESOURCES_LIST_DATA_URL = DOMAIN_NAME
            + "app/getapparticlelist?appid=%s&type=%s&pindex=%d&psize=%d";
    /** 资源详情接口 */
    public static final String RESOURCES_DETAIL_URL = DOMAIN_NAME + "app/getarticledetail?articleid=%s";
    /** 评论回复接口 */
    public static final String CREATEIMAGEREPLY = DOMAIN_NAME + "app/createimagereply?uid=%s&aid=%s";
    /** 游戏资讯列表 */
    public static final String GAMENEWS_DATA_URL = DOMAIN_NAME
            + "app/getarticlelist?type=%s&pindex=%d&psize=%d";
    /** 攻略多图列表接口 */
    public static final String MITO_DATA_URL = DOMAIN_NAME + "app/getimagegrouplist?pindex=%d&psize=%d";
    /** 攻略多图组详细 */
    public static final String MITO_GROUP_URL = DOMAIN_NAME + "app/getimagegroupdetail?groupid=%s";
    /** 游戏攻略多图组列表 */
    public static final String GAME_MITO_LIST_URL = DOMAIN_NAME
            + "app/getappimagegrouplist?appid=%s&pindex=%d&psize=%d";
    /** 获取最新推送消息 */
    public static final String GET_PUSH_MESSAGE = DOMAIN_NAME + "app/client/getlastnotify?msgid=%s";
    /** 签到 */
    public static final String SINE_IN_URL = DOMAIN_NAME + "app/signin?uid=%s&aid=%s";
    /** 获取用户信息接口 */
    public static final String GET_USER_INFO_URL = DOMAIN_NAME + "app/getuserinfo?uid=%s&aid=%s";
    /** 活跃用户数 */
    public static final String ACTIVE_USERS = "http://tracker.example/status?idfa=%s&device=%s&cid=%s&appid=%s&macid=%s&did=%s";
    /** 修改用户信息接口 */
    public static final String MODIFY_USER_INFO_URL = DOMAIN_NAME + "app/modifyuserinfo?uid=%s&aid=%s";
    /** 个人中心 */
    public static final String ME_CENTER_URL = "http://events.example/Android/index.php?uid=%s&aid=%s&version=%s";
    /** 提交反馈接口 */
    public static final String FEEDBACK_URL = DOMAIN_NAME + "app/user/feedback?uid=%s&aid=%s";
    /**
     * Paging values here use %s rather than the %d used by other paging templates, so either
     * numbers or strings format without error. For example, formatting 0 and 20 gives
     * pindex=0&psize=20, whereas passing the string "0" to a %d slot throws
     * IllegalFormatConversionException.
     */
    public static final String GIFTBAG_LIST = DOMAIN_NAME
            + "app/exchangelist?pindex=%s&psize=%s&enabled=%s&uid=%s&aid=%s&appid=%s";
    public static final String GIFTBAG_EXCHANGE_LIST = DOMAIN_NAME
            + "app/userexchangelist?pindex=%s&psize=%s&uid=%s&aid=%s";
    public static final String GIFTBAG_USER_EXCHANGE = DOMAIN_NAME
            + "app/userexchange?uid=%s&aid=%s&exchangeid=%s";
    /** 获取淘宝软件 */
    public static final String GET_APP_CRACK = DOMAIN_NAME
            + "app/gettaobaoapplist?uid=%s";
    /**
     * No placeholders.
     */
    public static final String GET_UPDATE_APPS = DOMAIN_NAME + "app/updateapplist";
    /** 获取金币 下载分享 */
    public static final String GET_GOLD_COINS = DOMAIN_NAME + "app/user/downloadshare?uid=%s&aid=%s&appid=%s&cointype=%s";
    /** 版本更新接口 */
    public static final String UPDATE_VERSION_URL = DOMAIN_NAME + "app/client/getupdate";
    /** 上传图片接口 */
    public static final String UPLOADIMG_URL = DOMAIN_NAME + "app/uploadimg";
    /** 上传图片接口 用户 */
    public static final String UPLOADING_NEW_URL = DOMAIN_NAME + "app/user/uploadimg";

    /**
     * Only the page index is a placeholder, and because it is %d it must be given an integer.
     */
    public static final String SEARCH_YAOYAO = DOMAIN_NAME + "app/searchlikeapp?pindex=%d";

    /**
     * The page index 0 and page size 20 are fixed in the literal, so this constant has no
     * placeholders.
     */
    public static final String SEARCH_HOT = DOMAIN_NAME + "app/searchhotkey?pindex=0&psize=20";
    /**
     * The keyword is inserted exactly as given by %s; the template itself applies no URL encoding.
     */
    public static final String SEARCH_ASSOCIATION = DOMAIN_NAME + "app/searchindex?keyword=%s";
}
