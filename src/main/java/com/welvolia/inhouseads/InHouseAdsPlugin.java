/*
 * Runs in-house cross-promotion ads for a Unity game on Android, with one shared singleton that
 * keeps all the loading and showing state. Unity calls ActiveUnity or InitialAds, which fetches a
 * JSON config, checks the country and per-user rollout, drops promoted apps that are already
 * installed, picks an item and a weighted variant, and then downloads or streams its image, video
 * and icon. ShowAds marks a show request, and each asset-load completion re-runs
 * ProcessShowInHouseAds, so the ad opens when the request and the loaded data have both arrived,
 * in either order. HTTP work runs on AsyncTasks whose results are routed back through numbered
 * callbacks in mapCallback. Impressions, clicks and closes are sent to Unity as LogEvent messages
 * and posted to the backend.
 */
package com.welvolia.inhouseads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *  In House Cross Promotion Ads
 *  This plugin can show in house ads for cross promotion apps
 */
public class InHouseAdsPlugin {

    /**
     * Logcat tag for every log line this class writes, both direct Log calls and ShowLog output.
     */
    public static final String TAG = "AmaCP";
    /**
     * Static context shared by every method; ActiveUnity sets it from the current Unity activity.
     * Preferences, file caching, package lookups and starting activities all dereference it, so it
     * must be set before initialising or showing.
     */
    public static  Context mContext = null;
    public static void setContext(Context context)
    {
        mContext = context;
    }
    /**
     * Holds the single instance; every static entry point goes through getInstance, so config,
     * flags and callbacks are shared across all callers.
     */
    static InHouseAdsPlugin s_instance = null;

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static InHouseAdsPlugin getInstance() {
        if (s_instance == null) {
            s_instance = new InHouseAdsPlugin();
        }
        return s_instance;
    }

    /**
     * IDFa get from Unity. which used to report back and filter game
     */
    private static String advertisingId = "";
    /**
     * Defaults used until ActiveUnity or the setters replace them; currentBundleId is also used to
     * skip promoting the running app itself.
     */
    private static String currentBundleId  = "com.welvolia.test";
    private static String currentAppName = "test";
    private static String currentVersion = "1.0";


    /**
     * Digit table that GetNumber scans to turn characters of the advertising id into values 0 to
     * 9.
     */
    char listNumberStr[] = {'0','1','2','3','4','5','6','7','8','9'};
    /**
     * Name of the Unity GameObject that receives every LogEvent message sent from here.
     */
    private String unityProxyObjectName = "InHouseCrossPromotion";
    private boolean useUnity = true;
    private boolean isShowLog  = true;
    /**
     * Records the outcome of config processing: NotLoadingFinish while loading, then InHouse or
     * NotUse from the rollout roll. OnActiveAds reports it to Unity.
     */
    private CRAds crAds = CRAds.NotInitial;
    public enum CRAds  {
        InHouse,
        NotUse,
        NotLoadingFinish,
        NotInitial
    }

    /**
     * Show lifecycle: None becomes AdsCallShow when a show is requested, then AdsInShow once the
     * ad activity starts. It returns to None on timeout or Reset.
     */
    public enum AdsStatus {
        None,
        AdsCallShow,
        AdsInShow,
        AdsFinish,
    }


    private AdsStatus adsStatus = AdsStatus.None;
    /**
     * Epoch seconds of the latest show request; the timeout check and the elapsed-time events
     * measure from it.
     */
    private long timeBeginCallShowAd = 0;
    private InHouseCrossData inHouseAdsData;
    private CrossElement currentAdsItem;
    private CrossElementVariant currentAdsItemVar;
    private boolean isInitial  = false;
    private String urlConfig = "";
    /**
     * Links handed to the ad activity: local cache paths in cached mode, or the variant's remote
     * URLs in streaming mode.
     */
    private String finalVideoLink  = "";
    private String finalImageLink  = "";
    private String finalIconLink = "";
    /**
     * Set to true by the OnCompleteLoad methods and cleared only by Reset; ProcessShowInHouseAds
     * reads the image and video flags to decide whether to show.
     */
    private boolean isLoadImageCrossSuccess = false;
    private boolean isLoadVideoCrossSuccess = false;
    private boolean isLoadIconCrossSuccess = false;
    /**
     * Lets ShowAdsInternal restart loading from urlConfig after Reset has cleared this flag.
     */
    private boolean isCalledLoadingConfig = false;
    private boolean isCallShowAds = false;
    private int MINIMUM_API_SUPPORT = 15;
    private int countCallback = 0;

    /**
     * Maps the string callback id given to each request to its callback; ids come from
     * countCallback, so every request gets its own key.
     */
    private HashMap<String, AmaActionCallback> mapCallback = new HashMap<String, AmaActionCallback>();
    /**
     * Returns the loading and show state to its starting point so the next ShowAds reloads the
     * config. Clearing the callback map means a request still in flight finds no callback and its
     * result is dropped. urlConfig, isInitial and crAds are not touched here.
     */
    public void Reset()
    {
        mapCallback.clear();
        isLoadImageCrossSuccess  = false;
        isLoadVideoCrossSuccess = false;
        isLoadIconCrossSuccess = false;
        isCallShowAds = false;
        inHouseAdsData = null;
        currentAdsItem = null;
        currentAdsItemVar = null;
        isCalledLoadingConfig = false;
        adsStatus = AdsStatus.None;
        ShowLog("Reset");
    }
    public static void SetCurrentBundleId(String bundleId)
    {
        currentBundleId = bundleId;
    }
    public static void SetCurrentAppName(String appName)
    {
        currentAppName = appName;
    }

    public static void SetCurrentVersion(String version)
    {
        currentVersion = version;
    }

    /**
     * Stores the advertising id; a non-empty id also posts the install report right away.
     */
    public static void SetAdsId(String _adsId)
    {
        advertisingId  = _adsId;
        if(!advertisingId.isEmpty())
            getInstance().ReportInitialize();
        getInstance().ShowLog("AdvertiseId:" + advertisingId);
    }


