/*
 * Singleton facade that routes image loading, file upload access and server requests to loaders
 * built once in the private constructor. Image requests with an empty URL are dropped; otherwise
 * they go to a Fresco-backed loader or a second loader, and the ImageView overloads wrap the view
 * in a callback that sets the result. The server-object overloads turn an Entity into JSON with
 * Gson, or pass a JSON string through, before handing it to the server loader. loadFromServerByUrl
 * does a blocking form POST carrying the session id, and uses the shared Handler to show Toasts
 * before throwing on any failure.
 */
package com.evmevia.wqzbsq.loaders;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.MainApplication;
import com.evmevia.wqzbsq.bean.Entity;
import com.evmevia.wqzbsq.interfaces.IFileUpLoader;
import com.evmevia.wqzbsq.interfaces.IImageLoader;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjCallback;
import com.evmevia.wqzbsq.interfaces.IServerStringCallback;
import com.evmevia.wqzbsq.interfaces.ImageCallback;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.interfaces.ImageCallback3;
import com.evmevia.wqzbsq.manager.UIHelper;
import com.evmevia.wqzbsq.utils.TDevice;
import com.evmevia.wqzbsq.utils.TLog;
import com.evmevia.wqzbsq.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

/**
 * 加载管理类：
 * 
 */
public class LoaderManager {

    /**
     * Created on the first getInstance call and reused after that, so every caller shares the same
     * loaders and Handler.
     */
    private static LoaderManager instance;
    /**
     * imageLoader (Fresco) serves the ImageCallback and ImageCallback2 paths, loadNew and the
     * cache methods; imageLoader2 is reached only through the ImageCallback3 scale overload.
     */
    private IImageLoader imageLoader, imageLoader2;
    private IServerLoader serverLoader;
    private IFileUpLoader fileUploader;

    /**
     * Lets loadFromServerByUrl, which may run on a worker thread, post its Toasts and broadcast to
     * the thread this manager was created on.
     */
    private final Handler handler;

    private LoaderManager() {
        imageLoader = (new FrescoImageLoader(MainApplication
                .getContext()));
        imageLoader2 = (new ImageLoader2(MainApplication
                .getContext()));
        serverLoader = new ServerLoader();
        fileUploader = new FileUploader();
        // A Handler built without arguments binds to the current thread's Looper and throws if
        // that thread has none, so the first getInstance call must come from a Looper thread such
        // as the main thread.
        handler = new Handler();
    }

    @SuppressWarnings("static-access")
    public static LoaderManager getInstance() {
        if (instance == null) {
            instance = new LoaderManager();
        }
        return instance;
    }

    /**
     ********************
     * 图片加载相关
     ********************
     */
    /**
     * 加载网络图片方法(最大图片指定)
     * 
     * @param imageUrl
     * @param callback
     * @param maxSize
     * @param data
     */
    public void loadImageByHttp(final String imageUrl,
            final ImageCallback2 callback, int maxSize, Object data) {
        // A null or empty URL returns at once and the callback is never called, so callers must
        // not wait on it.
        if (!StringUtils.isEmpty(imageUrl)) {
            imageLoader.load(imageUrl, callback, maxSize, data);
        }
    }

    /**
     * 加载网络图片并显示到ImageView
     * 
     * @param imageUrl
     * @param imageView
     * @param maxSize
     * @param data
     */
    public void loadImageByHttp(final String imageUrl,
            final ImageView imageView, int maxSize, Object data) {
        // The wrapper sets the bitmap even when it is null, which clears the view, and only then
        // logs the missing URL.
        loadImageByHttp(imageUrl, new ImageCallback2() {
            @Override
            public void imageLoaded(Bitmap imageBitmap, Object data) {
                if (imageView != null) {
                    imageView.setImageBitmap(imageBitmap);
                    if (imageBitmap == null) {
                        TLog.postCatchedException(null, "Can't Find:"
                                + imageUrl);
                    }
                } else {
                    // With no view, the loaded bitmap is thrown away and only a log entry is made.
                    TLog.postCatchedException(null,
                            "loadImageByScale--ImageView can't be null.");
                }
            }
        }, maxSize, data);
    }

