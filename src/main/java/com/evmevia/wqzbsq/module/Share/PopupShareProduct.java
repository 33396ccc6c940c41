/*
 * Shows a full-screen share menu for a picture and turns each tapped entry into an activity
 * launch. getInstance keeps one menu per activity. The caller sets imageURL, and onClick sends
 * that URL with a share-type code to WXEntryActivity, QQShareActivity or QZoneShareActivity, which
 * compare the code with the same constants. The static mTencent and mAppid are shared with the QQ
 * activities, which create the client when they start.
 */
package com.evmevia.wqzbsq.module.Share;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tencent.tauth.Tencent;
import com.evmevia.zgbq.R;

/**
 * 分享商品弹出菜单
 */
public class PopupShareProduct extends PopupWindow implements View.OnClickListener {
    // 分享类型
    static final int WEIXIN_FRIENDS = 0;  // 分享到微信好友
    /**
     * The codes travel as the int extra shareType, and each receiving activity shares only when
     * the extra matches its own code; for example, QQShareActivity acts on 2 only.
     */
    static final int WEIXIN_MOMENTS = 1;  // 分享到微信朋友圈
    static final int QQ_SHARE = 2;  //分享到QQ
    static final int QQ_ZONE = 3;//分享到QQ空间
    static final int SINA_WEIBO = 4;  // 分享到新浪微博

    private Activity mActivity;
    private View mContView;
    /**
     * Assigned by QQShareActivity.onCreate and read there and by QZoneShareActivity; being static,
     * the client created most recently is the one every later share uses.
     */
    public static Tencent mTencent;
    public static String mAppid = "YOUR_QQ_APP_ID";
    /**
     * Set this before an entry is tapped, because it is copied into each launch intent as the
     * imageURL extra; receivers treat a value starting with http as a cached remote picture and
     * any other value as a local path.
     */
    public String imageURL = null;

    private static PopupShareProduct popup_menu_instance = null;

    /**
     * Private, so instances come only from getInstance. The window fills its parent and takes
     * focus, and the four share buttons and the popup_product_view area all report to onClick.
     */
    private PopupShareProduct(Activity activity, View contentView) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.mActivity = activity;
        this.mContView = contentView;
        contentView.findViewById(R.id.popup_product_share_weixin_friends).setOnClickListener(this);
        contentView.findViewById(R.id.popup_product_share_weixin_moments).setOnClickListener(this);
        contentView.findViewById(R.id.popup_product_share_qq).setOnClickListener(this);
        contentView.findViewById(R.id.popup_product_share_qq_zone).setOnClickListener(this);
        contentView.findViewById(R.id.popup_product_view).setOnClickListener(this);
    }

    /**
     * 单例模式
     */
    public static synchronized PopupShareProduct getInstance(Activity activity, View contentView) {
        // A new menu is built only when none exists or the stored activity is not equal to the
        // given one; for the same activity the earlier menu, its content view and its imageURL are
        // reused, and the contentView argument is ignored.
        if (popup_menu_instance == null || !popup_menu_instance.mActivity.equals(activity)) {
            popup_menu_instance = new PopupShareProduct(activity, contentView);
        }
        return popup_menu_instance;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.popup_product_share_weixin_friends) {

            // 微信好友分享
            Intent intent_wx_friends = new Intent(mActivity, WXEntryActivity.class);
            intent_wx_friends.putExtra("shareType", PopupShareProduct.WEIXIN_FRIENDS);
            intent_wx_friends.putExtra("imageURL", imageURL);
            // Each of the four entries starts its activity with the same request code and then
            // dismisses the menu, so the menu is closed while the share runs.
            mActivity.startActivityForResult(intent_wx_friends, 8080);
            dismiss();

        } else if (i == R.id.popup_product_share_weixin_moments) {

            // 微信朋友圈分享
            Intent intent_wx_moments = new Intent(mActivity, WXEntryActivity.class);
            intent_wx_moments.putExtra("shareType", PopupShareProduct.WEIXIN_MOMENTS);
            intent_wx_moments.putExtra("imageURL", imageURL);
            mActivity.startActivityForResult(intent_wx_moments, 8080);
            dismiss();

        } else if (i == R.id.popup_product_share_qq) {

            // 分享到QQ
            Intent intent_qq_share = new Intent(mActivity, QQShareActivity.class);
            intent_qq_share.putExtra("shareType", PopupShareProduct.QQ_SHARE);
            intent_qq_share.putExtra("imageURL", imageURL);
            mActivity.startActivityForResult(intent_qq_share, 8080);
            dismiss();
        } else if (i == R.id.popup_product_share_qq_zone) {

            // 分享到QQ空间
            Intent intent_qzone = new Intent(mActivity, QZoneShareActivity.class);
            intent_qzone.putExtra("shareType", PopupShareProduct.QQ_ZONE);
            intent_qzone.putExtra("imageURL", imageURL);
            mActivity.startActivityForResult(intent_qzone, 8080);
            dismiss();
        } else if (i == R.id.popup_product_view) {
            // Tapping popup_product_view only closes the menu.
            dismiss();
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The popup_product view is made visible on every show, before the window appears.
        mContView.findViewById(R.id.popup_product).setVisibility(View.VISIBLE);
        super.showAtLocation(parent, gravity, x, y);
    }
}