    /**
     * Unity entry point. It takes the current activity as context and parses a semicolon-separated
     * string with at least six fields: ads id, bundle id, version, app name, config URL and a log
     * flag. With fewer fields nothing is initialised, but 1 is still returned.
     */
    public static int ActiveUnity(String param) {
        Log.e(TAG, "UNITY ActiveUnity: ");
        try {

            Context context = UnityPlayer.currentActivity;
            setContext(context);
            getInstance().ShowLog("Active In Java:" + param);
            //get param and init data
            String delims = ";";
            // For example "abc123;com.x.y;1.2;Game;<url>;true" splits into six parts and starts
            // loading. The config URL itself must not contain a semicolon.
            String[] parts = param.split(delims);
            if(parts!=null && parts.length>5)
            {
                getInstance().useUnity = true;
                advertisingId = parts[0];
                currentBundleId = parts[1];
                currentVersion = parts[2];
                currentAppName = parts[3];
                String urlConfig = parts[4];
                String log = parts[5];
                // Any log field whose lowercase form contains "true", such as "True", turns
                // logging on; every other value turns it off.
                if(log.toLowerCase().contains("true"))
                    SetLog(true);
                else
                    SetLog(false);
               InitialAds(urlConfig);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG,"AmaCP exception: " + ex.toString());
            // Returns 0 only when an exception escapes parsing or initialisation, and 1 otherwise.
            return 0;
        }
        return 1;
    }
    /***
     *Initial Ads Config from url
     * @param url
     */
    public static void InitialAds(String url)
    {
        getInstance().InitialAdsInternal(url);
    }
    /***
     *show Ads, after the configured delay if there is one
     */
    public static void ShowAds()
    {
        getInstance().CallShowAdsFromApp();
    }

    public static void SetLog(boolean islog)
    {
        getInstance().isShowLog = islog;
    }

    private void InitialAdsInternal( String url)
    {
        // Devices below MINIMUM_API_SUPPORT never load a config, so a later ShowAds finds
        // isInitial false and shows nothing.
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        if(apiVersion <MINIMUM_API_SUPPORT)
        {
            ShowLog("Inhouse Ads Initial failed Not support API <" + MINIMUM_API_SUPPORT);
            LogUnityEvent("CRInhouse_NotSupportAPIBelow16");
            return;
        }
        ShowLog("Current API version:"  + apiVersion);

        // Without an advertising id the per-user rollout number cannot be computed, so loading
        // does not start and urlConfig stays unset.
        if(advertisingId.isEmpty())
        {
            ShowLog("advertisingId is null:" + advertisingId);
            return;
        }
        ShowLog("InitialAdsInternal:" + url);
        urlConfig  = url;
        // crAds is set before the asynchronous load so that OnActiveAds reports NotLoadingFinish
        // while the config is in flight.
        crAds = CRAds.NotLoadingFinish;
        LoadConfig(urlConfig);
        isCalledLoadingConfig = true;
    }
    /**
     *Show Ads immediate when user call it
     */
    private void ShowAdsInternal()
    {
        // Starts the timeout clock that ProcessShowInHouseAds compares against time_wait_ads.
        timeBeginCallShowAd = System.currentTimeMillis()/1000;
        LogUnityEvent("CRInHouse_ShowAdsInternal");
        isCallShowAds = true;
        // Only a request made while idle moves to AdsCallShow; a repeat call during AdsCallShow or
        // AdsInShow just restarts the timer. If data is not ready yet, the later load completions
        // re-run ProcessShowInHouseAds and pick up this pending request.
        if(adsStatus == AdsStatus.None)
        {
            adsStatus = AdsStatus.AdsCallShow;
            if(!advertisingId.isEmpty() )
                ProcessShowInHouseAds();
        }
        // After Reset has cleared isCalledLoadingConfig, a show request triggers a fresh config
        // load from the remembered URL.
        if(!advertisingId.isEmpty() && urlConfig.length()>1 && !isCalledLoadingConfig)
        {
            InitialAds(urlConfig);
        }
    }

