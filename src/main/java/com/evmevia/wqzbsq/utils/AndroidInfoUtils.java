/*
 * Gathers device and app facts as name/value pairs. getCommonInfos calls the single-value readers
 * in turn and packs their results into ten named pairs. The readers query the package manager for
 * the label, version and manifest meta-data, and the telephony service for device ID and line
 * number. They take screen size from display metrics and a local address from Wi-Fi or the network
 * interfaces. The package and network readers catch errors and return null or an empty string, so
 * values may be null or empty; the telephony and display readers catch nothing.
 */
package com.evmevia.wqzbsq.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AndroidInfoUtils {
	public static List<NameValuePair> getCommonInfos(Activity activity) {
		// The pair order is fixed: PCODE, CID, PID, IMEI, IP, VER, TIME, PHONE, APP_NAME, DM. TIME
		// is the epoch milliseconds at the moment the list is built.
		List<NameValuePair> commonInfosList = new ArrayList<NameValuePair>();

		// 按顺序初始化每个需要的参数
		String appName = getAppName(activity);
		String imei = getIMEI(activity);
		String ip = getAndroidIP(activity);
		String phone = getPhoneNumber(activity);
		String version = getVersion(activity);

		String pid = getApplicationMetaData(activity, "pid");
		String cid = getApplicationMetaData(activity, "cid");
		// pcode is null only when the meta-data lookup throws; a missing key under existing
		// meta-data gives 0, which is sent as "0".
		Integer pcode = getApplicationMetaDataInt(activity, "pcode");
		String dm = getDisplayMetrics(activity);

		commonInfosList.add(new BasicNameValuePair("PCODE", pcode == null ? null
				: pcode.toString()));
		commonInfosList.add(new BasicNameValuePair("CID", cid));
		commonInfosList.add(new BasicNameValuePair("PID", pid));
		commonInfosList.add(new BasicNameValuePair("IMEI", imei));
		commonInfosList.add(new BasicNameValuePair("IP", ip));
		commonInfosList.add(new BasicNameValuePair("VER", version));
		commonInfosList
				.add(new BasicNameValuePair("TIME", System.currentTimeMillis()
						+ ""));
		commonInfosList.add(new BasicNameValuePair("PHONE", phone));
		commonInfosList.add(new BasicNameValuePair("APP_NAME", appName));
		commonInfosList.add(new BasicNameValuePair("DM",dm));
		return commonInfosList;
	}
	public static String getDisplayMetrics(Activity activity){
		/** 得到窗口的属性 **/
		DisplayMetrics metric = new DisplayMetrics();
		// Sizes come from the application resources' metrics; the result looks like 1080x1920 and
		// is also logged at info level.
		metric = activity.getApplicationContext().getResources()
				.getDisplayMetrics();
		int widths = metric.widthPixels; // 宽度（PX）
		int heights = metric.heightPixels; // 高度（PX）
		String metricsText = widths +"x"+heights;
		Log.i("info:", metricsText);
		return metricsText;
	}

	/**
	 * 获取当前应用的名称
	 * 
	 * @param activity
	 * @return
	 */
	public static String getAppName(Activity activity) {
		String applicationName = "";
		try {
			// The label comes from the application info via loadLabel; on lookup failure the empty
			// string is returned.
			PackageInfo pkg = activity.getPackageManager().getPackageInfo(
					activity.getApplication().getPackageName(), 0);
			applicationName = pkg.applicationInfo.loadLabel(activity
					.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// This should never happen, since we are looking up the name of an
			// existing package.
			e.printStackTrace();
		}
		return applicationName;
	}

	/**
	 * 获取Activity中一个Meta Data的值
	 * 
	 * @param activity
	 *            Activity对象
	 * @param key
	 *            Meda Data 的key
	 * @return
	 */
	public static String getActivityMetaData(Activity activity, String key) {
		String desData = null;
		try {
			// Reads meta-data declared on the calling activity. A missing key gives null, and so
			// does an activity without meta-data, whose null metaData throws and is caught.
			ActivityInfo info = activity.getPackageManager().getActivityInfo(
					activity.getComponentName(), PackageManager.GET_META_DATA);
			desData = info.metaData.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return desData;
	}

	/**
	 * 获取Activity中一个Meta Data的值
	 * 
	 * @param activity
	 *            Activity对象
	 * @param key
	 *            Meda Data 的key
	 * @return
	 */
	public static Integer getActivityMetaDataInt(Activity activity, String key) {
		Integer desData = null;
		try {
			// Bundle.getInt returns 0 for a missing key, so null results only from a failed lookup
			// or absent meta-data.
			ActivityInfo info = activity.getPackageManager().getActivityInfo(
					activity.getComponentName(), PackageManager.GET_META_DATA);
			desData = info.metaData.getInt(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return desData;
	}

	/**
	 * 获取Application中一个Meta Data的值
	 * 
	 * @param activity
	 *            Activity对象
	 * @param key
	 *            Meda Data 的key
	 * @return
	 */
	public static String getApplicationMetaData(Activity activity, String key) {
		String desData = null;
		try {
			// Like the activity variant, but reads the application element's meta-data, looked up
			// by package name.
			ApplicationInfo info = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			desData = info.metaData.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return desData;
	}

	/**
	 * 获取Application中一个Meta Data的值
	 * 
	 * @param activity
	 *            Activity对象
	 * @param key
	 *            Meda Data 的key
	 * @return
	 */
	public static Integer getApplicationMetaDataInt(Activity activity,
			String key) {
		Integer desData = null;
		try {
			// Supplies pcode for getCommonInfos; a missing key yields 0, and a failure yields
			// null.
			ApplicationInfo info = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			desData = info.metaData.getInt(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return desData;
	}

	/**
	 * 获取Application中一个Meta Data的值
	 * 
	 * @param activity
	 *            Activity对象
	 * @param key
	 *            Meda Data 的key
	 * @return
	 */
	public static Long getApplicationMetaDataLong(Activity activity, String key) {
		Long desData = null;
		try {
			// getLong yields 0 for a missing key; null comes only from a failed lookup or absent
			// meta-data.
			ApplicationInfo info = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			desData = info.metaData.getLong(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return desData;
	}

	/**
	 * 1. IMEI
	 * 
	 * @param activity
	 * @return
	 */
	public static String getIMEI(Activity activity) {
		// Returns getDeviceId directly with no catch, so any exception from the telephony service
		// reaches the caller, including getCommonInfos.
		TelephonyManager telephonyManager = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * 2. Phone
	 * 
	 * @param activity
	 * @return
	 */
	public static String getPhoneNumber(Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		// A leading "+86" is removed, so "+86123" becomes "123"; other prefixes and null pass
		// through unchanged.
		if (phoneNumber != null && phoneNumber.startsWith("+86"))
			return phoneNumber.substring(3);
		return phoneNumber;
	}

	/**
	 * 3. 获取版本号
	 * 
	 * @return 当前应用的版本号
	 */
	public static String getVersion(Context context) {
		// Starts as "" so a failed lookup returns empty, unlike VersionManager.getAppVersionName,
		// which returns null.
		String version = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * 4.手机IP地址
	 * 
	 * @param activity
	 * @return
	 */
	public static String getAndroidIP(Activity activity) {
		String ipString = "";

		// Wi-Fi is tried first; an empty result, as when Wi-Fi is off, falls back to scanning the
		// network interfaces.
		ipString = getIPByWIFI(activity);
		if (ipString == null || ipString.length() == 0) {
			ipString = getIPByGPRS();
		}

		return ipString;

	}

	/**
	 * 通过WiFi获取IP地址
	 * 
	 * @param activity
	 *            上下文
	 * @return wifi有效时返回IP，否则返回""
	 */
	private static String getIPByWIFI(Activity activity) {
		String ip = "";
		try {
			WifiManager wifiManager = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			// Disabled Wi-Fi returns "" at once, which lets getAndroidIP fall back.
			if (!wifiManager.isWifiEnabled()) {
				return ip;
			}
			WifiInfo wifiinfo = wifiManager.getConnectionInfo();
			ip = "" + wifiinfo.getIpAddress();
			DhcpInfo df = wifiManager.getDhcpInfo();
			// The DHCP address decides the result; 0 is treated as no address and becomes "".
			ip = df.ipAddress == 0 ? "" : intToIp(df.ipAddress);
		} catch (Exception e) {
			// Any failure, for example a null service, is logged and yields "".
			Log.e("GetIpByWifi:", e.getLocalizedMessage());
			ip = "";
		}

		return ip;
	}

	private static String intToIp(int i) {
		// Takes the lowest byte as the first part, so 0x0100A8C0 gives 192.168.0.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	private static String getIPByGPRS() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			// Returns the first non-loopback address in enumeration order, which may be IPv6 or
			// belong to any interface; returns "" if there is none or on SocketException.
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}

		return "";
	}

}
