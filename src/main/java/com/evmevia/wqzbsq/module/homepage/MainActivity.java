/*
 * Runs the home screen: a left list of template categories, a right list of templates for the
 * chosen category, a sort popup, pull-to-refresh and an optional web ad banner. onCreate builds
 * the views and calls setData, which takes the categories from the TemplateSelectData singleton or
 * asks the server for them. It then shows the first category through showTemplateList, which
 * fetches a category's templates once and caches them on its TemplateTypeVo. The static mState
 * ties refreshing and loading together: onRefresh sets STATE_REFRESH and calls OnConnectedNetwork,
 * and each server callback clears it and stops the spinner. Tapping a template opens a detail
 * screen with request code 1003, and the index it returns scrolls the right list.
 */
package com.evmevia.wqzbsq.module.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.MainApplication;
import com.evmevia.wqzbsq.components.DoubleClickExitHelper;
import com.evmevia.wqzbsq.components.WebViewClientAd;
import com.evmevia.wqzbsq.components.fresco.FrescoUtil;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjListCallback;
import com.evmevia.wqzbsq.module.Other.BaseActivity;
import com.evmevia.wqzbsq.module.Other.MSGPushUtil;
import com.evmevia.wqzbsq.module.Other.PhotoListActivity;
import com.evmevia.wqzbsq.module.Other.PhotoListV3Activity;
import com.evmevia.wqzbsq.module.advertisement.ADConfig;
import com.evmevia.wqzbsq.module.advertisement.AdvertisementActivity;
import com.evmevia.wqzbsq.module.homepage.vo.PopVo;
import com.evmevia.wqzbsq.module.homepage.vo.TemplateTypeVo;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.utils.TDevice;
import com.evmevia.wqzbsq.utils.TLog;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.wqzbsq.utils.Utils;
import com.evmevia.zgbq.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * States for mState; only STATE_NONE and STATE_REFRESH are assigned in this class.
     */
    public static final int    STATE_NONE    = 0; // 正常状态
    public static final int    STATE_REFRESH = 1; // 下拉刷新中
    public static final int    STATE_LOADMORE = 2; // 加载更多
    public static final int    STATE_NOMORE  = 3; // 没有更多数据了
    public static final int    STATE_PRESSNONE = 4;
    /**
     * Set in onCreate to the list AdvertisementActivity holds; a null or empty list hides the ad
     * banner.
     */
    public static List<ADConfig> mAdConfig;
    /**
     * Static, so it is shared by every instance of this activity; onRefresh ignores new pulls
     * while it is STATE_REFRESH, and showTemplateList uses it to choose between a toast and the
     * progress bar.
     */
    public static int mState = STATE_NONE;// 当前状态
    private DoubleClickExitHelper mDoubleClickExit; // 双击退出函数
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout progressBarLayout;
    private LinearLayout menuLayout; //菜单layout
    private RelativeLayout rlTopBar; // 菜单
    private ListView leftListView;//左侧模板listview
    private ListView rightListview;//右侧模板细节listview
    private ListView popupLv;//弹出的菜单列表
    private View popupLayout; // popupwindow的布局
    private PopupWindow popupWindow;//弹出的菜单
    private TextView typeTv;

    private TextView footerViewTV;
    /**
     * Position of the selected category in TemplateSelectData's list; the sort menu, getNewData
     * and template taps use it to find the active TemplateTypeVo.
     */
    private int currentIndex = 0;//当前的分类索引
    private  WebView webViewAd;
    /**
     * Ad page address taken from the ad config with key code 200; GetResponseHeader probes it and
     * loads it into the banner only on a 200 response.
     */
    private static String ADUrl = null;
    private WebViewClientAd webViewClientAd = new WebViewClientAd();
    /**
     * Starts at 2; a popup position p maps to 2 - p, so position 0 (最新) gives 2 and position 1
     * (最热) gives 1.
     */
    private int sortType; //2=最新，1=最热
    private List<PopVo> popVoList;
    /**
     * Written on the background thread by getResponseStateCode and read on the UI thread in
     * onPostExecute.
     */
    private int RESPONSE_CODE = 0; // 服务器响应码
    /**
     * Becomes true once categories are shown; until then OnConnectedNetwork reloads the categories
     * instead of only the current category's templates.
     */
    private boolean hasInit = false;
    /**
     * The list shown in the right pane; getImageURLs builds URLs from it and onActivityResult
     * bounds the returned index with its size.
     */
    private List<TemplateS2C> currentList = null; //当前的分类模板列表

    MSGPushUtil msg_push_util = MSGPushUtil.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //注册小米系统推送消息
        msg_push_util.startPushService(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");

        mDoubleClickExit = new DoubleClickExitHelper(this);

        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swiperefreshlayout);
        refreshLayout.setOnRefreshListener(this); // Implemention
        refreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3,
                R.color.swiperefresh_color4);

        //加载分类和模板
        setData();

        // setData above may already have reached showProgressBar, which is why that method checks
        // this field for null.
        progressBarLayout = (LinearLayout)findViewById(R.id.progressbar);
        initMenu();
        webViewAd = (WebView)findViewById(R.id.ad_webview);
        webViewAd.setWebViewClient(webViewClientAd);
        webViewAd.getSettings().setJavaScriptEnabled(true);
        // Exposes JavaScriptObject to ad pages under the name androidObj, so a page can call
        // closeme() or showURL(url).
        webViewAd.addJavascriptInterface(new JavaScriptObject(this),"androidObj");

        //显示URL的广告
        mAdConfig = AdvertisementActivity.ADConfigs;
        // With no ad configs at all the banner is hidden; otherwise it shows only when the key
        // code 200 config exists, is usable and has a non-empty URI.
        if(mAdConfig == null || mAdConfig.size() == 0)
        {
            webViewAd.setVisibility(View.GONE);
        }
        else
        {
            ADConfig adUrlAdConfig = AdvertisementActivity.getADConfigByKeyCode("200");
            if(adUrlAdConfig != null && adUrlAdConfig.getUsefull())
            {
                if(StringUtils.isNotEmpty(adUrlAdConfig.getUri()))
                {
                    ADUrl = adUrlAdConfig.getUri();
                   // Width-to-height ratio for the banner; setWebViewAdSize leaves the height
                   // alone when it is zero or negative.
                   float ratioWH  =  adUrlAdConfig.getLastNumber();
                    setWebViewAdSize(ratioWH);
                    webViewAd.setVisibility(View.VISIBLE);
                    // The banner becomes visible at once, but its page loads only after
                    // beforeSendRequest finds a connection and the probe returns 200.
                    beforeSendRequest(ADUrl);
                }
                else
                {
                    webViewAd.setVisibility(View.GONE);
                }

            }
            else
            {
                webViewAd.setVisibility(View.GONE);
            }

        }


        // On first launch the declaration dialog appears; agreeing stores AcceptDeclaration and
        // starts checkUpdate, so later launches skip the dialog, and declining calls Utils.exit.
        boolean accept = GG.sharedPreferenceMgr.getBoolean("AcceptDeclaration", false);
        if (accept)
        {
            checkUpdate();
        }
        else
        {
            GG.dialogMgr.showDialog(MainActivity.this, R.string.declaration, R.string.statement,
                    R.string.agree, R.string.exit,
                    Gravity.LEFT,
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    checkUpdate();
                    // 保存免责声明状态
                    GG.sharedPreferenceMgr.putBoolean("AcceptDeclaration", true);
                    GG.sharedPreferenceMgr.commit();
                }
            }, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Utils.exit();
                }
            });
        }
    }

    /**
     * Wires the sort button and builds the two popup entries; their order matters because the
     * popup listener turns a position into sortType as 2 - position.
     */
    private void initMenu()
    {
        rlTopBar = (RelativeLayout)findViewById(R.id.id_app_title);
        typeTv = (TextView)findViewById(R.id.type_tv);

//菜单布局
        menuLayout = (LinearLayout)findViewById(R.id.menu_layout);

        menuLayout.setOnClickListener(popListener);

        popVoList = new ArrayList<PopVo>();

        PopVo popVo = new PopVo(R.drawable.newest, "最新");
        popVoList.add(popVo);
        PopVo popVo1 = new PopVo(R.drawable.hottest, "最热");
        popVoList.add(popVo1);

        sortType = 2;


    }

    //点击下拉菜单
    private View.OnClickListener popListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A tap while the popup is open closes it; otherwise a new popup, list and adapter are
            // built each time.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            else{
                popupLayout = getLayoutInflater().inflate(R.layout.pop_menu_list, null);
                popupLv = (ListView)popupLayout.findViewById(R.id.menu_list);

                PopMenuAdapter adapter = new PopMenuAdapter(MainActivity.this, popVoList);
                popupLv.setAdapter(adapter);
                popupLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }


                        //点击了菜单后，重新刷新模板列表，然后跳到最上方
                        if(sortType != 2 - position)
                        {
                            // Only a different choice acts: with sortType 2 and position 1, 2 - 1
                            // = 1 differs, so the title becomes 最热 and sortType becomes 1;
                            // choosing the current entry again does nothing.
                            changeTopMenu(position);
                            sortType = 2 - position;
                            //重新刷新模板列表（分类尚未加载时，加载后按 sortType 排序）
                            if (TemplateSelectData.getInstance().getTemplateTypeVoList() != null)
                            {
                                TemplateTypeVo templateTypeVo = TemplateSelectData.getInstance().getTemplateTypeVoList().get(currentIndex);
                                // Records the order on the active category so the left-list click
                                // handler can restore the menu title when the user returns to that
                                // category.
                                templateTypeVo.setSortType(sortType);
                            }
                            // Goes through OnConnectedNetwork: after setup this clears the current
                            // category's cached templates and fetches them again with the new
                            // sortType; before setup it retries loading the categories.
                            onRefresh();
                        }

                    }
                });
