/*
 * Collects device, network and app metadata into static fields and turns it into the query string
 * that offer wall requests carry. init stores the credentials and builds an instance. Its
 * constructor fills the statics through loadMetadata and then starts a ConnectTask on a new
 * thread. buildUrlParams can be called from anywhere afterwards and reads those statics plus a
 * fresh connection type and timestamp. parseUpdateInfo reads a server reply and publishes update
 * details through public static fields. All state is static, so a second init overwrites the
 * first.
 */
package com.misaza.qumi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Collects device and app metadata and builds the request parameters
// used by the offer wall.
public class QuMiOfConnectCore {

  /**
   * Static and replaced by each constructor; getConnectionType reads it, and a null context there
   * is caught and yields an empty type.
   */
  private static Context                context;
  /**
   * Instance field, filled only by loadMetadata from the stored InstallReferral value and only
   * logged here.
   */
  private String                        referralUrl;
  private static String                 appId;
  private static String                 appSecretKey      		= "";
  private static String                 androidId;
  private static String                 platform;
  private static String                 deviceId;
  private static String                 deviceType;
  private static String                 deviceName;
  private static String                 deviceManufacturer;
  private static String                 countryCode;
  private static String                 languageCode;
  private static String                 libraryVersion;
  private static String                 osVersion;
  private static int                    appVersionCode;
  /**
   * Set from getSubscriberId; if that returns null, buildUrlParams sends deviceId in its place.
   */
  private static String                 imsi              		= "";
  private static String					carrierName;
  private static String					carrierCountryCode;
  private static String					mobileCountryCode;
  private static String                 packageName 	 	 		= "";
  /**
   * These start empty rather than null because buildUrlParams calls length() on both; they stay
   * empty when metrics are skipped.
   */
  private static String					screenDensity 	 		= "";
  private static String					screenLayoutSize      	= "";
  private static String					connectionType	 		= "";
  
  
  /** Singleton instances */
  private static QuMiOfConnectCore          instance          		= null;
  private static HttpHelper             httpRequester     		= null;
  
  /**
   * 更新
   */
    public static boolean updateAvailable 					= false;
    /**
     * parseUpdateInfo sets these three fields but never clears them.
     */
    public static String updateAppName 						= "";
    public static String updateDownloadUrl 					= "";
  
  /**
   * Constructor for QuMiConnectCore
   */
  public QuMiOfConnectCore(Context ctx) {
      // Context and HttpHelper are set before loadMetadata, and the ConnectTask thread starts only
      // after metadata is loaded and the parameters are logged.
      QuMiOfConnectCore.context  = ctx;
      QuMiOfConnectCore.httpRequester    = new HttpHelper();
      loadMetadata();
      
      DebugLog.info("QuMiConnectCore", "URL parameters: " + buildUrlParams());
      new Thread(new ConnectTask(this)).start();
  }

  /**
   * 获取URL需要的参数
   */
  public static String buildUrlParams() {
    // Builds the query without a leading "?"; callers pass it to HttpHelper.httpGet after the
    // endpoint or as an intent extra. udid and a non-null imsi are appended without Uri.encode.
    String params = "";
    
    params += "app_code=" + Uri.encode(QuMiOfConnectCore.appId) + "&";
    params += "app_secretkey=" + Uri.encode(QuMiOfConnectCore.appSecretKey) + "&";
    params += "udid=" + QuMiOfConnectCore.androidId + "&";
    // When getSubscriberId gave null, the device id is sent as imsi instead, so the key is never
    // omitted.
    if(QuMiOfConnectCore.imsi == null)
    	params += "imsi=" + Uri.encode(QuMiOfConnectCore.deviceId) + "&";
    else 
    	params += "imsi=" + QuMiOfConnectCore.imsi + "&";
    params += "imei=" + Uri.encode(QuMiOfConnectCore.deviceId) + "&";
    params += "device_name=" + Uri.encode(QuMiOfConnectCore.deviceName) + "&";
    params += "device_manufacturer="
      + Uri.encode(QuMiOfConnectCore.deviceManufacturer) + "&";
    params += "device_type=" + Uri.encode(QuMiOfConnectCore.deviceType) + "&";
    params += "os_version=" + Uri.encode(QuMiOfConnectCore.osVersion) + "&";
    params += "country_code=" + Uri.encode(QuMiOfConnectCore.countryCode) + "&";
    params += "language_code=" + Uri.encode(QuMiOfConnectCore.languageCode) + "&";
    params += "app_version_code=" + QuMiOfConnectCore.appVersionCode + "&";
    params += "library_version="
      + Uri.encode(QuMiOfConnectCore.libraryVersion) + "&";
    params += "platform=" + Uri.encode(QuMiOfConnectCore.platform) + "&";
    // Each optional group is added only when every value in it is non-empty. For example, a
    // carrier country code without a network operator code sends neither.
    if(QuMiOfConnectCore.carrierName != null && QuMiOfConnectCore.carrierName.length() > 0)
    	params += "&carrier_name=" + Uri.encode(QuMiOfConnectCore.carrierName);
    if(QuMiOfConnectCore.carrierCountryCode != null && QuMiOfConnectCore.carrierCountryCode.length() > 0
    		&& QuMiOfConnectCore.mobileCountryCode != null && QuMiOfConnectCore.mobileCountryCode.length() > 0)
    {
    	params += "&carrier_country_code=" + Uri.encode(QuMiOfConnectCore.carrierCountryCode) + "&";
    	params += "mobile_country_code=" + Uri.encode(QuMiOfConnectCore.mobileCountryCode);
    }
    if(QuMiOfConnectCore.screenDensity.length() > 0 && QuMiOfConnectCore.screenLayoutSize.length() > 0)
    {
    	params += "&screen_density=" + Uri.encode(QuMiOfConnectCore.screenDensity) + "&";
    	params += "screen_layout_size=" + Uri.encode(QuMiOfConnectCore.screenLayoutSize);
    }
    // Recomputed on each call so the value follows the current network; an empty result drops
    // connection_type.
    connectionType = getConnectionType();
    if(connectionType.length() > 0)
    	params += "&connection_type=" + Uri.encode(connectionType);
    
    
    // Seconds since the epoch, taken per call, so two calls a second apart give different strings.
    long timestamp = System.currentTimeMillis()/1000;
    params += "&timestamp=" + timestamp + "&";
    params += "verifier=" + "" + "&";
    params += "from=wallboard&";
    return params;
  }