    public void CallShowAdsFromApp()
    {
        // Reports the current crAds state to Unity on every request, including ones that are
        // blocked below.
        OnActiveAds();
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        if(apiVersion <MINIMUM_API_SUPPORT)
        {
            ShowLog("Inhouse Ads Show failed: Not support API <" + MINIMUM_API_SUPPORT);
            LogUnityEvent("CRInhouse_NotSupportAPIBelow16");
            return;
        }

        boolean isShowImmediate  = true;
        float timedelay = 0;
        if(inHouseAdsData!=null)
        {
            // A delay below 0.1 seconds, or no config loaded yet, means an immediate show. For
            // example a time_delay_show of 1.5 posts ShowAdsInternal after 1500 ms.
            if(inHouseAdsData.time_delay_show>=0.1f)
            {
                timedelay = inHouseAdsData.time_delay_show;
                isShowImmediate  = false;
            }
        }

        if(isShowImmediate)
        {
            ShowAdsInternal();
        }
        else
        {
            int t =  (int)(1000* timedelay);
            // The Handler is bound to the looper of the calling thread, so ShowAds must be called
            // on a thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InHouseAdsPlugin.this.ShowAdsInternal();
                }
            }, t);
        }
    }
    private String GetParametersInfo()
    {

        // The market link replaces the app link whenever it is non-empty; this path and
        // OnClickedAds both expect currentAdsItemVar to be set.
        String info = currentAdsItemVar.app_link;
        if(!currentAdsItemVar.market_link.isEmpty())
            info  = currentAdsItemVar.market_link ;
        info += ";";
        info += finalVideoLink+";";
        info += finalImageLink+";";
        info += finalIconLink+";";
        info += currentAdsItemVar.close_location+";";
        String str = currentAdsItemVar.vleft + "," + currentAdsItemVar.vtop+ "," + currentAdsItemVar.vright+ "," + currentAdsItemVar.vbottom;
        info += str+";";
        info += currentAdsItemVar.loading_type+";";
        String loop = "none";
        if(currentAdsItemVar.loop_video)
            loop =  "loop";
        info += loop+";";
        return info;
    }
    /**
     * Shared gate called both by a show request and by every image or video load completion. It
     * proceeds only when config processing has succeeded, config data exists and a show is pending
     * within its wait window.
     */
    private void ProcessShowInHouseAds()
    {
        ShowLog("ProcessShowInHouseAds:"+isLoadImageCrossSuccess + "," + isLoadVideoCrossSuccess);
        if(isInitial == false)
        {
            ShowLog(" ProcessShowInHouseAds Not Initialize");
            return;
        }
        if(inHouseAdsData == null)
        {
            ShowLog(" ProcessShowInHouseAds inHouseAdsData null");
            return;
        }
        if(adsStatus != AdsStatus.AdsCallShow)
        {
            ShowLog(" ProcessShowInHouseAds Not In process Show:" + adsStatus);
            return;
        }
        long currentTime  = System.currentTimeMillis()/1000;
        // Elapsed seconds are compared with time_wait_ads. For example, requested at 1000, now
        // 1012, wait 10: 12 > 10, so the request is dropped and status returns to None.
        if(currentTime  - timeBeginCallShowAd > inHouseAdsData.time_wait_ads)
        {
            //over time out
            adsStatus = AdsStatus.None;
            ShowLog(" ProcessShowInHouseAds TimeOut:" + currentTime+"," + timeBeginCallShowAd + ","+ inHouseAdsData.time_wait_ads);
            return;
        }

        // When no variant has been chosen, for instance because every item was filtered out, the
        // pending request simply stays pending until it times out.
        if(currentAdsItemVar!=null)
        {
            //Lets check match condition
            if("cached".equals(currentAdsItemVar.loading_type))
            {
                //if on cache, we need wait for load time_wait_video and video success or wait time_wait_video and image for fallback success
                if(isLoadVideoCrossSuccess )
                {
                    OnShowInHouseAds();
                }
                else if(isLoadImageCrossSuccess)
                {
                    //wait for video
                    if(isLoadVideoCrossSuccess)
                    {
                        OnShowInHouseAds();
                    }
                    else
                    {
                        // The delayed call goes straight to OnShowInHouseAds, whose status check
                        // stops a second show if the video arrived and showed first.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InHouseAdsPlugin.this.OnShowInHouseAds();
                            }
                        }, (int)(inHouseAdsData.time_wait_video*1000));
                    }

                }
            }
            else
            {
                //streaming
                OnShowInHouseAds();
            }
        }
    }
    /**
     * Opens the ad screen for a pending request and records the impression.
     */
    private void OnShowInHouseAds()
    {
        // This guard makes duplicate triggers, such as delayed posts and several load completions,
        // show the ad at most once per request.
        if(adsStatus != AdsStatus.AdsCallShow)
            return;
        OnActiveAds();
        if(isLoadVideoCrossSuccess)
        LogUnityEvent("CRInHouse_ShowAdsTypeVideo");
        else
        LogUnityEvent("CRInHouse_ShowAdsTypeImage");

        //increase Index
        int adsIndex = GetCacheInt (PREF_AMA_INDEX,0);
        // Advances the persisted rotation index so that the next config processing picks the
        // following cross item.
        adsIndex ++;
        SetCacheInt(PREF_AMA_INDEX,adsIndex);
        // Stores the show time in seconds; ProcessInHouseConfig measures the frequency cap from
        // this value.
        SetCacheFloat(PREF_AMA_CAPS_CACHE,System.currentTimeMillis()/1000);

        //open the ads screen with the ads data
        adsStatus = AdsStatus.AdsInShow;
        // Status is already AdsInShow at this point, so callbacks arriving during startActivity
        // cannot open a second screen.
        String params  =GetParametersInfo();
        Intent i = new Intent(mContext,InHouseAdsActivity.class);
        i.putExtra("data",params);
        mContext.startActivity(i);
        // Sends the impression to the server as action type 0 and to Unity.
        OnImpressionAds();
    }

    /**
     * Maps crAds to a Unity event name; unlike LogUnityEvent it sends even when useUnity is false.
     */
    public void OnActiveAds()
    {
        //report to unity and ads system that we start showing ads
        String etype = "CRInhouseActive";
        // NotInitial is handled by this first check, and the if/else chain below cannot overwrite
        // it because it matches neither of those states.
        if (crAds == CRAds.NotInitial)
            etype = "CRInHouseNotInitial";
        if (crAds == CRAds.NotLoadingFinish)
            etype = "CRInHouseNotLoadingFinish";
        else if (crAds == CRAds.NotUse)
            etype = "CRInHouseNotUse";
        UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", etype);
    }
    /**
     * Every Unity analytics event in this class goes through here, apart from the direct sends in
     * OnActiveAds and the impression, click and close methods.
     */
    private void LogUnityEvent(String event)
    {
        if(useUnity)
            UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", event);
    }
    /**
     * Nothing is reported when no variant was chosen. inHouseAdsData is read without a check,
     * since a chosen variant implies the config exists.
     */
    public void OnImpressionAds()
    {
        if(currentAdsItemVar!=null)
        {
            //report to server that app impress app
            ReportAction(0);

            String etype1 = "CRInhouse_Impression";
            // Event text has the form "CRInhouse_Impression;link@<app_link>,index_update@<n>".
            etype1 += ";link@" +  currentAdsItemVar.app_link + ",index_update@"+inHouseAdsData.index_update;
            if(useUnity)
                UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", etype1);

            long currentTime = System.currentTimeMillis() / 1000;
            String etype = "CRInHouseImpressionTime";
            // Seconds from the show request to the impression, so it includes any configured delay
            // and download wait.
            etype += ";Time@" + (currentTime - timeBeginCallShowAd);
            if (useUnity)
                UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", etype);
        }
    }
    /**
     * Handles a click from the ad screen: it opens the store or app link, then reports action type
     * 1 and the click events.
     */
    public void OnClickedAds()
    {
        if(currentAdsItemVar!=null)
        {

            //report to server that user clicked
            String appLink = currentAdsItemVar.app_link;
            // A market link longer than one character wins over the app link.
            if(currentAdsItemVar.market_link.length()>1)
            {
                //let redirect to market link
                appLink = currentAdsItemVar.market_link;
                ShowLog("Manual Clicks: "+currentAdsItemVar.app_link);
                // Posts to the app link itself with an empty body (a JSON of length one or less
                // adds no form field) and only logs the reply.
                RequestBackendInfo(currentAdsItemVar.app_link, "", new AmaActionCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        if(obj!=null)
                        {
                            try
                            {
                                String resultData = (String) obj;
                                ShowLog("RequestBackendInfo OnClickedAds: "+resultData);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    }
                });
                LogUnityEvent("CRInhouseMarketLink");

            }
            else
            {
                //redirect to app link
                LogUnityEvent("CRInhouseAppLink");
            }

            try
            {
                // openUrl catches its own failures and returns true for any non-null link, so the
                // click report below is sent even when no activity could be opened.
                openUrl(appLink);
                //let rediect to link market or link store
                ReportAction(1);

                String etype1 = "CRInhouse_Click";
                etype1 += ";link@" +  currentAdsItemVar.app_link + ",index_update@"+inHouseAdsData.index_update;
                if(useUnity)
                    UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", etype1);
                long currentTime  = System.currentTimeMillis()/1000;
                String etype  = "CRInHouseClickTime";
                etype  += ";Time@" + (currentTime - timeBeginCallShowAd);
                if(useUnity)
                    UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", etype);
            }
            catch (Exception ex)
            {

            }

        }
    }
    /**
     * Posts an install record with the advertising id, bundle id and "android" to SERVER_LINK plus
     * "addInstalled"; the reply is only logged.
     */
    private void ReportInitialize()
    {
        DataInstalled installed = new DataInstalled();
        installed.adsID  = advertisingId;
        installed.bundleID =   currentBundleId;
        installed.OS = "android";
        String serverlink = SERVER_LINK;
        Gson gson =new Gson();
        String textJson = gson.toJson(installed);
        String url = serverlink+"addInstalled";
        ShowLog("ReportInitialize: "+url);
        RequestBackendInfo(url,textJson ,new AmaActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                if(obj!=null)
                {
                    try
                    {
                        String resultData = (String) obj;
                        ShowLog("RequestBackendInfo addInstalled: "+resultData);

                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        });
    }
    /**
     * Posts an interaction record to the config's server link. Type 0 is an impression and type 1
     * a click; the ad type is "video" once the video has loaded and "image" otherwise.
     */
    private void ReportAction(int type)
    {
        if(currentAdsItem!=null && currentAdsItemVar !=null)
        {

            String typeAds  = "image";
            if(isLoadVideoCrossSuccess)
                typeAds  = "video";
            String os = "android";
            DataInterract interaction = new DataInterract();
            interaction.adsID = advertisingId;
            interaction.interact = new CBInteract(type, new CBInteractDetail(typeAds));
            interaction.from = new DataInterractElement(currentBundleId,new DataInterractElementInfo(os,currentVersion,currentAppName,currentAdsItemVar.app_link));
            // The target side carries only the promoted bundle id and app name; its version and
            // link are sent empty.
            interaction.to = new DataInterractElement(currentAdsItem.bundle_id,new DataInterractElementInfo(os,"",currentAdsItem.app_name,""));
            Gson gson =new Gson();
            String textJson = gson.toJson(interaction);
            // Uses server_link from the loaded config rather than SERVER_LINK, so it relies on
            // inHouseAdsData being present.
            String url = inHouseAdsData.server_link+"addInteraction";
            ShowLog("ReportAction: "+url+","+textJson);
            RequestBackendInfo(url,textJson ,new AmaActionCallback() {
                @Override
                public void onSuccess(Object obj) {
                    if(obj!=null)
                    {
                        try
                        {
                            String resultData = (String) obj;
                            ShowLog("RequestBackendInfo->ReportAction: "+resultData);

                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            });
        }
    }
    /**
     * Sends the close events, then calls Reset so that the next ShowAds reloads the config and
     * rotation. Any exception is reported to Unity instead of being thrown.
     */
    public void OnCloseAds()
    {
        try
        {
            if(currentAdsItemVar!=null)
            {
                String etype1 = "CRInhouse_Closed";
                etype1 += ";link@" +  currentAdsItemVar.app_link + ",index_update@"+inHouseAdsData.index_update;
                if(useUnity)
                    UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", etype1);
                long currentTime  = System.currentTimeMillis()/1000;
                String etype  = "CRInHouseCloseTime";
                etype  += ";Time@" + (currentTime - timeBeginCallShowAd);
                if(useUnity)
                    UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", etype);

                //Reset the Cross, ready for new loading
                Reset();
            }

        }
        catch (Exception ex)
        {
            //limit 100 character
            String mes = String.valueOf(ex.getMessage());
            // Keeps the first 99 characters of a longer message; String.valueOf turns a null
            // message into "null".
            if(mes.length()>100)
                mes = mes.substring(0,99);
            LogUnityEvent("CROnCloseAdsError"+";message@"+mes);
        }
    }
    /***
     * load config from link
     * @param urlConfig
     */
    private void LoadConfig(String urlConfig)
    {

        // Step 1 of the load chain: fetch the config JSON by GET, parse it, then hand over to the
        // country check.
        LogUnityEvent("CRInhouse_Step1_LoadingConfigStart");
        AmaActionCallback callback = new AmaActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                if(obj!=null)
                {
                    try
                    {
                        JSONObject mainConfigJson = (JSONObject) obj;
                        if(mainConfigJson != null)
                        {
                            LogUnityEvent("CRInhouse_Step2_LoadingConfigSuccess");

                            // Only the parsed isInitial flag is checked here; when it is false the
                            // chain stops and this class's isInitial stays false.
                            inHouseAdsData = new InHouseCrossData(mainConfigJson);
                            if(inHouseAdsData.isInitial)
                            {
                                // Lets check user can show ads by country
                                LogUnityEvent("CRInhouse_Step2_1_CheckCountryAllowShowAds");
                                CheckCountryAllowShowAds();



                            }
                        }


                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG,"AmaCP exception: " + ex.toString());
                    }
                }
            }
        };
        // The callback runs in onPostExecute on the main thread, after the request has finished.
        RequestDataInfo(urlConfig, callback);

    }
    private void CheckCountryAllowShowAds()
    {
        // Guards direct calls; the config must be parsed and valid before the country check.
        if(inHouseAdsData==null || !inHouseAdsData.isInitial)
        {
            isInitial = false;
            return;
        }
        //check current country
        if(inHouseAdsData.region==null || inHouseAdsData.region.length()<1)
        {
            // An empty or missing region list means the config applies everywhere, so the geo
            // lookup is skipped.
            ShowLog("All Country");
            LogUnityEvent("CR_InHouse_AllCountry");
            LogUnityEvent("CRInhouse_Step3_ParseConfigSuccess");
            ProcessInHouseConfig();
            return;
        }
        AmaActionCallback callback = new AmaActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                if (obj != null) {
                    try {
                        JSONObject countryJson = (JSONObject) obj;
                        if (countryJson != null) {
                            //parsing and compare
                            String country = countryJson.getString("countryCode");
                            ShowLog("Country: " + country);
                            // Matching is by case-insensitive substring. For example region
                            // "us,gb,de" and country "GB" match, but a region listing "gbr" would
                            // also match "GB".
                            if(inHouseAdsData.region.toLowerCase().contains(country.toLowerCase()))
                            {
                                ShowLog("In the Country Can Show Ads: " + country);
                                ProcessInHouseConfig();
                                LogUnityEvent("CR_InHouse_CountryCanShow"+";country@"+country);
                            }
                            else
                            {
                                ShowLog("Not In the Country Can Show Ads: "+ country);
                                LogUnityEvent("CR_InHouse_CountryNotShow"+";country@"+country);
                            }
                        }
                    }
                    catch (JSONException ex)
                    {
                        Log.e(TAG,"AmaCP exception:"+ex.toString());
                    }
                }
            }
        };
        // The geo endpoint must answer with a JSON object holding a countryCode field.
        RequestDataInfo(CHECK_IP_LINK,callback);
    }

    /***
     *  this is used to calculate ratio showing inhouse ads by IDFA
     */
    private void ProcessInHouseConfig() {
        // Decides, once per config version, whether this user is in the in-house rollout, then
        // applies the time cap and moves on to filtering.
        ShowLog("ProcessInHouseConfig");
        if(inHouseAdsData==null || !inHouseAdsData.isInitial)
        {
            isInitial =false;
            return;
        }
        LogUnityEvent("CRInhouse_Step4_ProcessInHouseConfig");
        //let check config ads from client cache
        int type = GetCacheInt(PREF_AMA_ADSTYPE+inHouseAdsData.index_update,0);
        // Any cached value other than 1 or 2 counts as not decided yet and triggers a new roll.
        if(type <=0 || type>2)
            type  = 0;

        if(type == 0)
        {
            // The roll is 0 to 99, taken from the first two digits of the advertising id, so it
            // stays the same across sessions for the same id.
            int rand =  GetNumber();
            //then we need calculate rand by ads itd
            ShowLog( "GetRandByAdsId:"+rand);
            // A negative roll (no digits, or a single leading 0) aborts processing without caching
            // a type, leaving isInitial unchanged.
            if(rand<0)
                return;
            // Rolls above roll_out opt out. For example roll_out 30 with id digits 4 and 7 gives
            // 47 > 30, so type 2 (NotUse).
            if(rand>inHouseAdsData.roll_out)
                type  = 2;
            else
                type  = 1;
            SetCacheInt(PREF_AMA_ADSTYPE+inHouseAdsData.index_update,type);
        }
        ShowLog("CR Type:"+type);
        // Type 2 leaves isInitial false, so show requests stop at ProcessShowInHouseAds.
        if(type  == 2)
        {
            crAds = CRAds.NotUse;
            isInitial = false;
        }
        else
        {
            // 1 is inhouse
            if(type ==1)
                crAds = CRAds.InHouse;

            // An empty item list ends processing even for users in the rollout.
            if(inHouseAdsData.cross_items == null || inHouseAdsData.cross_items.size()<1)
            {
                isInitial = false;
                return;
            }
            //check time caps here
            if(inHouseAdsData.caps_type.toLowerCase().equals("hours") || inHouseAdsData.caps_type.toLowerCase().equals("seconds"))
            {
                //cap in time
                float timeCache = GetCacheFloat(PREF_AMA_CAPS_CACHE,0);
                // The cap applies only for caps_type "hours" or "seconds"; any other type skips
                // the check.
                long  timeCurrent = System.currentTimeMillis()/1000;
                float caps = inHouseAdsData.caps;
                // Hours are converted to seconds. For example caps 2 gives 7200; a last show 3000
                // seconds ago is still inside the cap, so ads stay off for this load.
                if(inHouseAdsData.caps_type.toLowerCase().equals("hours"))
                    caps *= 3600;
                // With no show recorded the cached time is 0, so the difference is the full epoch
                // time and the cap passes.
                if(timeCurrent -timeCache<caps)
                {
                    ShowLog("In Time Caps:"+(timeCurrent -timeCache));
                    isInitial = false;
                    return;
                }
            }
            ShowLog("ProcessInHouseConfig isInitial");
            // Set here so that a show request can proceed as soon as assets load, before filtering
            // finishes.
            isInitial = true;
            //we already, can filter and make sure when user call showAds method, it also called Loadingsuccess
            LogUnityEvent("CRInhouse_Step5_ProcessInHouseConfigFinish");

            //Lets Filtering Ads Source from block by BundleID
           ProcessingFilterCrossAds();
        }
    }
    /**
     * Removes items that cannot be promoted, picks the item by rotation index and a variant by
     * weight, then starts preloading. Any exception is reported to Unity as
     * CRProcessingFilterCrossAds.
     */
    private void ProcessingFilterCrossAds()
    {
        try{

            //Lets Filtering Ads Source from block by BundleID
            ArrayList<CrossElement> list = new ArrayList<CrossElement>();
            LogUnityEvent("CRInhouse_Step6_FillterAds");
            for(int i = 0; i < inHouseAdsData.cross_items.size(); i++)
            {
                String bundleid  =  inHouseAdsData.cross_items.get(i).bundle_id;
                // Items whose package is already installed on the device, or that are the running
                // app itself, are dropped.
                if(!InHouseAdsPlugin.hasBundleID(bundleid) && !bundleid.equals(currentBundleId))
                    list.add(inHouseAdsData.cross_items.get(i));
            }
            // When every item is filtered out no variant is chosen, while isInitial remains true
            // from the previous step.
            if(list.size()<1)
            {
                //there are no any cross promotion
                ShowLog("There are no in house cross ads allow");
                return;
            }
            // Replaces the config's item list, so the rotation index below counts only the
            // remaining items.
            inHouseAdsData.cross_items = list;
            isInitial = true;
            //here we calculate user want to show what Ads, base on mode
            int adsIndex = GetCacheInt(PREF_AMA_INDEX, 0);
            ShowLog("current Ads Index:"+adsIndex);
            // Clamps a negative stored index to the first item.
            if(adsIndex<0)
                adsIndex = 0;
            // loopN caps the rotation at N items and at the list size; for example loop5 with 3
            // items and a stored index 3 wraps to 0. Plain "loop" cycles through all items, and
            // any other type shows the first item.
            if(inHouseAdsData.type.toLowerCase().equals("loop10"))
            {
                if(adsIndex>=10 || adsIndex >=inHouseAdsData.cross_items.size())
                    adsIndex = 0;
            }
            else if(inHouseAdsData.type.toLowerCase().equals("loop5"))
            {
                if(adsIndex>=5 || adsIndex >=inHouseAdsData.cross_items.size())
                    adsIndex = 0;
            }
            else if(inHouseAdsData.type.toLowerCase().equals("loop3"))
            {
                if(adsIndex>=3 || adsIndex >=inHouseAdsData.cross_items.size())
                    adsIndex = 0;
            }
            else if(inHouseAdsData.type.toLowerCase().equals("loop"))
            {
                if(adsIndex >=inHouseAdsData.cross_items.size())
                    adsIndex = 0;
            }
            else
            {
                adsIndex = 0;
            }

            // The clamped index is stored back; OnShowInHouseAds increments it after each show.
            SetCacheInt(PREF_AMA_INDEX,adsIndex);
            currentAdsItem= inHouseAdsData.cross_items.get(adsIndex);

            if(currentAdsItem==null || currentAdsItem.variants==null || currentAdsItem.variants.size()<1)
                return;
            //then check variant
            int totalRatio = 0;
            // Sums the variant weights; the pick below needs a positive total, because nextInt
            // throws on zero and the catch reports it.
            for(int i =0; i < currentAdsItem.variants.size(); i++)
                totalRatio += currentAdsItem.variants.get(i).roll_out;
            Random rnd = new Random();
            int r = rnd.nextInt(totalRatio);
            int getRand = 0;
            int rand = 0;
            // Picks the first variant whose running total exceeds r. For example weights 20, 30,
            // 50 with r = 45 give totals 20 then 50 > 45, so variant 1.
            for(int i = 0; i < currentAdsItem.variants.size();i++){
                getRand += currentAdsItem.variants.get(i).roll_out;
                if(getRand>r){
                    rand = i;
                    break;
                }
            }
            currentAdsItemVar = currentAdsItem.variants.get(rand);
            ShowLog("Show In House Ads Variants:"  + rand + "," + adsIndex);

            //Pre load data here
            if(currentAdsItemVar!=null)
            {
                LogUnityEvent("CRInhouse_Step7_PreloadData");
                // Starts fetching the image, video and icon; each completion re-checks whether a
                // pending show can now proceed.
                PreloadData();
            }
        }
        catch (Exception ex)
        {
            String mes = String.valueOf(ex.getMessage());
            if(mes.length()>100)
                mes = mes.substring(0,99);
            LogUnityEvent("CRProcessingFilterCrossAds"+";message@"+mes);
        }
    }
    /**
     * Fills the final links for the chosen variant and reports each asset as loaded, either at
     * once or after a download finishes.
     */
    private void PreloadData()
    {
        if(currentAdsItemVar!=null)
        {
            //if loading type is streaming, lets we will not download image and video, instead we will use direct link play
            if( currentAdsItemVar.loading_type.toLowerCase().contains("streaming"))
            {
                // Streaming passes the remote URLs through and marks all three assets loaded at
                // once, without downloading.
                finalImageLink = currentAdsItemVar.image_link;
                finalVideoLink = currentAdsItemVar.video_link;
                finalIconLink = currentAdsItemVar.icon_link;
                OnCompleteLoadVideo(true);
                OnCompleteLoadImage(true);
                OnCompleteLoadIcon(true);
            }
            else
            {
                    //Load Cache here with image, video, icon
                    String imageFileCache = FileUtilities.GetFileNameFromURL(currentAdsItemVar.image_link);
                    // Links of five characters or fewer count as absent; that asset's completion
                    // then never fires, so a cached-mode show waits only for the other assets.
                    if(currentAdsItemVar.image_link.length()>5)
                    {
                        //Lets check file cache is exit or not
                        if(FileUtilities.CheckFileExist(mContext,imageFileCache))
                        {
                            //if it exit, lets try to use it
                            ShowLog("Use Cache Image CR");
                            // An image cached earlier under the same URL-derived file name is
                            // reused without downloading again.
                            finalImageLink = FileUtilities.GetFullLocalPathLink(mContext,imageFileCache);
                            OnCompleteLoadImage(true);
                        }
                        else
                        {
                            //download image and cache
                            ShowLog("Download new Image CR:"+currentAdsItemVar.image_link);
                            // The callback checks that the file exists instead of reading the
                            // Boolean result; a download result of null is allowed here.
                            DownloadDataAndCache(currentAdsItemVar.image_link, imageFileCache, new AmaActionCallback() {
                                @Override
                                public void onSuccess(Object obj) {
                                    Boolean resultData = (Boolean) obj;
                                    ShowLog("DownloadDataAndCache success:"+resultData);
                                    // The file name is derived again inside the callback from the
                                    // current variant, so it assumes the variant has not changed
                                    // since the download began.
                                    String imageFileCache = FileUtilities.GetFileNameFromURL(currentAdsItemVar.image_link);
                                    if(FileUtilities.CheckFileExist(mContext,imageFileCache))
                                    {

                                        //Set Cache Link and return complete
                                        ShowLog("Download and Cache success image:"+currentAdsItemVar.icon_link);
                                        finalImageLink = FileUtilities.GetFullLocalPathLink(mContext,imageFileCache);
                                        OnCompleteLoadImage(true);
                                    }
                                }
                            });
                        }
                    }

                // Only one video file is kept; PREF_AMA_VIDEO_CACHE remembers which URL that file
                // holds.
                if(currentAdsItemVar.video_link.length()>5)
                {
                    //we should do not  cache too much data, so just cache 1 lastest video
                    //Lets check file cache is exit or not
                    String cacheVideoFile = FileUtilities.GetVideoCacheFile();
                    // Tracks whether the cached file could be reused; otherwise the download below
                    // overwrites the single cache file.
                    boolean isVideoDownloaded = false;
                    if(FileUtilities.CheckFileExist(mContext,cacheVideoFile))
                    {
                        //check it's now cache
                        String last_cache = GetCacheString(PREF_AMA_VIDEO_CACHE,"");
                        // The file is reused only when the remembered URL equals this variant's
                        // video link; a different URL causes a new download into the same file.
                        if(currentAdsItemVar.video_link.equals(last_cache))
                        {
                            //cache video exist, just fill it and not download any more
                            //if it exit, lets try to use it
                            ShowLog("Use Cache Video CR");
                            finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext,cacheVideoFile);
                            OnCompleteLoadVideo(true);
                            isVideoDownloaded = true;
                        }
                    }
                    if(!isVideoDownloaded)
                    {
                        //download video and cache
                        ShowLog("Download new Video CR:"+currentAdsItemVar.video_link);
                        DownloadDataAndCache(currentAdsItemVar.video_link, cacheVideoFile, new AmaActionCallback() {
                            @Override
                            public void onSuccess(Object obj) {
                                String cacheVideoFile = FileUtilities.GetVideoCacheFile();
                                // Requires an explicit true result, so a failed download (null) or
                                // false keeps the video unloaded, and a cached-mode show can fall
                                // back to the image.
                                if(Boolean.TRUE.equals(obj) && FileUtilities.CheckFileExist(mContext,cacheVideoFile))
                                {

                                    //Set Cache Link and return complete
                                    ShowLog("Download and Cache success video:"+currentAdsItemVar.video_link);
                                    finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext,cacheVideoFile);
                                    OnCompleteLoadVideo(true);
                                    // The URL is recorded only after a successful download, so an
                                    // interrupted download is not taken as a valid cache next
                                    // time.
                                    SetCacheString(PREF_AMA_VIDEO_CACHE,currentAdsItemVar.video_link);
                                }
                            }
                        });
                    }
                }
                // The icon follows the same reuse-or-download path as the image, with its file
                // name derived from its URL.
                if(currentAdsItemVar.icon_link.length()>5)
                {
                    String iconFileCache = FileUtilities.GetFileNameFromURL(currentAdsItemVar.icon_link);
                    //Lets check file cache is exit or not
                    if(FileUtilities.CheckFileExist(mContext,iconFileCache))
                    {
                        //if it exit, lets try to use it
                        ShowLog("Use Cache Icon CR");
                        finalIconLink = FileUtilities.GetFullLocalPathLink(mContext,iconFileCache);
                        OnCompleteLoadIcon(true);

                    }
                    else
                    {
                        //download icon and cache
                        ShowLog("Download new Icon CR"+currentAdsItemVar.icon_link);
                        DownloadDataAndCache(currentAdsItemVar.icon_link, iconFileCache, new AmaActionCallback() {
                            @Override
                            public void onSuccess(Object obj) {
                                String iconFileCache = FileUtilities.GetFileNameFromURL(currentAdsItemVar.icon_link);
                                if(FileUtilities.CheckFileExist(mContext,iconFileCache))
                                {
                                    //Set Cache Link and return complete
                                    ShowLog("Download and Cache success icon:"+currentAdsItemVar.icon_link);
                                    finalIconLink = FileUtilities.GetFullLocalPathLink(mContext,iconFileCache);
                                    OnCompleteLoadIcon(true);
                                }
                            }
                        });
                    }
                }
            }
        }
    }
    /**
     * Marks the image ready and re-runs the show gate, so a show request waiting for data can
     * proceed.
     */
    public void OnCompleteLoadImage(boolean result)
    {
        isLoadImageCrossSuccess = true;
        LogUnityEvent("CRInhouse_Step8_LoadedImage");
        ProcessShowInHouseAds();
    }
    /**
     * Marks the video ready; in cached mode a loaded video shows at once if a request is pending.
     */
    public void OnCompleteLoadVideo(boolean result)
    {
        isLoadVideoCrossSuccess = true;
        LogUnityEvent("CRInhouse_Step8_LoadedVideo");
        ProcessShowInHouseAds();
    }
    /**
     * The icon does not re-run the show gate; the show does not wait for it.
     */
    public void OnCompleteLoadIcon(boolean result)
    {
        isLoadIconCrossSuccess = true;
        LogUnityEvent("CRInhouse_Step8_LoadedIcon");
    }

    private int GetNumber()
    {
        //convert advertiseId to number from its first two digits
        int[] num = new int[]{0,-1};
        // Digits are collected into num. num[1] starts at -1 so that finding fewer than two digits
        // yields a value below the normal range.
        int count  = 0;
        // Ids of five characters or fewer are not scanned, giving 0*10 + -1 = -1.
        if(advertisingId!=null && advertisingId.length()>5)
        {
            //convert back to number
            for(int i = 0; i < advertisingId.length();i++)
            {
                for(int j = 0; j < listNumberStr.length;j++)
                {
                    if(listNumberStr[j] == advertisingId.charAt(i))
                    {
                        num[count] = j;
                        count++;
                        break;
                    }
                }
                // Stops after the first two digits anywhere in the id. For example "ab3c9d..."
                // gives 3 and 9, so 39.
                if(count>=2)
                {
                    break;
                }
            }
        }
        //final number
        int finalNumber  = num[0]*10 + num[1];
        // Range is 0 to 99 with two digits; a single digit d gives d*10 - 1, and no digits gives
        // -1.
        return finalNumber;
    }

