/*
 * An Application subclass that holds app-wide static settings and shared objects used by the
 * screens, such as the API base URL and the session token used in the advisory list request.
 * onCreate stores the application as the static context, resets the location flag and creates the
 * root BT_application, all before calling super.onCreate. The static accessors therefore return
 * null until the application has been created. The other lifecycle callbacks only log and then
 * defer to the base class.
 */
package com.oblatix;

import android.app.Application;
import android.content.Context;

public class cici_appDelegate extends Application {
    public static String appBuildVersion = "v1.4";
    public static String appName = "CiCi";
    public static String appURL = "https://vendor.example";
    /**
     * Base for API requests. The advisory list screen appends "/?command=..." and its query
     * parameters to it.
     */
    public static String appApiURL = "https://vendor.example/api/cici-v1.3";
    /**
     * The advisory list screen sends this value as the sessionToken query parameter.
     */
    public static String appApiSessionToken = "YOUR_API_SESSION_TOKEN";
    public static String appApiContactUsURL = "http://vendor-web.example/contact-us/";
    public static String appLangFileName = "lang-list-04-25-2016.txt";
    public static String appAppStoreURL = "";
    public static BT_item workingObject = null;
    public static String callNumberRecord = "9999999999";
    public static String callNumberAgency = "9999999999";
    public static String callNumberOther = "5550100101";
    public static String callNumberSpanish = "5550100102";
    public static String callNumberMandarin = "5550100103";
    public static String callNumberVietnamese = "5550100104";
    public static String callNumberJapanese = "5550100105";
    public static String callNumberKorean = "5550100106";
    public static String callNumberRussian = "5550100107";
    public static String callNumberSomali = "5550100108";
    public static String callNumberArabic = "5550100109";
    public static String callNumberGerman = "5550100110";
    public static boolean showDebugInfo = true;
    public static String configurationFileName = "BT_config.txt";
    public static String allowedInputCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-.@!$";
    public static String cachedConfigDataFileName = "cachedAppConfig.txt";
    public static String delegateName = "cici_appDelegate";
    public static Context theContext = null;
    public static Application theApplication = null;

    /**
     * Created once in onCreate. The advisory list screen reads the user guid, app guid and device
     * id from it.
     */
    public static BT_application rootApp = null;
    public static boolean foundUpdatedLocation = false;

    @Override
    public void onCreate() {
        BT_debugger.showIt(delegateName+": onCreate");

        // Stored statically so code without its own Context can reach the application through
        // getContext and getApplication.
        theContext = this;
        theApplication = this;
        foundUpdatedLocation = false;
        rootApp = new BT_application();
        rootApp.setStartLocationUpdates("1");

        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        BT_debugger.showIt(delegateName+": onLowMemory");
        super.onLowMemory();
    }


    @Override
    public void onTerminate() {
        BT_debugger.showIt(delegateName+": onTerminate");
        super.onTerminate();
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        BT_debugger.showIt(delegateName+": onTrimMemory with level: " + level);
    }

    /**
     * Returns the instance stored in onCreate, or null if called before onCreate has run.
     */
    public static Application getApplication() {
        return (theApplication);
    }

    public static Context getContext() {
        return (theContext);
    }
}