  /**
   * Stores the app credentials and creates the core instance.
   */
  public static void init(Context ctx, String appID, String secretKey) {
    // Credentials are stored before the instance is built because the constructor already logs
    // buildUrlParams and starts the connect thread.
    appId = appID;
    QuMiOfConnectCore.appSecretKey  = secretKey;
    instance = new QuMiOfConnectCore(ctx);
  }
  
  public static String getPackageName()
  {
	  return packageName;
  }
  /**
   * Returns true whenever state is "success", whether or not an update exists. Any other state, or
   * a JSON error such as missing data, update or one of the four update keys, returns false. The
   * nested data and update fields are read as strings and parsed again. Only a new_version of
   * "true" in any case sets the public update fields; other values leave them as they were.
   */
  static boolean parseUpdateInfo(String requestResponse) {

	    try {
			JSONObject parseObject = new JSONObject(requestResponse);
			String state = parseObject.getString("state");
			if (state.equalsIgnoreCase("success")) {
				JSONObject dataObject = new JSONObject(parseObject.getString("data"));
				JSONObject updateObject = new JSONObject(dataObject.getString("update"));
				String newVersion = updateObject.getString("new_version");
				if (newVersion.equalsIgnoreCase("true")) {
					DebugLog.info("qumiconnectcore zhangsan", "可以更新版本");
					String updateInfoVersionCode = updateObject.getString("version_code");
					String updateInfoVersionName = updateObject.getString("version_name");
					String updateInfoDownloadUrl = updateObject.getString("download_url");
					String updateInfoAppName = updateObject.getString("app_name");
					DebugLog.info("qumiconnectcore zhangsan", "可以更新版本updateInfoVersionCode:" + updateInfoVersionCode);
					DebugLog.info("qumiconnectcore zhangsan", "可以更新版本updateInfoVersionName:" + updateInfoVersionName);
					DebugLog.info("qumiconnectcore zhangsan", "可以更新版本updateInfoDownloadUrl:" + updateInfoDownloadUrl);
					DebugLog.info("qumiconnectcore zhangsan", "可以更新版本updateInfoAppName:" + updateInfoAppName);
					updateAvailable = true;
					updateAppName = updateInfoAppName;
					updateDownloadUrl = updateInfoDownloadUrl;
					
				} else if (newVersion.equalsIgnoreCase("false")) {
					DebugLog.info("qumiconnectcore zhangsan", "不需要更新版本");
				}
				return true;
			}
		} catch (JSONException e) {
			Log.i("qumiconncetcore", "解析连接数据错误");
		}
		return false;
	}
  
	private static String getConnectionType()
	{
		String connectionTypeName = "";
		
		try {
			ConnectivityManager connectivity;
            // Only the active network counts: wifi and WiMAX map to "wifi", any other type to
            // "mobile", and no active network to "". A failure is logged and also returns "".
            connectivity = (ConnectivityManager) QuMiOfConnectCore.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivity != null && connectivity.getActiveNetworkInfo() != null)
            {
            	switch(connectivity.getActiveNetworkInfo().getType())
                {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                	connectionTypeName = "wifi";
                      break;
                default:
                	connectionTypeName = "mobile";
                      break;
                }

            	DebugLog.info("QuMiConnect", "connectivity: " + connectivity.getActiveNetworkInfo().getType());
                DebugLog.info("QuMiConnect", "connection_type: " + connectionTypeName);
            }
		}
		catch (Exception e)
		{
			DebugLog.error("QuMiConnect", "getConnectionType error: " + e.toString());
		}
		