    /**
     * 加载网络图片方法----以按比例形式加载<Fresco框架下>
     * 
     * @param imageUrl
     * @param callback
     * @param scale
     * @param data
     */
    public void loadImageByHttpByScale(final String imageUrl,
            final ImageCallback2 callback, int scale, Object data) {
        if (!StringUtils.isEmpty(imageUrl)) {
            // scale is passed through unchanged; how it shrinks the image is decided by the Fresco
            // loader.
            imageLoader.loadByScale(imageUrl, callback, scale, data);
        }
    }

    /**
     * 加载网络图片方法----以按比例形式加载<非Fresco>
     * 
     * @param imageUrl
     * @param callback
     * @param scale
     * @param data
     */
    public void loadImageByHttpByScale(final String imageUrl,
            final ImageCallback3 callback, int scale, Object data) {
        if (!StringUtils.isEmpty(imageUrl)) {
            // The overload is chosen by the callback's static type, so an ImageCallback3 goes to
            // imageLoader2 instead of Fresco. A bare null callback would not compile, because it
            // matches more than one overload.
            imageLoader2.loadByScale(imageUrl, callback, scale, data);
        }
    }

    /**
     * 按比例加载网络图片并显示到ImageView
     * 
     * @param imageUrl
     * @param imageView
     * @param scale
     * @param data
     */
    public void loadImageByHttpByScale(final String imageUrl,
            final ImageView imageView, int scale, Object data) {
        // The anonymous ImageCallback2 selects the Fresco scale overload above; the view handling
        // matches the maxSize variant.
        loadImageByHttpByScale(imageUrl, new ImageCallback2() {
            @Override
            public void imageLoaded(Bitmap imageBitmap, Object data) {
                if (imageView != null) {
                    imageView.setImageBitmap(imageBitmap);
                    if (imageBitmap == null) {
                        TLog.postCatchedException(null, "Can't Find:"
                                + imageUrl);
                    }
                } else {
                    TLog.postCatchedException(null,
                            "loadImageByScale--ImageView can't be null.");
                }
            }
        }, scale, data);
    }

    /**
     * @param imageUrl
     * @param callback
     * @param data
     */
    @Deprecated
    public void loadImageByHttp(final String imageUrl,
            final ImageCallback callback, Object data) {
        if (!StringUtils.isEmpty(imageUrl)) {
            imageLoader.load(imageUrl, callback, data);
        }
    }