// --------------------------------REQUEST BACKEND-------------------------------------------//
    public void RequestBackendInfo(String url,String textJson, AmaActionCallback callback)
    {
        // Registers the callback first so that countCallback holds this request's id when it is
        // passed to the task.
        AddCallbackToCollection(callback);
        // POST request; the third element is the JSON body, sent as the form field "data" when
        // longer than one character.
        new RequestInfo().execute( new String[]{url,""+countCallback,textJson});
    }
    public void RequestDataInfo(String url, AmaActionCallback callback)
    {
        AddCallbackToCollection(callback);
        // GET request whose reply is parsed into a JSONObject before the callback runs.
        new RequestInfoJson().execute( new String[]{url,""+countCallback});
    }
    public void DownloadDataAndCache(String url,String filename, AmaActionCallback callback)
    {
        AddCallbackToCollection(callback);
        // Downloads the URL into the named file under the app's AmaCP folder, and the callback
        // receives the Boolean result.
        new DownloadAndCacheData().execute( new String[]{url,filename,""+countCallback});
    }
    /**
     * The id is set on the worker thread and read in onPostExecute on the main thread, where it
     * selects the registered callback.
     */
    public  class DownloadAndCacheData extends AsyncTask<String, Integer, Boolean> {
        private String id ="";
        @Override
        protected Boolean doInBackground(String... arg0) {
            return DownloadAndCacheData(arg0[0],arg0[1],arg0[2]);
        }
        protected void onPostExecute(Boolean result) {
            // The callback is skipped when Reset has cleared the map in the meantime.
            if(mapCallback.containsKey(id))
            {
                AmaActionCallback ama =  mapCallback.get(id);
                if(ama!=null)
                {
                    ama.onSuccess(result);
                }
            }
        }
        private Boolean DownloadAndCacheData(String _url,String  filename,String _id)
        {
            URL url = null;
            id = _id;
            File file = null;
            FileOutputStream fileOutput = null;
            try {
                url = new URL(_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Makes sure the cache folder exists before the file below is opened for writing.
                FileUtilities.MakeSureDirectoryExists(mContext);
                InputStream inputStream = urlConnection.getInputStream();
                String FilePath =  mContext.getFilesDir().getPath() + "/AmaCP/";
                Log.d(TAG,"DownloadAndCacheData->FilePath:" + FilePath);
                File baseDir = new File(FilePath);
                file = new File(FilePath, filename); //File Path
                String basePath = baseDir.getCanonicalPath() + File.separator;
                // Rejects file names that resolve outside the AmaCP folder, such as ones
                // containing "..", before anything is written.
                if (!file.getCanonicalPath().startsWith(basePath))
                {
                    inputStream.close();
                    return false;
                }
                fileOutput = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int bufferLength = 0; //used to store a temporary size of the buffer
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                    fileOutput.write(buffer, 0, bufferLength);                       //add the data in the buffer to the file
                }
                fileOutput.close(); //close the output stream when complete //
                inputStream.close();

                if (buffer!=null && buffer.length>0)
                    return true;
                return false;

            }
            catch (Exception ex)
            {
                ShowLog( "AmaCP Error:" + ex.getMessage());
                // a download that fails midway leaves no partial file to be taken for the cache
                if(fileOutput!=null)
                {
                    try { fileOutput.close(); } catch (Exception e) { }
                    file.delete();
                }
                // On failure the partly written file is deleted and null is returned, which the
                // video callback treats as failure.
                return null;
            }

        }
    }

    /**
     * Performs the GET for RequestDataInfo and delivers the parsed JSON, or null, to the
     * registered callback.
     */
    public  class RequestInfoJson extends AsyncTask<String, Integer, JSONObject> {
        private String id ="";
        @Override
        protected JSONObject doInBackground(String... arg0) {
            return RequestDataInfo(arg0[0],arg0[1]);
        }
        protected void onPostExecute(JSONObject json) {
            if(mapCallback.containsKey(id))
            {
                AmaActionCallback ama =  mapCallback.get(id);
                if(ama!=null)
                {
                    ama.onSuccess(json);
                }
            }
        }
        private JSONObject RequestDataInfo(String _url,String _id)
        {
            URL url = null;
            id = _id;
            try {
                url = new URL(_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                String result = "";
                // A non-200 response leaves result empty, which becomes a null JSON for the
                // callback.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    if (in != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null)
                            result += line;
                    }
                    in.close();
                }
                // An empty body yields null, and invalid JSON throws into the catch, so callbacks
                // receive either a parsed object or null.
                if(result.length()<1)
                    return null;
                return new JSONObject(result);
            }
            catch (Exception ex)
            {
                Log.e(TAG,"AmaCP " + ex.toString());
                return null;
            }

        }
    }

    /**
     * Performs the form-encoded POST for RequestBackendInfo and delivers the response text to the
     * registered callback.
     */
    public  class RequestInfo extends AsyncTask<String, Integer, String> {
        private String id = "";
        private String jsonData ="";
        @Override
        protected String doInBackground(String... arg0) {
            return RequestDataInfo(arg0[0],arg0[1],arg0[2]);
        }
        protected void onPostExecute(String text) {
            if(mapCallback.containsKey(id))
            {
                AmaActionCallback ama =  mapCallback.get(id);
                if(ama!=null)
                {
                    ama.onSuccess(text);
                }
            }
        }

        /**
         * URL-encodes each pair as key=value joined with "&"; for example data={"a":1} becomes
         * data=%7B%22a%22%3A1%7D. An empty map yields an empty body.
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for(Map.Entry<String, String> entry : params.entrySet()){
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            return result.toString();
        }
        private String RequestDataInfo(String _url, String _id,String _json)
        {
            jsonData = _json;
            id = _id;
            String result = "";
            try {
                URL url = new URL(_url);
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                // A JSON of one character or fewer sends no fields at all, as the click report
                // does.
                if(jsonData.length()>1)
                    postDataParams.put("data",jsonData);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 15 seconds, so a stalled server ends in the
                // catch and a null result.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();

                os.close();
                conn.connect();
                // A non-200 status returns the empty string, while an exception returns null;
                // callbacks only log either case.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    if (in != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null)
                            result += line;
                    }
                    in.close();
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG,"AmaCP RequestDataInfo exception " + _url +"," + ex.toString());
                return null;

            }
            return result;
        }
    }
    /**
     * Ids start at 1 and grow with each request; entries stay in the map until Reset clears it.
     */
    public void AddCallbackToCollection(AmaActionCallback callback)
    {
        countCallback ++;
        mapCallback.put(""+countCallback,callback);

    }

// --------------------------------CACHE -------------------------------------------//

    public static final String PREF_AMA_PREFNAME = "AmaCP_Pref";
    /**
     * Holds the URL of the video currently stored in the single video cache file.
     */
    public static final String PREF_AMA_VIDEO_CACHE = "AmaCP_Video";
    public static final String PREF_AMA_INITIAL = "AmaCP_Initialed";
    /**
     * Rotation position among the filtered cross items, kept across launches.
     */
    public static final String PREF_AMA_INDEX = "AmaCP_Index";
    /**
     * Prefix for the rollout decision; the config's index_update is appended so that each config
     * version rolls again.
     */
    public static final String PREF_AMA_ADSTYPE = "AmaCP_AdsType_";
    public static final String PREF_AMA_IMPRESS_TIME_ = "AmaCP_Impress_Time_";
    /**
     * Epoch seconds of the last shown ad, stored as a float and read by the time cap.
     */
    public static final String PREF_AMA_CAPS_CACHE = "AmaCP_Cap_Cache";

    /**
     * Every cache helper uses the same private preferences file; apply writes to disk
     * asynchronously, and the in-memory value is visible to reads straight away.
     */
    private void SetCacheString(String _key, String _value) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(PREF_AMA_PREFNAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(_key, _value);
        editor.apply();
    }

    private void SetCacheInt(String _key, int _value) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(PREF_AMA_PREFNAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(_key, _value);
        editor.apply();
    }

    private void SetCacheFloat(String _key, float _value) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(PREF_AMA_PREFNAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putFloat(_key, _value);
        editor.apply();
    }

    private String GetCacheString(String _key, String _defaultValue) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(PREF_AMA_PREFNAME, mContext.MODE_PRIVATE);
        return sharedpreferences.getString(_key, _defaultValue);
    }

    private int GetCacheInt(String _key, int _defaultValue) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(PREF_AMA_PREFNAME, mContext.MODE_PRIVATE);
        return sharedpreferences.getInt(_key, _defaultValue);
    }

    private float GetCacheFloat(String _key, float _defaultValue) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(PREF_AMA_PREFNAME, mContext.MODE_PRIVATE);
        return sharedpreferences.getFloat(_key, _defaultValue);
    }

