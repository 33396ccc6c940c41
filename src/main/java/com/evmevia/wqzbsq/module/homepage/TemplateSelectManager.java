/*
 * Sends the home page's template queries to the server through LoaderListManager and hands the
 * parsed lists to the caller's callback. getInstance creates one shared instance lazily. Each
 * request method looks up its endpoint by a key in the config manager, builds a new loader typed
 * to the expected reply class, and sends a body assembled from the int arguments. Results arrive
 * only through the callback, and the manager keeps no data of its own, so clearData has nothing to
 * clear.
 */
package com.evmevia.wqzbsq.module.homepage;

import android.app.Activity;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjListCallback;
import com.evmevia.wqzbsq.loaders.LoaderListManager;
import com.evmevia.wqzbsq.manager.BaseManager;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.msg.TemplateTypeS2C;

public class TemplateSelectManager extends BaseManager {

    private static TemplateSelectManager instance;

    private TemplateSelectManager()
    {
    }

    @Override
    public void clearData() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static TemplateSelectManager getInstance()
    {
        if(instance == null)
        {
            instance = new TemplateSelectManager();
        }
        return instance;
    }

    @SuppressWarnings({ "rawtypes" })
    public void reqTemplateTypeList(Activity context, IServerRemoteObjListCallback callback){

        String url = GG.configMgr.getServerUrl("get_list_templateType");
        LoaderListManager<TemplateTypeS2C> loaderListManager = new LoaderListManager<>();
        // Unlike the other requests, this one passes an empty TemplateTypeS2C object as its
        // parameter rather than a JSON string.
        loaderListManager.loaderServerObjList(context, url, new TemplateTypeS2C(), callback, TemplateTypeS2C.class, null);
    }

    @SuppressWarnings({ "rawtypes" })
    public void reqTemplateList(Activity context, int templateType, IServerRemoteObjListCallback callback){

        String url = GG.configMgr.getServerUrl("get_list_template");
        LoaderListManager<TemplateS2C> loaderListManager = new LoaderListManager<>();
        // The body is built by concatenation; with templateType 3 it becomes {"TemplateType":3}.
        loaderListManager.loaderServerObjList(context, url, "{\"TemplateType\":"+templateType+"}", callback, TemplateS2C.class, null);
    }

    @SuppressWarnings("rawtypes")
    public void reqTemplateList(Activity context, int templateType, int sortType, IServerRemoteObjListCallback callback){

        String url = GG.configMgr.getServerUrl("get_list_template");
        LoaderListManager<TemplateS2C> loaderListManager = new LoaderListManager<>();
        // Same endpoint as the shorter overload plus an Orderby field, so templateType 3 and
        // sortType 1 give {"TemplateType":3,"Orderby":1}.
        loaderListManager.loaderServerObjList(context, url,
                "{\"TemplateType\":"+templateType+",\"Orderby\":"+sortType+"}", callback, TemplateS2C.class, null);
    }

    //表情贴
    @SuppressWarnings("rawtypes")
    public void reqEmotionTemplateSubTypeList(Activity context, IServerRemoteObjListCallback callback){

        String url = GG.configMgr.getServerUrl("get_list_templateSubType");
        LoaderListManager<TemplateTypeS2C> loaderListManager = new LoaderListManager<>();
        // Asks the subtype endpoint for entries under a fixed ParentTypeId and parses the replies
        // as TemplateTypeS2C.
        loaderListManager.loaderServerObjList(context, url, "{\"ParentTypeId\":100}", callback, TemplateTypeS2C.class, null);
    }

    @SuppressWarnings("rawtypes")
    public void reqEmotionTemplateList(Activity context, int templateType, int templateSubtype,int sortType, IServerRemoteObjListCallback callback){

        String url = GG.configMgr.getServerUrl("get_list_template");
        LoaderListManager<TemplateS2C> loaderListManager = new LoaderListManager<>();
        // Adds TemplateTypeSub to the query, so only templates of that subtype are listed, ordered
        // by sortType.
        loaderListManager.loaderServerObjList(context, url,
                "{\"TemplateType\":"+templateType+",\"TemplateTypeSub\":"+templateSubtype+",\"Orderby\":"+sortType+"}", callback, TemplateS2C.class, null);
    }
}