		return connectionTypeName;
	}

	
  /**
   * 获取一些手机信息
   */
  private void loadMetadata() {
	  // Fills every static metadata field. If anything in the outer try throws, such as
	  // getPackageInfo for this app, all later steps are skipped and the remaining fields keep
	  // their earlier values. deviceType and platform are fixed codes.
	  PackageManager manager = context.getPackageManager();
    try {
      QuMiOfConnectCore.androidId = Settings.Secure.getString(
        QuMiOfConnectCore.context.getContentResolver(), Settings.Secure.ANDROID_ID);
      PackageInfo pInfo = manager.getPackageInfo(QuMiOfConnectCore.context.getPackageName(), 0);
      QuMiOfConnectCore.appVersionCode = pInfo.versionCode;
      QuMiOfConnectCore.deviceType = "1";
      QuMiOfConnectCore.platform = "1";
      QuMiOfConnectCore.deviceName = Build.MODEL;
      QuMiOfConnectCore.deviceManufacturer = Build.MANUFACTURER;
      QuMiOfConnectCore.osVersion = Build.VERSION.RELEASE;
      QuMiOfConnectCore.countryCode = Locale.getDefault().getCountry();
      QuMiOfConnectCore.languageCode = Locale.getDefault().getLanguage();
      QuMiOfConnectCore.libraryVersion = "5.0";
      
      boolean deviceIDerror = false;
      // The same preference file holds the generated id under "emulator" and the InstallReferral
      // value read later.
      SharedPreferences settings = context.getSharedPreferences("qumiPrefrences", Context.MODE_PRIVATE);
      
      try {
		TelephonyManager mgr = (TelephonyManager)
			   context.getSystemService(Context.TELEPHONY_SERVICE);
			 if (mgr != null) {
			  QuMiOfConnectCore.deviceId        = mgr.getDeviceId();
			  QuMiOfConnectCore.imsi		= mgr.getSubscriberId();
			  QuMiOfConnectCore.carrierName		= mgr.getNetworkOperatorName();
			  QuMiOfConnectCore.carrierCountryCode	= mgr.getNetworkCountryIso();
			  QuMiOfConnectCore.mobileCountryCode	= mgr.getNetworkOperator();
			 }
			 
			 DebugLog.info("QuMiConnect", "deviceID: " + QuMiOfConnectCore.deviceId);
			 // A null, empty, "0" or all-zero IMEI marks the id as unusable; a usable one is
			 // lowercased.
			 if (QuMiOfConnectCore.deviceId == null) {
				 DebugLog.error("QuMiConnect", "Device id is null.");
				 deviceIDerror = true;//用作判断2.3以上是否能获取DeviceID
			 }
			 else if(deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0") )
			 {
				 DebugLog.error("QuMiConnect", "Device id is empty or an emulator.");
				 deviceIDerror = true;
			 }
			 else{
				 QuMiOfConnectCore.deviceId = QuMiOfConnectCore.deviceId.toLowerCase();
			 }
			 
			 DebugLog.info("QuMiConnect", "ANDROID SDK VERSION: " + Build.VERSION.SDK);
			 
			 // 2.3+ devices fall back to a fixed serial value
			 if(deviceIDerror && Integer.parseInt(Build.VERSION.SDK) >= 9)
			 {
				 DebugLog.info("QuMiConnect", "TRYING TO GET SERIAL OF 2.3+ DEVICE...");
				 new Reserved();
				 QuMiOfConnectCore.deviceId = "000000000000000";
				 DebugLog.info("QuMiConnect", "====================");
				 DebugLog.info("QuMiConnect", "SERIAL: deviceID: [" + QuMiOfConnectCore.deviceId + "]");
				 DebugLog.info("QuMiConnect", "====================");
				 
				 if (QuMiOfConnectCore.deviceId == null) {
					 DebugLog.error("QuMiConnect", "SERIAL: Device id is null.");
					 deviceIDerror = true;
				 }
				 else if(deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0") || deviceId.equals("unknown"))
				 {
					 DebugLog.error("QuMiConnect", "SERIAL: Device id is empty or an emulator.");
					 deviceIDerror = true;
				 }
				 else{
					 QuMiOfConnectCore.deviceId = QuMiOfConnectCore.deviceId.toLowerCase();
					 deviceIDerror = false;
				 }
			 }
			 
			 if(deviceIDerror)
			 {
				 // The generated id is "EMULATOR" plus 32 characters picked from randomStuff at
				 // index Math.random()*length, which runs from 0 to length-1, lowercased to 40
				 // characters. It is created once and reused on later launches, so the id stays
				 // stable per install.
				 StringBuffer genRand = new StringBuffer();
				 genRand.append("EMULATOR");
				 
				 //check if we've already generated and stored a random ID.  if not,
				 //then generate one
				 String tempDevId = settings.getString("emulator", null);
				 if(tempDevId == null || tempDevId.equals(""))
				 {
					 String randomStuff = "1234567890abcdefghijklmnopqrstuvw";
					 for(int i = 0; i < 32; i++)
					 {
						 int pos = (int) (Math.random() * randomStuff.length());
						 genRand.append(randomStuff.charAt(pos));
					 }
					 
					 QuMiOfConnectCore.deviceId = genRand.toString().toLowerCase();
					 
					 SharedPreferences.Editor editor = settings.edit();
					 editor.putString("emulator", QuMiOfConnectCore.deviceId);
					 // commit writes synchronously, so the id is on disk before metadata loading
					 // continues.
					 editor.commit();
				 }
				 else
				 {
					 QuMiOfConnectCore.deviceId = tempDevId;
				 }
			 }
			 
      } catch (Exception e) {
		 DebugLog.error("QuMiConnect", "Error getting deviceID. e: " + e.toString());
		 // Any exception in the telephony block, such as a SecurityException from getDeviceId,
		 // leaves deviceId null.
		 QuMiOfConnectCore.deviceId = null;
	  }
      
      
      try{
    	  
	      // Build.VERSION.SDK is the API level as a string. Metrics are read only above level 3;
	      // otherwise both screen fields stay empty and are left out of the request.
	      if(Integer.parseInt(Build.VERSION.SDK) > 3)
	      {
		      //Only fetch screen density if phone is above 1.5
			  QuMiOfDisplayMetricsUtil metrics = new QuMiOfDisplayMetricsUtil(context);
			  QuMiOfConnectCore.screenDensity = "" + metrics.getDensityDpi();
			  QuMiOfConnectCore.screenLayoutSize = "" + metrics.getScreenLayout();
	      }
      }catch(Exception e)
      {
    	  DebugLog.error("QuMiConnect", "Error getting screen density/dimensions/layout: " + e.toString());
      }


      String tmpReferralUrl = settings.getString("InstallReferral", null);
      // The referral is taken only when non-empty; otherwise referralUrl keeps its prior value.
      if(tmpReferralUrl != null && !tmpReferralUrl.equals(""))
    	  referralUrl = tmpReferralUrl;

      QuMiOfConnectCore.packageName = QuMiOfConnectCore.context.getPackageName();
      DebugLog.info("qmconnect core", "333333333333333333");
      DebugLog.info("QuMiConnect", "Metadata successfully loaded");
      DebugLog.info("QuMiConnect", "APP_ID = [" + appId + "]");
      DebugLog.info("QuMiConnect", "ANDROID_ID: [" + androidId + "]");
      
      DebugLog.info("QuMiConnect", "CLIENT_PACKAGE = [" + QuMiOfConnectCore.packageName + "]");
      DebugLog.info("QuMiConnect", "deviceID: [" + deviceId + "]");
      DebugLog.info("QuMiConnect", "deviceName: [" + deviceName + "]");
      DebugLog.info("QuMiConnect", "deviceManufacturer: [" + deviceManufacturer + "]");
      DebugLog.info("QuMiConnect", "deviceType: [" + deviceType + "]");
      DebugLog.info("QuMiConnect", "libraryVersion: [" + libraryVersion + "]");
      DebugLog.info("QuMiConnect", "deviceOSVersion: [" + osVersion + "]");
      DebugLog.info("QuMiConnect", "COUNTRY_CODE: [" + countryCode + "]");
      DebugLog.info("QuMiConnect", "LANGUAGE_CODE: [" + languageCode + "]");
      DebugLog.info("QuMiConnect", "density: [" + screenDensity + "]");
      DebugLog.info("QuMiConnect", "screen_layout: [" + screenLayoutSize + "]");
      DebugLog.info("QuMiConnect", "carrier_name: [" + carrierName + "]");
      DebugLog.info("QuMiConnect", "carrier_country_code: [" + carrierCountryCode + "]");
      DebugLog.info("QuMiConnect", "mobile_country_code: [" + mobileCountryCode + "]");
      
      DebugLog.info("QuMiConnect", "referralURL: [" + referralUrl + "]");
    } catch (Exception e) {
    	DebugLog.error("QuMiConnect", "Error initializing Tapjoy parameters.");
    }
  }

}