    /**
     * @param imageUrl
     * @param image
     * @param data
     */
    @Deprecated
    public void loadImageByHttp(final String imageUrl, final ImageView image,
            Object data) {
        loadImageByHttp(imageUrl, new ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, Object data) {
                if (image != null) {
                    Utils.drawableToBitmap(imageDrawable);
                    // Unlike the bitmap overloads, a null view is ignored here without logging.
                    image.setImageDrawable(imageDrawable);
                }
            }
        }, data);
    }

    /**
     * @param imageUrl
     * @param callback
     * @param data
     */
    public void loadNewImageByHttp(final String imageUrl,
            final ImageCallback callback, Object data) {
        if (!StringUtils.isEmpty(imageUrl)) {
            // Uses the loader's loadNew path; as above, an empty URL means no callback.
            imageLoader.loadNew(imageUrl, callback, data);
        }
    }

    /**
     * @Description: 使用新的方法载入图片
     * @param imageUrl
     * @param image
     * @param data
     */
    @Deprecated
    public void loadNewImageByHttp(final String imageUrl,
            final ImageView image, Object data) {
        loadNewImageByHttp(imageUrl, new ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, Object data) {
                if (image != null) {
                    image.setImageDrawable(imageDrawable);
                }
            }
        }, data);
    }

    /**
     ********************
     * 文件加载相关
     ********************
     */
    public IFileUpLoader getFileUpLoader() {
        // Returns the single FileUploader built in the constructor, shared by all callers.
        return fileUploader;
    }

    /**
     ********************
     * 服务器数据加载相关
     ********************
     */
    /**
     * 加载Server服务器返回值----String格式
     * 
     * @param mURLPath
     * @param RequestJson
     * @param serverCallBack
     * @param params
     */
    @Deprecated
    public void loaderServerString(String mURLPath, String RequestJson,
            final IServerStringCallback serverCallBack, Object params) {
        // The request string is sent as-is, with no Gson step.
        serverLoader.load(mURLPath, RequestJson, serverCallBack, params);
    }

    /**
     * 加载Server服务器返回值----Java实体类
     * 
     * @param mURLPath
     * @param reqEntity
     * @param serverCallBack
     * @param cls
     * @param params
     */
    @Deprecated
    public void loaderServerObj(String mURLPath, Entity reqEntity,
            final IServerRemoteObjCallback serverCallBack, Class<?> cls,
            Object params) {
        Gson gson = new Gson();
        // Gson's default field naming decides the JSON keys, so renaming a field in the Entity
        // changes what the server receives.
        String reqData = gson.toJson(reqEntity);
        serverLoader.load(mURLPath, reqData, serverCallBack, cls, params);
    }

    /**
     * 加载Server服务器返回值----Java实体类
     * 
     * @param mURLPath
     * @param reqJsonParams
     * @param serverCallBack
     * @param cls
     * @param params
     */
    @Deprecated
    public void loaderServerObj(String mURLPath, String reqJsonParams,
            final IServerRemoteObjCallback serverCallBack, Class<?> cls,
            Object params) {
        Gson gson = new Gson();
        // reqJsonParams is already JSON and is forwarded unchanged.
        serverLoader.load(mURLPath, reqJsonParams, serverCallBack, cls,
                params);
    }

    /**
     * 加载Server服务器返回值----Java实体类
     * 
     * @param mActivity
     * @param mURLPath
     * @param reqEntity
     * @param serverCallBack
     * @param cls
     * @param params
     */
    public void loaderServerObj(Activity mActivity, String mURLPath,
            Entity reqEntity, final IServerRemoteObjCallback serverCallBack,
            Class<?> cls, Object params) {
        Gson gson = new Gson();
        String reqData = gson.toJson(reqEntity);
        // Like the non-Activity overload, but the Activity is passed on to the server loader along
        // with the serialized entity.
        serverLoader.load(mActivity, mURLPath, reqData, serverCallBack, cls,
                params);
    }

    /**
     * 加载Server服务器返回值----Java实体类
     * 
     * @param mActivity
     * @param mURLPath
     * @param reqJsonParams
     * @param serverCallBack
     * @param cls
     * @param params
     */
    public void loaderServerObj(Activity mActivity, String mURLPath,
            String reqJsonParams, final IServerRemoteObjCallback serverCallBack,
            Class<?> cls, Object params) {
        Gson gson = new Gson();
        serverLoader.load(mActivity, mURLPath, reqJsonParams, serverCallBack,
                cls, params);
    }
    /**
     ********************
     * 以下是图片缓存大小的管理
     ********************
     */
    public void clearCacheImages() {
        // Only the Fresco-backed loader is cleared; imageLoader2 is not touched.
        imageLoader.clearCacheImages();
    }

    public float getCacheSize() {
        // The size comes only from the Fresco-backed loader.
        return imageLoader.getCacheSize();
    }

    /**
     * 以POST方式请求服务器并返回响应内容；失败时提示用户并抛出异常
     */
    public String loadFromServerByUrl(String url, StringBuffer data)
            throws Exception {
        // Any failure ends in an exception, and a Toast has usually been posted first; callers get
        // a non-null string only on HTTP 200.
        try {// 先判断网络状态

            // Checked before any connection is opened. The Toast and the "No_NETWORK" broadcast go
            // through the handler because this method may run off the UI thread.
            if (!TDevice.hasInternet()) {// 若我的没有网络
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GG.main_app,
                                "您的手机没有网络可用！", Toast.LENGTH_LONG).show();
                        UIHelper.sendBroadcast(MainApplication.getContext(),
                                "No_NETWORK");
                    }
                });
                throw new Exception("没有网络");
            }

            String result = "";// 结果
            BufferedReader buff = null;
            DataOutputStream wr = null;
            HttpURLConnection hReq = null;
            String SESSION = "Session";
            String SSID = GG.sessionMgr.getSSID();
            // The log line hides the session value as "***" but shows the raw data.
            TLog.error("msg_c2s", new StringBuilder().append(url).append("?")
                    .append(SESSION).append("=").append("***").append("&d=")
                    .append(data).toString());

            try {
                URL requestUrl = new URL(url);
                hReq = (HttpURLConnection) requestUrl.openConnection();
                hReq.setDoInput(true);
                hReq.setDoOutput(true);
                hReq.setRequestMethod("POST");
                hReq.setUseCaches(false);
                hReq.setRequestProperty("ContentType",
                        "application/x-www-form-urlencoded");
                hReq.setRequestProperty("Charset", "utf-8");
                // The session id goes as the cookie "Session=<SSID>" and is repeated in the form
                // body below.
                hReq.addRequestProperty("cookie",
                        new StringBuilder().append(SESSION).append("=")
                                .append(SSID).toString());
                // A 5 s connect timeout and a 20 s read timeout. A SocketTimeoutException is not a
                // ConnectException, so it reaches the generic catch and its "网络通信失败" Toast.
                hReq.setConnectTimeout(5 * 1000);// 设置连接超时时间
                hReq.setReadTimeout(20 * 1000);// 设置读取超时时间
                // Request method, headers and doOutput must be set before connect, because
                // HttpURLConnection rejects changes once connected.
                hReq.connect();

                // With null data no body is written, yet the request is still sent as a POST.
                if (data != null) {
                    wr = new DataOutputStream(hReq.getOutputStream());
                    /************************ 封装 Data ************************/
                    StringBuilder sb = new StringBuilder();
                    sb.append(SESSION).append("=").append(SSID);
                    sb.append("&plat=").append("android").append("&ver=")
                            .append(GG.versionMgr
                                    .getAppVersionCode(MainApplication
                                            .getContext()));
                    // Only d is URL-encoded. Example: data {"a":1}, SSID abc and version code 12
                    // give "Session=abc&plat=android&ver=12&d=%7B%22a%22%3A1%7D".
                    sb.append("&d=").append(
                            URLEncoder.encode(data.toString(), "utf-8"));
                    String param = sb.toString();
                    // writeBytes keeps only the low 8 bits of each char, which is fine for the
                    // encoded d part but assumes SSID and version are ASCII.
                    wr.writeBytes(param);
                    wr.flush();
                    wr.close();
                }
                // Any status other than 200, including 204, takes the failure branch.
                if (hReq.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    buff = new BufferedReader(new InputStreamReader(
                            hReq.getInputStream(), "utf-8"));
                    String line;
                    // readLine removes line endings, so "a\nb" in the response becomes "ab".
                    while ((line = buff.readLine()) != null) {
                        result += line;
                    }
                    TLog.error("msg_s2c", result);
                    return result;
                } else {
                    TLog.error("请求URL无响应", "请求URL无响应");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GG.main_app,
                                    "服务器请求超时，请稍后再试", Toast.LENGTH_LONG).show();
                        }
                    });
                    // This throw is inside the inner try, so the catch(Exception) below also
                    // catches it, posts a second Toast and rethrows it wrapped in another
                    // Exception.
                    throw new Exception("服务器连接超时");
                }

            } catch (ConnectException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GG.main_app,
                                "服务器连接异常，请您稍后再试", Toast.LENGTH_LONG).show();
                    }
                });
                // This catch comes before the generic one because it is narrower. Callers get the
                // ConnectException through getCause().
                throw new Exception(e);
            } catch (Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GG.main_app,
                                "网络通信失败，请您稍后再试", Toast.LENGTH_LONG).show();
                    }
                });
                throw new Exception(e);
            } finally {
                // The finally block runs on both return and throw, closing the reader, the writer
                // and then the connection.
                if (buff != null) {
                    try {
                        buff.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (hReq != null) {
                    try {
                        hReq.disconnect();
                    } catch (Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GG.main_app,
                                        "关闭连接异常", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        } catch (Throwable e) {
            // Java's precise rethrow allows this under "throws Exception", because the try block
            // can only throw Exception or unchecked throwables.
            throw e;
        }
    }

    /**
     * Returns false for null, "" or "[]". Whitespace-only text or "{}" counts as non-empty.
     */
    public boolean isServerResultNotEmpty(String serverReturnString) {
        boolean isNotEmpty = true;
        if (serverReturnString == null) {
            isNotEmpty = false;
            // The Toast is shown directly, not through the handler, so this method must be called
            // on a thread with a Looper whenever the argument may be null.
            Toast.makeText(GG.main_app, "服务器返回NULL",
                    Toast.LENGTH_LONG).show();
        } else if (StringUtils.isEmpty(serverReturnString)
                || serverReturnString.equals("[]")) {
            isNotEmpty = false;
        }
        return isNotEmpty;
    }
}