// --------------------------------Util -------------------------------------------//

    public static String SERVER_LINK = "https://functions.example/";
    /**
     * Geo lookup endpoint used by CheckCountryAllowShowAds.
     */
    public static String CHECK_IP_LINK = "http://203.0.113.24:8081/geoip?pass=YOUR_GEOIP_PASSWORD";

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private static boolean appInstalledOrNot(String uri) {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }

        return app_installed;
    }
    /**
     * Null bundle ids count as not installed, so such items are kept when filtering.
     */
    public static boolean hasBundleID(String bundleID) {
        if (bundleID == null) return false;
        return appInstalledOrNot(bundleID);
    }
    /**
     * Opens the link with an ACTION_VIEW intent; FLAG_ACTIVITY_NEW_TASK is added because the
     * stored context may not be an activity.
     */
    public static boolean openUrl(final String url) {
        if (url != null) {
            try {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(browserIntent);
            }
            catch(Exception ex)
            {
                getInstance().LogUnityEvent("CROpenURLFailInfo"+ ";url@"+url);
                //limit 100 char
                String mes = String.valueOf(ex.getMessage());
                if(mes.length()>100)
                    mes = mes.substring(0,99);
                getInstance().LogUnityEvent("CRoOpenUrlError"+ ";message@"+mes);

            }

            // Returns true for any non-null link, even when starting the activity failed and only
            // error events were sent.
            return true;
        }

        return false;
    }
    /**
     * All debug output is gated by isShowLog, which ActiveUnity or SetLog sets.
     */
    private void ShowLog(String msg) {
        if (isShowLog) {
            Log.d(TAG, "Native ShowLog: " + msg);
        }
    }
}
