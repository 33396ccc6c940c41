/*
 * Checks a server for a newer app version and drives the update. checkNewVersion(Context, boolean)
 * limits how often it asks through a stored timestamp, then asks the server through the
 * lower-level overload. It compares the reply's version with the installed versionName and shows
 * either an optional or a forced update dialog. Accepting calls downloadNewVersion, which installs
 * an APK already saved for that version, or else starts a download. The isForceUpdate field and
 * its stored copy carry the forced choice from the check to the download, and isUpdating keeps the
 * forced dialog from reappearing once the user has accepted.
 */
package com.evmevia.wqzbsq.module.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.MainApplication;
import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjCallback;
import com.evmevia.wqzbsq.manager.UIHelper;
import com.evmevia.wqzbsq.module.advertisement.ADConfig;
import com.evmevia.wqzbsq.module.advertisement.AdvertisementActivity;
import com.evmevia.wqzbsq.msg.CheckVersionC2S;
import com.evmevia.wqzbsq.msg.CheckVersionS2C;
import com.evmevia.wqzbsq.utils.TDevice;
import com.evmevia.wqzbsq.utils.Utils;
import com.evmevia.zgbq.R;

import java.io.File;
import java.util.Date;

public class VersionManager {

	/**
	 * Created lazily by getInstance; callers that go through getInstance share one object and so
	 * share its flags.
	 */
	private static VersionManager _instance = null;
	
	/**
	 * True while the last known reply demanded an update. updateRateCheck loads it from
	 * preferences, each reply sets it, and downloadNewVersion reads it to choose between the
	 * dialog and the service.
	 */
	private boolean isForceUpdate = false;

	/**
	 * Set true when the user accepts a forced update, so repeated checks skip the forced dialog;
	 * inside this class only setIsUpdating can turn it back off.
	 */
	private boolean isUpdating = false;

	/**
	 * Preference keys for the last check time in milliseconds and for the persisted force flag.
	 */
	final private String UPDATE_TIME = "updateTime";
	final private String IS_FORCE_UPDATE = "isForceUpdate";
	
	/**
	 * Minimum gap in milliseconds between two checks when no update is forced, here 30 seconds.
	 */
	private int updateRateTime = 30000;
	
	private VersionManager() {
	}
	
	/**
	 * The first call creates the instance; every later call returns that same instance.
	 */
	public static VersionManager getInstance() {
		if( _instance == null ) {
			_instance = new VersionManager();
		}
		return _instance;
	}
	