// setting popup width
                int width = (int) (menuLayout.getWidth() * 1.3);

// create PopupWindow
                popupWindow = new PopupWindow(popupLayout, width, ViewGroup.LayoutParams.WRAP_CONTENT);


                ColorDrawable cd = new ColorDrawable();

                popupWindow.setBackgroundDrawable(cd);

                popupWindow.setAnimationStyle(R.style.PopupAnimation);

                popupWindow.update();

                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);

                //弹出菜单，设置菜单位于的地点
                int menu_height = rlTopBar.getBottom();
                // Placed under the sort button, shifted right by half the popup width, which is
                // 1.3 times the button width; a 200-pixel button gives a 260-pixel popup shifted
                // 130 pixels.
                popupWindow.showAsDropDown(menuLayout, width/2, 0);

                popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A touch outside the popup closes it and is consumed; every other touch
                        // goes on to the list.
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            popupWindow.dismiss();

                            return true;
                        }
                        return false;
                    }
                });

            }

        }
    };

    //根据选择的菜单，切换分类模板列表顺序，和设置菜单的文本内容
    private void changeTopMenu(int index)
    {
        // index is a popup position (0 or 1); callers that hold a sortType pass 2 - sortType to
        // get it.
        PopVo popVo = popVoList.get(index);
        typeTv.setText(popVo.title);
    }

    private void setWebViewAdSize(float ratioWH)
    {

        // Height is the screen width divided by the ratio: a 1080-pixel-wide screen and a ratio of
        // 4.0 give a 270-pixel banner.
        if(ratioWH > 0)
        {
            int width = webViewAd.getLayoutParams().width;
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width_screen = size.x;
            webViewAd.getLayoutParams().height = (int)(width_screen / ratioWH);
        }

    }
    /**
     * 检查更新
     */
    private void checkUpdate()
    {

        // The version check runs 2000 ms after this call, through a Handler on the calling thread.
        final android.os.Handler handler = new android.os.Handler();

        handler.postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GG.versionMgr.checkNewVersion(MainActivity.this, false);
                    }
                }
                , 2000);
    }

    /**
     * Unlike checkUpdate, this runs the version check at once, with no delay.
     */
    @Override
    protected void onAppForground()
    {
        // 打开APP的从前台的时候，再次检查版本
        GG.versionMgr.checkNewVersion(MainActivity.this, false);

    }

    public void beforeSendRequest(String urlString)
    {

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Without an active connection nothing is requested, and the banner stays visible with no
        // page loaded.
        if (networkInfo != null && networkInfo.isConnected())
        {
            // The URL is passed as the third argument, but doInBackground reads the static ADUrl,
            // so both must hold the same address.
            new GetResponseHeader().execute(null, null, urlString);

        }
    }

    private void getResponseStateCode(String myurl) throws IOException
    {

        HttpURLConnection conn = null;

        try
        {
            URL url = new URL(myurl);
            conn = (HttpURLConnection) url.openConnection();
            // A 15-second connect timeout; no read timeout is set here.
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();//获取Response Header时，不能放在disconnect后面。

            //得到响应状态码
            RESPONSE_CODE = conn.getResponseCode();

        }
        finally
        {
            // The connection is released even when connect or getResponseCode throws; the
            // exception then goes on to doInBackground.
            if (conn != null)
            {
                conn.disconnect();
            }
        }

    }


    private class GetResponseHeader extends AsyncTask<Object, Object, String> {

        @Override
        protected String doInBackground(Object... urls) {
            try {
                // An IOException leaves RESPONSE_CODE at its previous value, 0 if no probe has
                // succeeded, so onPostExecute does not load the page.
                getResponseStateCode(ADUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, which WebView.loadUrl requires.
            if (RESPONSE_CODE == 200) {
                //加载WEBview第一个广告
                webViewAd.loadUrl(ADUrl);
            }
        }

    }
    @Override
    public void onResume()
    {
        super.onResume();

    }

    /**
     * onRefresh also comes through here, so a pull made before the categories exist retries the
     * category request instead of reloading templates.
     */
    @Override
    public void OnConnectedNetwork()
    {
        if(!hasInit)//说明第一次是无网状态，解决启动时的网络不通时，然后重未恢复通信，有个去刷新数据。
        {
            setData();
        }
        else
        {
            getNewData();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {

    }

    public void setData()
    {
        List<TemplateTypeVo> list = TemplateSelectData.getInstance().getTemplateTypeVoList();
        // Categories are cached in the TemplateSelectData singleton, so the server is asked only
        // while that cache is empty.
        if (list == null)
        {
            GG.templateSelectMgr.reqTemplateTypeList(MainActivity.this, new IServerRemoteObjListCallback()
            {
                @Override
                public void onSucess(List dList, Object params)
                {
                    if (dList == null)
                    {
                        // A null list leaves hasInit false, so the next OnConnectedNetwork calls
                        // setData again.
                        TLog.error("no template type data");
                    }
                    else
                    {
                        TemplateSelectData.getInstance().setTemplateTypeVoList(TemplateTypeVo.getTemplateTypeList(dList));
                        showTemplateTypeList(0);
                        hasInit = true;
                    }
                }

                @Override
                public void onFailure(Object params)
                {
                    // 无网时仍在刷新中：恢复网络（Connected_Network）后重新加载时结束
                    if (TDevice.hasInternet())
                    {
                        mState = STATE_NONE;
                        setSwipeRefreshLoadedState();
                    }
                }
            });
        }
        else
        {
            showTemplateTypeList(0);
            hasInit = true;
        }

    }
    //显示左侧的模板分类
    public void showTemplateTypeList(int index)
    {
        // Rebuilds the category adapter on each call and checks the row at index; this class calls
        // it only with 0, the category whose templates are shown.
        currentIndex = index;
        leftListView = (ListView)findViewById(R.id.left_listview);
        List<TemplateTypeVo>  templateTypeVoList = TemplateSelectData.getInstance().getTemplateTypeVoList();
        TemplateTypeAdapter templateTypeAdapter = new TemplateTypeAdapter(this, templateTypeVoList);
        leftListView.setAdapter(templateTypeAdapter);
        showTemplateList(templateTypeVoList.get(0));
        leftListView.setItemChecked(index, true);
        leftListView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3)
            {
                if(currentIndex != position)// 不是重复点击
                {
                    currentIndex = position;
                    TemplateTypeVo templateTypeVo = TemplateSelectData.getInstance().getTemplateTypeVoList().get(position);
                    //判断是不是同一个排序规则
                    if(templateTypeVo.getSortType() != sortType)
                    {
                        // Each category remembers the order it was last loaded with; when that
                        // differs, the title and sortType follow the category, e.g. a stored 1
                        // maps to popup position 2 - 1 = 1 (最热).
                        changeTopMenu(2 - templateTypeVo.getSortType());
                        sortType = templateTypeVo.getSortType();
                    }


                    // Cached templates show at once; otherwise they are fetched with the current
                    // sortType.
                    showTemplateList(templateTypeVo);
                }

            }
        });
    }

    //显示分类下的所有模板
    public void showTemplateList(final TemplateTypeVo templateTypeVo)
    {

        // A null list means never fetched or cleared by getNewData; an empty list counts as loaded
        // and is shown as it is.
        List<TemplateS2C> list = templateTypeVo.getTemplateS2CList();
        if(list == null)//先根据分类Id，然后去请求服务器，动态显示每个分类下的模板
        {

            if(mState != STATE_REFRESH)//说明不是手动刷新的
            {
                showProgressBar(true);
            }

            int typeId = templateTypeVo.getId();
            GG.templateSelectMgr.reqTemplateList(MainActivity.this, typeId, sortType, new IServerRemoteObjListCallback()
            {
                @Override
                public void onSucess(List dList, Object params)
                {
                    // A manual refresh ends with a toast and a first load ends by hiding the
                    // progress bar; both then clear mState and stop the spinner.
                    if(mState == STATE_REFRESH)
                    {
                        Toast.makeText(MainActivity.this, R.string.refresh_over, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        showProgressBar(false);
                    }
                    // 结束
                    mState = STATE_NONE;
                    setSwipeRefreshLoadedState();
                    // A null server list shows the no-data footer but caches nothing, so the next
                    // visit to this category asks the server again.
                    if (dList == null)
                    {
                        showTemplateListDetail(null);
                    }
                    else
                    {
                         //空列表的话，也会进入
                        templateTypeVo.setSortType(sortType);
                        // The sort order used is saved alongside the list so the left-list handler
                        // can sync the sort menu on a later visit.
                        templateTypeVo.setTemplateS2CList(dList);
                        showTemplateListDetail(templateTypeVo.getTemplateS2CList());
                    }

                }

                @Override
                public void onFailure(Object params)
                {
                    // The progress bar is hidden even without a connection, so the refresh layout
                    // shows again.
                    showProgressBar(false);
                    // 无网时仍在刷新中：恢复网络（Connected_Network）后重新加载时结束
                    if (TDevice.hasInternet())
                    {
                        mState = STATE_NONE;
                        setSwipeRefreshLoadedState();
                    }
                }
            });
        }
        else
        {
            showTemplateListDetail(list);
        }

    }

    private void showProgressBar(boolean isShow)
    {
        // Shows either the progress bar or the swipe layout, never both at once.
        int progressShow = isShow ? View.VISIBLE :View.GONE;
        int refreshShow =  isShow ? View.GONE :View.VISIBLE;
        if(progressBarLayout != null)
            progressBarLayout.setVisibility(progressShow);
        if(refreshLayout != null)
            refreshLayout.setVisibility(refreshShow);
    }

    public void showTemplateListDetail(List<TemplateS2C> templateS2CList)
    {
        // An empty or null list shows the no-data text in the footer; any other list shows the
        // all-loaded text.
        String footerText= getString(R.string.loaded_all);
        if(templateS2CList == null || templateS2CList.size() == 0)
        {
            footerText= getString(R.string.no_data);
        }

        currentList = templateS2CList;
        // The right list and its adapter are built once; later calls only swap the adapter's data,
        // update the footer text and scroll to the top.
        if (rightListview == null)
        {
            rightListview = (ListView)findViewById(R.id.pinnedListView);
            int listviewW = rightListview.getWidth();
            // Image width is the list width minus 100 when the list is wider than 400 pixels, else
            // minus 40: 720 gives 620 and 300 gives 260.
            int imageViewWidth = listviewW > 400 ? listviewW-100 : listviewW-40;
            TemplateSelectListAdapter templateSelectListAdapter = new TemplateSelectListAdapter(this, templateS2CList,imageViewWidth);
            // The footer is added before setAdapter, so the list wraps the adapter in a
            // HeaderViewListAdapter, which the update branch below unwraps.
            footerViewTV = addFooterView (rightListview, footerText);
            rightListview.setAdapter(templateSelectListAdapter);
            rightListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The row's tag holds its ViewHolder and TemplateS2C, so rows without a tag,
                    // such as the footer, are ignored.
                    if (view.getTag() != null)
                    {

                        TemplateS2C data = ((TemplateSelectListAdapter.ViewHolder) view.getTag()).data;

                        // A template without a demo image URL is reported and does not open.
                        if(StringUtils.isEmpty(data.TemplateDemoUrl))
                        {
                            TLog.postCatchedException(null, "TemplateId:%d --TemplateDemoUrl is null.");
                            return;
                        }
                        String demoUrl = UrlUtil.encodeUrlName(data.TemplateDemoUrl);

                        TemplateTypeVo templateTypeItem = TemplateSelectData.getInstance().getTemplateTypeVoList().get(currentIndex);

                        // The full address is the image server prefix plus the encoded demo path,
                        // the same form getImageURLs builds for the whole list.
                        Uri uri = Uri.parse(GG.configMgr.getImgServer() + demoUrl);

                        // A template opens only once its image is in the Fresco cache; otherwise a
                        // wait toast appears.
                        if(FrescoUtil.isImageDownloaded(uri))
                        {
                            // Categories named 表情 open PhotoListV3Activity and all others open
                            // PhotoListActivity; both get the template, the category name, every
                            // image URL of the list and the tapped position, with request code
                            // 1003.
                            if (templateTypeItem.getTypeName().equalsIgnoreCase("表情"))//跳到表情处理
                            {
                                Intent intentV3 = new Intent(MainActivity.this, PhotoListV3Activity.class);
                                intentV3.putExtra("TemplateS2C", data);
                                TemplateTypeVo typeItem = TemplateSelectData.getInstance()
                                        .getTemplateTypeVoList()
                                        .get(currentIndex);
                                intentV3.putExtra("TypeName", typeItem.getTypeName());
                                intentV3.putExtra("urls", getImageURLs());
                                intentV3.putExtra("currentPosition", position);
                                MainActivity.this.startActivityForResult(intentV3,1003);
                            }
                            else//进入原来通用的界面
                            {
                                Intent intent = new Intent(MainActivity.this, PhotoListActivity.class);
                                intent.putExtra("TemplateS2C", data);
                                //传递大分类的名称
                                TemplateTypeVo typeItem = TemplateSelectData.getInstance()
                                        .getTemplateTypeVoList()
                                        .get(currentIndex);
                                intent.putExtra("TypeName", typeItem.getTypeName());
                                intent.putExtra("urls", getImageURLs());
                                intent.putExtra("currentPosition", position);
                                MainActivity.this.startActivityForResult(intent,1003);
                            }
                        }
                        else
                        {
                            MainApplication.showToast(getString(R.string.loading_image_waiting));
                        }

                    }
                }

            });
        }
        else
        {
            // Null until the list is built in the first branch.
            if(footerViewTV != null)
                footerViewTV.setText(footerText);

            if(rightListview.getAdapter() instanceof HeaderViewListAdapter)
            {
                ((TemplateSelectListAdapter)((HeaderViewListAdapter)rightListview.getAdapter()).getWrappedAdapter()).setTemplateS2CList(templateS2CList);
            }
            else
            {
                ((TemplateSelectListAdapter) rightListview.getAdapter()).setTemplateS2CList(templateS2CList);
            }
            // Scrolls back to the top so a newly loaded list is seen from its first template.
            rightListview.setSelection(0);
        }
    }

    /**
     * 获取当前列表的ListURL
     */
    private ArrayList<String> getImageURLs()
    {
        // One URL per entry of currentList, in list order, so the currentPosition sent with it
        // points at the tapped template.
        ArrayList<String>  result = new ArrayList<String>();
        for(int index = 0; index < currentList.size();index++)
        {
            TemplateS2C data =  currentList.get(index);
            String demoUrl = UrlUtil.encodeUrlName(data.TemplateDemoUrl);
            result.add(GG.configMgr.getImgServer() + demoUrl);
        }
        return  result;
    }


    /**
     * List增加 Footer 视图
     */
    private TextView addFooterView (ListView listView, String text)
    {
        // The footer is inflated without a parent and added as not selectable; its TextView is
        // returned so later loads can change the text.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.list_footer, null, false);
        TextView textView = (TextView) v.findViewById(R.id.text);
        textView.setText(text);
        listView.addFooterView(v, null, false);
        return textView;
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh()
    {
        // While a refresh runs, further pulls are ignored, and the layout stays disabled until
        // setSwipeRefreshLoadedState enables it again.
        if (mState != STATE_REFRESH)
        {
            setSwipeRefreshLoadingState();
            mState = STATE_REFRESH;
            OnConnectedNetwork();
        }
    }

    /**
     * 从服务器上面获得新的模板信息
     */
    private void getNewData()
    {
        // Clearing the cached list forces showTemplateList to fetch again; the size check keeps
        // currentIndex within the category list.
        List<TemplateTypeVo>  templateTypeVoList = TemplateSelectData.getInstance().getTemplateTypeVoList();
        if(templateTypeVoList !=null && templateTypeVoList.size() > currentIndex)
        {
            TemplateTypeVo templateTypeVo = templateTypeVoList.get(currentIndex);
            templateTypeVo.setTemplateS2CList(null);
            showTemplateList(templateTypeVo);
        }
    }

    /**
     * 动作监听（主要监听退出键）
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back presses go wholly to DoubleClickExitHelper, which decides whether the app
            // exits.
            return mDoubleClickExit.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置刷新状态为正在加载
     */
    private void setSwipeRefreshLoadingState()
    {
        if (refreshLayout != null)
        {
            // Disabling the layout while loading blocks a second pull gesture.
            refreshLayout.setRefreshing(true);
            refreshLayout.setEnabled(false);
        }
    }

    /**
     * 设置刷新状态为加载结束
     */
    private void setSwipeRefreshLoadedState()
    {
        if (refreshLayout != null)
        {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1003)//跳到细节后，返回调用
        {
            if(data != null)
            {
                // A missing index defaults to 0, the top; indexes outside currentList are ignored.
                int imageIndex = data.getIntExtra("imageindex", 0);
                if(currentList != null &&
                    imageIndex >= 0 &&
                    imageIndex < currentList.size())
                {
                    rightListview.setSelection(imageIndex);
                }
            }
        }

    }

    /**
     * 定义javascriptInterface：供广告页面关闭广告或打开链接。
     */
    public class JavaScriptObject {
        Context mContxt;
        public JavaScriptObject(Context context){
            mContxt=context;
        }

        /**
         * JavaScript interface calls arrive on a WebView background thread, so the view change is
         * posted to the activity's handler.
         */
        @JavascriptInterface
        public void closeme() {
             handler.post(new Runnable() {
                 @Override
                 public void run() {
                     webViewAd.setVisibility(View.GONE);

                     webViewAd.invalidate();
                 }
             });
        }

        /**
         * Opens the given address with ACTION_VIEW in an app that can browse it, on top of this
         * screen.
         */
        @JavascriptInterface
        public void showURL(String url){

            Uri uriUrl = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            launchBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
            MainActivity.this.startActivity(launchBrowser);
        }
    }
     /**
      * Created while the activity is constructed on the main thread, so the Runnable that closeme
      * posts runs on the UI thread.
      */
     Handler         handler   = new Handler();
}