	/**
	 * Lets other code set or clear the in-progress mark that suppresses the forced-update dialog.
	 */
	public void setIsUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}

	public void checkNewVersion(String curVersion, Context context, IServerRemoteObjCallback callback) {
		// Reads the check URL from the server config under "version_url" and passes it, the string
		// "{}", the callback and CheckVersionS2C.class to the loader.
		String url =  GG.configMgr.getServerUrl("version_url");
		
		Gson gson = new Gson();
		CheckVersionC2S msg = new CheckVersionC2S();
		msg.version = curVersion;
		msg.appname = this.getApplicationName(context);

		GG.loaderMgr.loaderServerObj(url, "{}", callback, CheckVersionS2C.class, null);
	}
	
	public String getAppVersionName(Context context) {
        // Returns the installed versionName, or null if the package lookup fails; the update check
        // stops on null.
        String versionName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionName;
    }
	
	public String getAppVersionCode(Context context) {
        // Same lookup as above, returning versionCode as a decimal string, or null on failure.
        String code = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            code = pinfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {

        }
        return code;
    }
	
	public String getApplicationName(Context context) {
        // Returns the package name, not the display label that AndroidInfoUtils.getAppName loads;
        // null on lookup failure.
        String appName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            appName = pinfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return appName;
    }
	
	private void saveUpdateCheckTime(long currentTime) {
		// Stores the time of a check and commits it at once; updateRateCheck measures the gap from
		// this value.
		GG.sharedPreferenceMgr.putLong(UPDATE_TIME, currentTime);
		GG.sharedPreferenceMgr.commit();
	}
	
	private boolean updateRateCheck(long currentTime) { 
		// Returns true when a check may run. A stored force flag always lets it run. Otherwise a
		// stored time less than updateRateTime ago blocks it: last 1000, now 20000 gives 19000 <
		// 30000, so false. With no stored time yet, the current time is saved and the check runs.
		boolean result = false;
		isForceUpdate = GG.sharedPreferenceMgr.getBoolean(IS_FORCE_UPDATE, false);
		if(!isForceUpdate) {
			if(GG.sharedPreferenceMgr.contains(UPDATE_TIME)) {
				long lastUpdateTime = GG.sharedPreferenceMgr.getLong(UPDATE_TIME, 0);
				if(currentTime - lastUpdateTime < this.updateRateTime)
					return result;
			} else {
				this.saveUpdateCheckTime(currentTime);
			}
		}
		return true;
	}
	
	/**
	 * 逐段按数值比较版本号（1.10 比 1.9 新），段中的非数字字符不计，缺少的段按 0
	 */
	private static int compareVersion(String v1, String v2) {
		// Prefixing "0" makes a segment with no digits parse as 0, and both arguments must be
		// non-null. Example: "2.0b" vs "2" compares 2 with 2, then "00" (0) with the missing
		// segment's 0, and returns 0.
		String[] a = v1.split("\\."), b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? Long.parseLong("0" + a[i].replaceAll("\\D", "")) : 0;
			long y = i < b.length ? Long.parseLong("0" + b[i].replaceAll("\\D", "")) : 0;
			if (x != y) return x < y ? -1 : 1;
		}
		return 0;
	}
	
	public void checkNewVersion(final Context context, final boolean isNotice) {	
		// Taken before the request but saved only in onSucess, so a failed request does not
		// restart the 30-second window.
		final long currentTime = new Date().getTime(); 
		if(!this.updateRateCheck(currentTime)) return;
		final String curVersion = this.getAppVersionName( context );
		// Without an installed version name there is nothing to compare, so no request is sent.
		if(curVersion == null) return;
		this.checkNewVersion(curVersion, context, new IServerRemoteObjCallback() {
    		@Override
    		public void onSucess(Object data, Object params) {
    			saveUpdateCheckTime(currentTime);
    			
    			final CheckVersionS2C msg = (CheckVersionS2C)data;
    			if(msg != null) {
    				// An installed version equal to or newer than the server's counts as current;
    				// the toast appears only when isNotice is true.
    				if(compareVersion(curVersion, msg.Version) >= 0) {
    					if(isNotice) {
	    					Toast.makeText(context, R.string.already_is_newest, Toast.LENGTH_SHORT).show();
    					}
    				} else {
    					// Flag false means an optional update; the stored force flag is cleared so
    					// the interval check applies again to later checks.
    					if(!msg.Flag) {
    						isForceUpdate = false;
    						GG.sharedPreferenceMgr.putBoolean(IS_FORCE_UPDATE, false);
    						GG.sharedPreferenceMgr.commit();
    						
    						String ms = context.getString(R.string.version_down_notice, msg.Version );
    						// An ad config under key code "300" replaces the default text with its
    						// URI string. A "%s" there takes the version, and each backslash
    						// followed by n becomes a line break. For example, "New %s",
    						// backslash, n, "Update?" with version 2.1 yields "New 2.1" and
    						// "Update?" on two lines.
    						ADConfig versionConfig = AdvertisementActivity.getADConfigByKeyCode("300");
    						if( versionConfig != null ) {
    							ms = versionConfig.getUri();
    							if( ms.contains("%s") ) 
    								ms = String.format(ms, msg.Version);
    							ms = ms.replace("\\n", System.getProperty("line.separator"));
    						}
    						
    						// Confirming calls downloadNewVersion with the reply's AppUrl and
    						// Version.
    						GG.dialogMgr.showDialogCustomByMsg(context, ms, R.string.ok, R.string.cancel,
    								new View.OnClickListener() {
				   						@Override
				   						public void onClick(View v) {
				   							GG.versionMgr.downloadNewVersion(context,msg.AppUrl,msg.Version);
				   						}
    								});
    					} else {
    						// Flag true forces the update; persisting it makes updateRateCheck let
    						// every later check through regardless of the interval.
    						isForceUpdate = true; 
    						GG.sharedPreferenceMgr.putBoolean(IS_FORCE_UPDATE, true);
    						GG.sharedPreferenceMgr.commit();
    						
    						// Skipped once the user has accepted a forced download, so the dialog
    						// is not shown again on every check.
    						if(!isUpdating) {
    							String ms = context.getString(R.string.version_down_notice_1, msg.Version );
	    						GG.dialogMgr.showDialogCustomByMsg(context, ms, 
	    								new View.OnClickListener() {
	    						                         
					   						@Override
					   						public void onClick(View v) {
					   							// Marked before downloading so later forced checks
					   							// stay quiet.
					   							isUpdating = true;
					   							GG.versionMgr.downloadNewVersion(context, msg.AppUrl, msg.Version);
					   						}
					   					}, 
					   					new View.OnClickListener() {
	
					   						@Override
					   						public void onClick(View v) {
					   							// Declining a forced update exits the app through
					   							// Utils.exit.
					   							Utils.exit();
					   						}
					   					}
	    						);
    						}
    					}
    				}
    			}
    		}
    		
    		@Override
    		public void onFailure(Object params) {
    			// Any failed request shows this toast, whether or not isNotice is set.
    			MainApplication.showToast( context.getString(R.string.version_check_failed) );
    		}
    	});
	}
	
	public void downloadNewVersion(Context context,
			String dwonUrl) {
			
			String apkUrl = dwonUrl;
			Intent intent = new Intent();  
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(apkUrl);
			intent.setData(content_url);
			context.startActivity(intent);
		 	GG.appManager.AppExit(context);
	}
	
	private boolean hasNewApk(Context context, String apkName, String version) {
		// True only when a file named apkName exists in the save folder, parses as an APK, and its
		// versionName equals version exactly as a string. "1.10" and "1.10.0" do not match here,
		// although compareVersion treats them as equal.
		boolean result = false;
		String path = AppConfig.DEFAULT_SAVE_FILE_PATH + apkName;
		File file = new File(path);
        if(file.exists()) {
        	PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                    PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                String versionName = packageInfo.versionName;
                if(versionName.equals(version)) {
                	result = true;
                }
            } 
        }
		return result;
	}
	
	public void downloadNewVersion(Context context,
			String downUrl, String versionName) {

		String fileName = UIHelper.getSaveFileName(downUrl);
		if(hasNewApk(context, fileName, versionName)) {
			installApk(AppConfig.DEFAULT_SAVE_FILE_PATH + fileName, context);
		} else {
			if(isForceUpdate) {
				UIHelper.showDownloadDialog(context, downUrl,AppConfig.DEFAULT_SAVE_FILE_PATH,versionName);
			} else {
				UIHelper.openDownLoadService(context, downUrl, versionName);
			}
		}
	}
	
	private void installApk(String saveFileName, Context context) {
		// A missing file is ignored without any message; otherwise TDevice.installAPK receives the
		// file.
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		} 
		TDevice.installAPK(context, apkfile);
	}
	
}
