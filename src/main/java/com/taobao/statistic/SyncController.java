/*
 * Coordinates a user-tracking session as a single shared controller. `init` loads the native trace
 * layer, registers a connectivity receiver and starts network-time sync. The `trackEvent`
 * overloads resolve a page name, fill empty fields with "-", record a trace and queue a pooled
 * `EventItem` on `HshaEventQueue`. `enterPage`, `leavePage`, `trackPageSwitch` and `uninit` read
 * and update the page state held by `ConfigManager` to emit lifecycle events such as 2001, 2002,
 * 2003, 4006, 1009 and 1010. `setContext` and an app key must be supplied before `init`, and
 * nothing is queued while `enabled` is false. `uninit` fully releases the shared singletons and
 * may start the upload service, but only once the exit-lock count has dropped to zero or below.
 */
package com.taobao.statistic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.taobao.statistic.internal.tools.TraceCleaner;
import com.taobao.statistic.library.Logger;
import com.taobao.statistic.library.connection.ConnectionChangeReceiver;
import com.taobao.statistic.library.traffic.TrafficManager;
import com.taobao.statistic.library.traffic.TrafficMonitor;
import com.taobao.statistic.util.ConfigReader;
import com.taobao.statistic.util.ConnectionUtils;
import com.taobao.statistic.util.ContextHelper;
import com.taobao.statistic.util.DeviceInfo;
import com.taobao.statistic.util.NameValidator;
import com.taobao.statistic.util.StringUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Package-private controller reached through `getInstance`; every tracking call is routed through
 * it.
 */
class SyncController {
   /**
    * Volatile so the double-checked test in `getInstance` sees a fully built object; `uninit` sets
    * it back to null so the next `getInstance` creates a fresh controller.
    */
   private static volatile SyncController instance = null;
   private static ReentrantLock instanceLock = new ReentrantLock();
   /**
    * Becomes true only after the native layer initialises in `init`; `setEnabled` refuses to turn
    * tracking on while it is false.
    */
   private boolean libraryLoaded = false;
   private Context context = null;
   private boolean perfLogEnabled = true;
   private boolean uploadEnabled = true;
   private SessionManager sessionManager = null;
   private boolean initialized = false;
   private boolean enabled = false;
   private boolean receiverRegistered = false;
   private ConnectionChangeReceiver connectionReceiver = null;
   private String traceFileName = "resource.config";
   /**
    * Counts successful `init` calls, including repeats, minus `uninit` calls; full teardown in
    * `uninit` happens only when this is zero or below after the decrement.
    */
   private int exitLockCount = 0;
   /**
    * Keeps `recordStartup` from counting a launch more than once per init cycle; `uninit` clears
    * it.
    */
   private boolean startupRecorded = false;
   private int uid = 0;
   /**
    * `firstPage` and `lastPageName` pair `trackPageSwitch` with `leavePage`: the first switch
    * takes the page alias as referrer and remembers the page, and leaving a different page re-arms
    * the flag.
    */
   private boolean firstPage = true;
   private String lastPageName = "";
   /**
    * When true, the next `enterPage` emits event 1009 once and clears it; set by `init` from
    * `isFirstLaunch` and by `uninit` after it emits 1010.
    */
   private boolean pendingInitPage = false;
   /**
    * Formats the wall-clock time used only in the internal-client performance log in `enterPage`.
    */
   private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
   /**
    * Set by `switchPage` to the activity it renamed; `enterPage` clears it when a different
    * activity enters.
    */
   private String currentPageName = "";


   /**
    * Uses the same monitor as `removeExitLock`, `getExitLockCount` and `recordStartup`, so the
    * count changes atomically.
    */
   void addExitLock() {
      synchronized(this) {
         ++this.exitLockCount;
         StatLogger.debug("addAExitLock", this.exitLockCount + "");
      }
   }

   void removeExitLock() {
      synchronized(this) {
         --this.exitLockCount;
         StatLogger.debug("removeAExitLock", this.exitLockCount + "");
      }
   }

   /**
    * Read under the lock so `uninit` sees the value just written by `removeExitLock`.
    */
   int getExitLockCount() {
      synchronized(this) {
         StatLogger.debug("getExitLockMount", this.exitLockCount + "");
         return this.exitLockCount;
      }
   }

   boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Double-checked creation: the unlocked null test skips the lock on the common path, and the
    * second test inside the lock stops two threads from each building an instance.
    */
   static SyncController getInstance() {
      if(instance == null) {
         try {
            instanceLock.lock();
            if(instance == null) {
               instance = new SyncController();
            }
         } finally {
            instanceLock.unlock();
         }
      }

      return instance;
   }

   /**
    * Without a loaded native library the flag is forced to false whatever the caller asks, so
    * events are dropped rather than sent to an uninitialised layer.
    */
   void setEnabled(boolean enable) {
      if(!this.libraryLoaded) {
         StatLogger.debug("TBStatistic-setEnable", "So Library doesn't exists!");
         this.enabled = false;
      } else {
         this.enabled = enable;
      }

   }

   /**
    * Sets the flag directly, skipping the native-library check that `setEnabled` applies.
    */
   void setEnabledUnchecked(boolean flag) {
      this.enabled = flag;
   }

   /**
    * `pageName` must be non-null, because `equals` is called on it. If it differs from the value
    * held by `DeviceConfig.getAppVersion()`, a real name emits 1008 for the old value (when that
    * is not empty or "-") and then 1007 for the new one. An empty name or "-" emits only 1008. The
    * name is stored even when it is unchanged, and the method returns true exactly when tracking
    * is enabled.
    */
   boolean trackPageChange(String pageName) {
      boolean ret = false;
      if(this.enabled) {
         String appVersion = DeviceConfig.getAppVersion();
         if(!pageName.equals(appVersion)) {
            if(!StringUtils.isEmpty(pageName) && !pageName.equals("-")) {
               if(!StringUtils.isEmpty(appVersion) && !appVersion.equals("-")) {
                  this.trackEvent("Page_UserTrack", 1008, appVersion);
               }

               this.trackEvent("Page_UserTrack", 1007, pageName);
            } else {
               this.trackEvent("Page_UserTrack", 1008, appVersion);
            }
         }

         ConfigManager.getInstance().setCurrentPage(pageName);
         ret = true;
      }

      return ret;
   }

   /**
    * Uploads only when the library is loaded and tracking is enabled; `upload(false)` is the same
    * call `uninit` uses for its final push.
    */
   void flush() {
      if(this.libraryLoaded) {
         if(this.enabled) {
            StatLogger.debug("TBStatistic", "Flush");
            EventUploader.getInstance().upload(false);
         }
      }
   }

   /**
    * The shorter overloads fill missing arguments with null and funnel into the six-argument
    * version. The overloads taking only an id pass a null page, which that method replaces with
    * the current page.
    */
   void trackEvent(String pageName, int id) {
      this.trackEvent(pageName, id, null);
   }

   void trackEvent(String pageName, int id, Object arg1) {
      this.trackEvent(pageName, id, arg1, null);
   }

   void trackEvent(String pageName, int id, Object arg1, Object arg2) {
      this.trackEvent(pageName, id, arg1, arg2, null);
   }

   void trackEvent(String pageName, int id, Object arg1, Object arg2, Object arg3) {
      this.trackEvent(pageName, id, arg1, arg2, arg3, (String[])null);
   }

   void trackEvent(int id) {
      this.trackEvent(id, null);
   }

   void trackEvent(int id, Object arg1) {
      this.trackEvent(id, arg1, null);
   }

   void trackEvent(int id, Object arg1, Object arg2) {
      this.trackEvent(id, arg1, arg2, null);
   }

   void trackEvent(int id, Object arg1, Object arg2, Object arg3) {
      this.trackEvent(id, arg1, arg2, arg3, (String[])null);
   }

   void trackEvent(int id, Object arg1, Object arg2, Object arg3, String ... args) {
      this.trackEvent(null, id, arg1, arg2, arg3, args);
   }

   /**
    * Takes effect only before `init` has run. `setAppKey` skips an empty key, but the following
    * `DeviceConfig.setAppKey` stores it whatever its value.
    */
   void setUserInfo(String appKey, String appSecret) {
      if(!this.initialized) {
         this.setAppKey(appKey);
         DeviceConfig.setAppKey(appKey);
         DeviceConfig.setAppSecret(appSecret);
      }

   }

   /**
    * Resolves the page as follows. A name without the "Page_" prefix is looked up through
    * `getPageName`. If the lookup gives empty or "-", the raw name is used. The result is then
    * prefixed, so "com.x.Main" mapped to "Home" becomes "Page_Home", and an unmapped one becomes
    * "Page_com.x.Main". A null or empty name falls back to the current page, which is not
    * prefixed.
    */
   void trackEvent(String pageName, int id, Object arg1, Object arg2, Object arg3, String ... args) {
      EventItem item = null;
      // Debug timing starts here, but `onComplete` is called only when an item is actually queued,
      // so dropped events leave an unmatched start.
      if(DeviceConfig.isDebugMode()) {
         TimingStats.getInstance().onStart();
      }

      if(this.enabled) {
         String page = pageName;
         if(!StringUtils.isEmpty(pageName) && !pageName.startsWith("Page_")) {
            page = ConfigManager.getInstance().getPageName(pageName);
         }

         if(StringUtils.isEmpty(page) || page.equals("-")) {
            page = pageName;
         }

         if(!StringUtils.isEmpty(page)) {
            if(!page.startsWith("Page_")) {
               page = "Page_" + page;
            }
         } else {
            page = ConfigManager.getInstance().getCurrentPage();
         }

         // Events whose page cannot be resolved are dropped; in debug mode only a stack trace
         // marks it.
         if(!StringUtils.isEmpty(page) && !page.equals("-")) {
            // Null or empty arguments become "-" so all three value fields always carry text.
            String value1 = StringUtils.toStringValue(arg1);
            String value2 = StringUtils.toStringValue(arg2);
            String value3 = StringUtils.toStringValue(arg3);
            if(StringUtils.isEmpty(value1)) {
               value1 = "-";
            }

            if(StringUtils.isEmpty(value2)) {
               value2 = "-";
            }

            if(StringUtils.isEmpty(value3)) {
               value3 = "-";
            }

            // The trace is recorded before any id-specific check, so a control event lacking a
            // control name still reaches the recorder but is never queued.
            TraceRecorder.getInstance().record(page, id, value1, value2, value3, args);
            // Page control events carry the control name in arg1
            if(id <= 2200 && id >= 2100 && (id & 2100) == 2100) {
               // The bitmask test lets through ids 2100 to 2103, including the action ids used by
               // this class. 2104 fails, for example, because 2104 & 2100 = 2096. The control name
               // is then prefixed with the page, e.g. "Page_Home" and "Buy" give "Page_Home_Buy".
               if(!StringUtils.isEmpty(value1) && !value1.equals("-")) {
                  value1 = page + "_" + value1;
                  String[] extraArgs = null;
                  // A page name starting with "com." is used directly as the activity key for
                  // configured args. A name equal to the current page uses the args of the last
                  // recorded activity, and a null name gets no extra args.
                  if(pageName != null) {
                     if(pageName.startsWith("com.")) {
                        extraArgs = ConfigManager.getInstance().getPageArgs(pageName);
                     } else if(pageName.equals(ConfigManager.getInstance().getCurrentPage())) {
                        extraArgs = ConfigManager.getInstance().getPageArgs(ConfigManager.getInstance().getLastPage());
                     }
                  }

                  String[] mergedArgs = null;
                  if(extraArgs != null) {
                     mergedArgs = ConfigManager.getInstance().extendArgs(extraArgs);
                     if(mergedArgs != null) {
                        // Caller's args first, then the page's configured args
                        if(args != null) {
                           // Worked example: caller args ["a"] with configured args ["x","y"] give
                           // ["a","x","y"]. When the caller passes none, the configured args are
                           // used alone.
                           String[] combined = new String[mergedArgs.length + args.length];
                           System.arraycopy(args, 0, combined, 0, args.length);
                           System.arraycopy(mergedArgs, 0, combined, args.length, mergedArgs.length);
                           mergedArgs = combined;
                        }
                     } else {
                        mergedArgs = args;
                     }
                  } else {
                     mergedArgs = args;
                  }

                  // The pool can be empty; the event is then lost with only a debug log.
                  item = EventItemObjectPool.getInstance().obtain();
                  if(item == null) {
                     StatLogger.debug("EventItemObjectPool", "getItem:null");
                  } else {
                     item.init(page, id, value1, value2, value3, mergedArgs);
                     HshaEventQueue.getInstance().addItem(item);
                     if(DeviceConfig.isDebugMode()) {
                        TimingStats.getInstance().onComplete();
                     }

                     // Stores the page-prefixed control name as the last event id, the same slot
                     // `onSystemBack` overwrites with "Button_SystemBack".
                     ConfigManager.getInstance().setLastEventId(value1);
                  }
               } else if(DeviceConfig.isDebugMode()) {
                  // Creating and catching the exception prints a stack trace to flag misuse
                  // without ever throwing to the caller, and only in debug mode.
                  try {
                     throw new Exception("You have to set a control name to arg1 for the enventID of PAGE_CTL type.");
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }
            } else {
               // Events outside the control range keep the caller's args as given, with no
               // configured page args merged in.
               item = EventItemObjectPool.getInstance().obtain();
               if(item == null) {
                  StatLogger.debug("EventItemObjectPool", "getItem:null");
               } else {
                  item.init(page, id, value1, value2, value3, args);
                  HshaEventQueue.getInstance().addItem(item);
                  if(DeviceConfig.isDebugMode()) {
                     TimingStats.getInstance().onComplete();
                  }
               }
            }
         } else if(DeviceConfig.isDebugMode()) {
            try {
               throw new Exception("The page's name must be defined.");
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      }

   }

   /**
    * Maps the activity to its configured page name and hands both to `enterPage`; an empty
    * activity name is ignored.
    */
   void enterPageByClass(String activityName, String ... args) {
      if(!StringUtils.isEmpty(activityName)) {
         String pageName = ConfigManager.getInstance().getPageName(activityName);
         StatLogger.debug("getPageByClassName", pageName);
         this.enterPage(activityName, pageName, args);
      }

   }

   void enterPage(String activityName, String pageName, String ... args) {
      // Consumes the pending flag before anything else, so the 1009 event precedes this page's
      // events even when the page name turns out to be invalid.
      if(this.pendingInitPage) {
         this.trackEvent("Page_UsertrackInitPage", 1009);
         this.pendingInitPage = false;
      }

      if(StringUtils.isEmpty(pageName)) {
         StatLogger.info("TBStatistic", "Page name is unvalid.");
      } else {
         String _pageName = pageName;
         if(!pageName.startsWith("Page_")) {
            _pageName = "Page_" + pageName;
         }

         // Without an activity name only the prefixing above happens, and no page-entry event is
         // emitted.
         if(!StringUtils.isEmpty(activityName)) {
            // Outside a session, entering a different activity first closes the previous one
            // through `leavePage`, so its duration (2002) is logged before the new entry.
            if(!StringUtils.isEmpty(ConfigManager.getInstance().getCurrentPage())) {
               String lastActivity = ConfigManager.getInstance().getLastPage();
               if(!ConfigManager.getInstance().isInSession() && !activityName.equals(lastActivity)) {
                  this.leavePage(lastActivity, new String[0]);
               }
            }

            // The referrer is the page alias when the same activity re-enters, and otherwise the
            // page current before this entry; "-" is used when neither is known.
            String lastPage = "";
            if(ConfigManager.getInstance().getActivityName().equals(activityName)) {
               lastPage = ConfigManager.getInstance().getPageAlias();
            } else {
               lastPage = ConfigManager.getInstance().getCurrentPage();
            }

            if(StringUtils.isEmpty(lastPage)) {
               lastPage = "-";
            }

            String param1 = ConfigManager.getInstance().getPageSuffix();
            if(StringUtils.isEmpty(param1)) {
               param1 = "-";
            }

            // Both times are measured back from now. For example, start=1000 and now=1500 give
            // param2 "500", while end=0 leaves param3 "-". Event 2003 is sent only if at least one
            // time is positive.
            long start = ConfigManager.getInstance().getStartTime();
            long end = ConfigManager.getInstance().getEndTime();
            String param2 = "-";
            String param3 = "-";
            if(start > 0L || end > 0L) {
               long systemTime = System.currentTimeMillis();
               if(start > 0L) {
                  param2 = "" + (systemTime - start);
               }

               if(end > 0L) {
                  param3 = "" + (systemTime - end);
               }

               this.trackEvent(_pageName, 2003, param2, param3);
               // The timing line is logged only for internal clients, detected in
               // `checkInternalClient`.
               if(this.perfLogEnabled) {
                  Date now = new Date(System.currentTimeMillis());
                  String nowTime = this.timeFormat.format(now);
                  if(DeviceConfig.isInternalClient()) {
                     StatLogger.debug("PerfActivity", nowTime + "|" + activityName + "|" + param3);
                  }
               }
            }

            ConfigManager.getInstance().setPageStart(activityName, _pageName);
            if(!this.currentPageName.equals(activityName)) {
               this.currentPageName = "";
            }

            // Same caller-first merge as in `trackEvent`, but keyed by the activity name.
            String[] extraArgs = ConfigManager.getInstance().getPageArgs(activityName);
            String[] mergedArgs = null;
            if(extraArgs != null) {
               mergedArgs = ConfigManager.getInstance().extendArgs(extraArgs);
               if(mergedArgs != null) {
                  // Caller's args first, then the page's configured args
                  if(args != null) {
                     String[] combined = new String[mergedArgs.length + args.length];
                     System.arraycopy(args, 0, combined, 0, args.length);
                     System.arraycopy(mergedArgs, 0, combined, args.length, mergedArgs.length);
                     mergedArgs = combined;
                  }
               } else {
                  mergedArgs = args;
               }
            } else {
               mergedArgs = args;
            }

            // Returning from background logs 2001 under the previous page with "Page_Background"
            // as its first value. It adds 1009 unless this is a first launch, then resets the page
            // timer. A normal entry logs 2001 under the new page with the previous page as
            // referrer.
            if(ConfigManager.getInstance().isBackground()) {
               this.trackEvent(lastPage, 2001, "Page_Background", param1, ConfigManager.getInstance().getPageIndex(), mergedArgs);
               if(!ContextHelper.isFirstLaunch(this.context)) {
                  this.trackEvent(lastPage, 1009);
               }

               ConfigManager.getInstance().resetPageTimer();
            } else {
               this.trackEvent(_pageName, 2001, lastPage, param1, ConfigManager.getInstance().getPageIndex(), mergedArgs);
            }

            // Until `recordStartup` has run, the page timer is reset on every entry.
            if(!this.startupRecorded) {
               ConfigManager.getInstance().resetPageTimer();
            }
         }
      }

   }

   /**
    * Logs the time spent on a page, plus traffic and session totals when the app appears to be
    * going to background. Only pages that `ConfigManager` reports as tracked are handled.
    */
   void leavePage(String pageName, String ... args) {
      boolean isAppInBackground = false;
      if(this.context != null) {
         // Treats the app as backgrounded when the application context's package name differs from
         // this context's package name.
         isAppInBackground = !ContextHelper.getApplicationContext(this.context).getPackageName().equals(this.context.getPackageName());
      }

      if(!StringUtils.isEmpty(pageName) && ConfigManager.getInstance().isPageTracked(pageName)) {
         // `firstPage` is false only after `trackPageSwitch` has run. Leaving a page other than
         // the one it remembered emits a closing 4006 and re-arms `firstPage`.
         if(!this.firstPage && !this.lastPageName.equals(pageName)) {
            this.firstPage = true;
            String currentPage = ConfigManager.getInstance().getCurrentPage();
            String referrer = ConfigManager.getInstance().getPreviousPageName();
            this.trackEvent(currentPage, 4006, currentPage, referrer);
         }

         // Stays 0 when no traffic manager exists, so event 2002 then carries a zero byte count.
         long totalBytes = 0L;
         TrafficManager trafficManager = TrafficMonitor.getInstance().getTrafficManager();
         if(trafficManager != null) {
            totalBytes = trafficManager.getMobileBytes() + trafficManager.getWifiBytes();
            long mobileRx = trafficManager.getMobileRxBytes();
            long mobileTx = trafficManager.getMobileTxBytes();
            long wifiRx = trafficManager.getWifiRxBytes();
            long wifiTx = trafficManager.getWifiTxBytes();
            StatLogger.debug("PageTrafficStatistic", String.format("Total:%dB Mobile(Rx:%dB,Tx:%dB) Wifi(Rx:%dB Tx:%dB)", totalBytes, mobileRx, mobileTx, wifiRx, wifiTx));
         }

         long timeDuration = ConfigManager.getInstance().getPageDuration(pageName);
         // In background the duration goes under the last activity, and session length (1010) and
         // traffic (4007) are added unless this is a first launch. The timer is then cleared and
         // queued events are flushed.
         if(isAppInBackground) {
            String lastActivity = ConfigManager.getInstance().getLastPage();
            if(StringUtils.isEmpty(lastActivity)) {
               lastActivity = "-";
            }

            if(timeDuration > 0L) {
               this.trackEvent(lastActivity, 2002, timeDuration + "", totalBytes, "", args);
            }

            if(!ContextHelper.isFirstLaunch(this.context)) {
               this.trackEvent(lastActivity, 1010, ConfigManager.getInstance().getSessionDuration());
               this.recordTrafficStats();
            }

            ConfigManager.getInstance().clearPageTimer();
            this.flush();
         } else if(timeDuration > 0L) {
            this.trackEvent(pageName, 2002, timeDuration + "", totalBytes, "", args);
         }
      }

   }

   /**
    * Emits 2004 only when the activity maps to a page, `ConfigManager` reports its elapsed time as
    * valid, and that time is positive.
    */
   void reportPageDuration(String activityName, String ... args) {
      String pageName = ConfigManager.getInstance().getPageName(activityName);
      long duration = ConfigManager.getInstance().getPageElapsed(activityName);
      if(!StringUtils.isEmpty(pageName) && ConfigManager.getInstance().isPageElapsedValid(activityName)) {
         if(duration > 0L) {
            this.trackEvent(pageName, 2004, duration + "", "", "", args);
         }

      }
   }

   /**
    * Renames the page for an activity mid-visit and resets the traffic counters.
    */
   void switchPage(String activityName, String pageName) {
      String _pageName = pageName;
      if(!StringUtils.isEmpty(pageName) && !pageName.startsWith("Page_")) {
         _pageName = "Page_" + pageName;
      }

      ConfigManager.getInstance().setPageName(activityName, _pageName);
      TrafficMonitor.getInstance().resetTraffic();
      this.currentPageName = activityName;
   }

   void setChannel(String channel) {
      if(!StringUtils.isEmpty(channel)) {
         int pos = channel.indexOf("@");
         if(pos > 0) {
            DeviceConfig.setTag(channel);
            DeviceConfig.setChannel(channel.substring(0, pos));
            StatLogger.debug("setChannel", channel.substring(0, pos));
         } else {
            DeviceConfig.setChannel(channel);
            StatLogger.debug("setChannel", channel);
         }
      }

   }

   void setAppKey(String appKey) {
      if(!StringUtils.isEmpty(appKey)) {
         DeviceConfig.setAppKey(appKey);
         StatLogger.debug("setAppkey", appKey);
      }

   }

   /**
    * Enables logging only if called before `init` has completed.
    */
   void commitSettings() {
      if(!this.initialized) {
         StatLogger.setLogEnabled(true);
      }

   }

   /**
    * Debug mode and logging can only be switched on before `init`; later calls do nothing.
    */
   void enableWithSettings() {
      if(!this.initialized) {
         DeviceConfig.setDebugMode(true);
         this.commitSettings();
         StatLogger.setEnabled(true);
      }

   }

   /**
    * Sets the shared upload-disabled flag and clears `uploadEnabled`, so `startUploadService` does
    * nothing at `uninit`.
    */
   void disableUpload() {
      SessionManager.setUploadDisabled(true);
      StatLogger.info("upload", "disabled");
      this.disableUploadService();
   }

   void disableUploadService() {
      this.uploadEnabled = false;
      StatLogger.info("uploadService", "disabled");
   }

   /**
    * Returns the count before incrementing: 0 on the first run, higher afterwards, and -1 with no
    * context. `commit` writes synchronously, so the new value is stored before the caller uses the
    * old one.
    */
   private int incrementStartCount(Context context) {
      SharedPreferences preferences = null;
      int count = -1;
      if(context != null) {
         preferences = context.getSharedPreferences("usertrackstartedcount", Context.MODE_PRIVATE);
         count = preferences.getInt("usertrackstartedcount", 0);
         SharedPreferences.Editor editor = preferences.edit();
         editor.putInt("usertrackstartedcount", count + 1);
         editor.commit();
      }

      return count;
   }

   /**
    * Does nothing while tracking is disabled; the handler uses the context given to `setContext`.
    */
   void enableCrashHandler(Activity activity, TBS.OnCrashCaughtListener listener, int priority, int iv, String name, int pos) {
      if(this.enabled) {
         CrashHandler.getInstance().enable(this.context, activity, priority, iv, name, pos).setListener(listener);
         StatLogger.info("TurnCrashHandler", "On");
      }

   }

   /**
    * Both timing helpers log event 4008 under "Page_UserTrack", with the caller's page carried as
    * a "category=" arg rather than as the event page.
    */
   void trackContinue(String pageName, String key, long iv, long size, boolean canCache) {
      this.trackEvent("Page_UserTrack", 4008, key, iv, size, new String[]{"continue=" + canCache, "category=" + pageName});
   }

   void trackTiming(String pageName, String key, long iv, long size, String time1, String time2, boolean canCache) {
      this.trackEvent("Page_UserTrack", 4008, key, iv, size, new String[]{"start=" + time1, "finish=" + time2, "continue=" + canCache, "category=" + pageName});
   }

   /**
    * An empty name or one that `NameValidator` rejects keeps the previous trace file name,
    * "resource.config" unless changed.
    */
   void setTraceFileName(String fileName) {
      if(!StringUtils.isEmpty(fileName)) {
         if(NameValidator.isValidFileName(fileName)) {
            this.traceFileName = fileName;
            return;
         }
      }

      if(DeviceConfig.isDebugMode()) {
         try {
            throw new Exception("Invalid file name.");
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Called by a repeat `init` to reset page state, traffic counters and debug timing before
    * traces are flushed.
    */
   void endSession() {
      ConfigManager.getInstance().resetState();
      TrafficMonitor.getInstance().resetTraffic();
      if(DeviceConfig.isDebugMode()) {
         TimingStats.getInstance().reset();
      }

      TraceRecorder.getInstance().flushTraces();
   }

   void onSystemBack() {
      ConfigManager.getInstance().setLastEventId("Button_SystemBack");
   }

   /**
    * Action events use 2101 for start, 2103 for end and 2102 for result. For example, category
    * "Pay" and title "Submit" give arg1 "Pay-Submit", which `trackEvent` turns into
    * "Page_X_Pay-Submit". An empty title is passed through unchanged, so the control event is then
    * dropped.
    */
   void trackActionStart(String pageName, String category, String title) {
      this.trackEvent(pageName, 2101, !StringUtils.isEmpty(title)?category + "-" + title:title);
   }

   void trackActionStartNamed(String category, String title) {
      String _title = title;
      if(!StringUtils.isEmpty(title)) {
         _title = category + "-" + title;
      }

      this.trackEvent(ConfigManager.getInstance().getCurrentPage(), 2101, _title);
   }

   void trackActionEnd(String pageName, String category, String title) {
      this.trackEvent(pageName, 2103, !StringUtils.isEmpty(title)?category + "-" + title:title);
   }

   void trackActionEndNamed(String category, String title) {
      String _title = title;
      if(!StringUtils.isEmpty(title)) {
         _title = category + "-" + title;
      }

      this.trackEvent(ConfigManager.getInstance().getCurrentPage(), 2103, _title);
   }

   /**
    * The result id travels in the third value, while the second becomes "-".
    */
   void trackActionResult(String pageName, String category, String title, int id) {
      this.trackEvent(pageName, 2102, !StringUtils.isEmpty(title)?category + "-" + title:title, null, id + "");
   }

   void trackActionResult(String category, String title, int id) {
      String _title = title;
      if(!StringUtils.isEmpty(title)) {
         _title = category + "-" + title;
      }

      this.trackEvent(ConfigManager.getInstance().getCurrentPage(), 2102, _title, null, id + "");
   }

   /**
    * Empty values are ignored rather than sent as "-".
    */
   void trackUserId(String info) {
      if(!StringUtils.isEmpty(info)) {
         this.trackEvent("Page_UserTrack", 4002, info);
      }

   }

   void trackSessionId(String sid) {
      if(!StringUtils.isEmpty(sid)) {
         this.trackEvent("Page_UserTrack", 4003, sid);
      }

   }

   void trackUserNick(String userNick) {
      if(!StringUtils.isEmpty(userNick)) {
         this.trackEvent("Page_UserTrack", 4004, userNick);
      }

   }

   /**
    * An empty value is replaced with "Empty" before URL encoding, so the property is always sent.
    */
   void trackUserProperty(String name, String info) {
      if(StringUtils.isEmpty(info)) {
         info = "Empty";
      }

      this.trackEvent("Page_UserTrack", 4005, name, URLEncoder.encode(info));
   }

   void trackUrlAccess(String info, String url) {
      if(!StringUtils.isEmpty(url)) {
         this.trackEvent("Page_UserTrack", 5001, info, URLEncoder.encode(url));
      }

   }

   void trackSwitch(String flag) {
      this.trackEvent("Page_UserTrack", 1006, flag);
   }

   /**
    * Returns null when no context has been set.
    */
   String[] getNetworks() {
      String[] networks = null;
      if(this.context != null) {
         networks = ConnectionUtils.getNetworkList(this.context);
      }

      return networks;
   }

   void setPageArgs(String activityName, String ... args) {
      ConfigManager.getInstance().setPageArgs(activityName, args);
   }

   /**
    * The event is logged under the page that was current before the switch. The first switch after
    * `firstPage` is set takes the page alias as referrer and remembers that page for `leavePage`.
    * Later switches use the previous page name. The new page is stored as referrer before the
    * event is sent.
    */
   void trackPageSwitch(String currentPage) {
      if(!StringUtils.isEmpty(currentPage)) {
         String lastPage = ConfigManager.getInstance().getCurrentPage();
         String referrer = "";
         if(this.firstPage) {
            referrer = ConfigManager.getInstance().getPageAlias();
            this.lastPageName = ConfigManager.getInstance().getLastPageName();
            this.firstPage = false;
         } else {
            referrer = ConfigManager.getInstance().getPreviousPageName();
         }

         ConfigManager.getInstance().setReferrer(currentPage);
         this.trackEvent(lastPage, 4006, currentPage, referrer);
      }

   }

   void uploadPending() {
      EventUploader.getInstance().uploadEvents();
   }

   void setContext(Context context) {
      this.context = context;
   }

   /**
    * Detects an internal client by whether the YTS class can be loaded. A missing class prints a
    * stack trace and returns false.
    */
   private boolean checkInternalClient() {
      try {
         Class<?> ytsClass = Class.forName("com.taobao.statistic.YTS");
         if(ytsClass != null) {
            DeviceConfig.markInternalClient();
            StatLogger.debug("RuntimeInfo", "IsInternalClient=True");
            return true;
         }
      } catch (ClassNotFoundException ex) {
         ex.printStackTrace();
      }

      return false;
   }

   /**
    * Result codes, also passed to the listener: 0 means ready (first init or repeat), 1 means no
    * context, 2 means no app key, and 3 means native init failed or the trace file name was empty.
    * For code 2 the listener is notified inside `checkAppKey`. A repeat call ends the current
    * session, takes another exit lock and records startup, which does nothing if startup is
    * already recorded.
    */
   int init(TBS.OnInitFinishListener listener) {
      if(this.initialized) {
         this.endSession();
         this.addExitLock();
         this.recordStartup();
         if(listener != null) {
            listener.onFinish(0);
         }

         return 0;
      } else {
         if(this.context == null) {
            StatLogger.error("Context", "is null");
            if(listener != null) {
               listener.onFinish(1);
            }

            StatLogger.info("init", "1");
            return 1;
         } else {
            StatLogger.debug("TBStatistic", "Start to init.");
            if(this.checkAppKey(listener)) {
               // Any running upload service is stopped before the native layer opens the trace
               // file.
               this.stopUploadService();
               if(!StringUtils.isEmpty(this.traceFileName) && NDKIIPLayer.java_side_init(this.context)) {
                  DeviceConfig.ConfigStrings.setAppKey(ConfigReader.getAppKey(this.context));
                  DeviceConfig.ConfigStrings.setAppSecret(ConfigReader.getAppSecret(this.context));
                  if(this.checkInternalClient()) {
                     TraceCleaner.clean();
                  }

                  this.pendingInitPage = ContextHelper.isFirstLaunch(this.context);
                  StatLogger.debug("Traces filename.", this.traceFileName);
                  NDKIIPLayer.Init(2048L, 10240L, this.context.getPackageName(), this.traceFileName);
                  // Must precede `setEnabled(true)`, which otherwise forces tracking off.
                  this.libraryLoaded = true;
                  this.setEnabled(true);
                  this.registerConnectionReceiver(this.context);
                  NetworkTimestamp.getInstance().setListener(DelayEventItemPool.getInstance());
                  NetworkTimestamp.getInstance().startSync();
                  ConfigManager.getInstance().setContext(this.context);
                  this.sessionManager = SessionManager.getInstance();
                  SessionRegistry.getInstance().bindSession(this.sessionManager);
                  // Tracking is already enabled here, so the startup events below (1002/1003 and
                  // 1009) are queued rather than dropped.
                  this.initialized = true;
                  this.recordStartup();
                  if(!ContextHelper.isFirstLaunch(this.context)) {
                     this.trackEvent("Page_UsertrackInitPage", 1009);
                  }

                  if(listener != null) {
                     listener.onFinish(0);
                  }

                  // Events buffered in the delay pool are flushed only after the listener reports
                  // success.
                  DelayEventItemPool.getInstance().flush();
                  this.addExitLock();
                  return 0;
               } else {
                  // Native init failed, so tracking is disabled and the controller is marked
                  // initialised.
                  this.libraryLoaded = false;
                  this.setEnabled(false);
                  this.initialized = true;
                  if(listener != null) {
                     listener.onFinish(3);
                  }

                  StatLogger.info("init", "3");
                  return 3;
               }
            } else {
               StatLogger.info("init", "2");
               return 2;
            }
         }
      }
   }

   private void stopUploadService() {
      if(DeviceInfo.isServiceRunning(this.context, Yolanda.class.getName())) {
         Intent intent = new Intent(this.context, Yolanda.class);
         this.context.stopService(intent);
         StatLogger.debug("TBStatistic", "CloseService");
      }

   }

   /**
    * "-" counts as a missing key just like an empty one.
    */
   private boolean checkAppKey(TBS.OnInitFinishListener listener) {
      StatLogger.debug("AndroidSystemVersion", DeviceInfo.getSdkVersion() + "");
      String appKey = DeviceConfig.getAppKey();
      if(!StringUtils.isEmpty(appKey) && !appKey.equals("-")) {
         return true;
      } else {
         StatLogger.debug("TBStatistic", "Appkey is empty!");
         if(DeviceConfig.isDebugMode()) {
            try {
               throw new Exception("Please use the method setKey to set a valid appkey.");
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         if(listener != null) {
            listener.onFinish(2);
         }

         return false;
      }
   }

   /**
    * Registers once per controller. The app uid goes to `TrafficMonitor`, and connectivity changes
    * are forwarded to both `ConfigManager` and `TrafficMonitor`.
    */
   private void registerConnectionReceiver(Context context) {
      if(context != null && !this.receiverRegistered) {
         this.uid = context.getApplicationInfo().uid;
         TrafficMonitor.getInstance().setUid(this.uid);
         IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
         this.connectionReceiver = new ConnectionChangeReceiver();
         this.connectionReceiver.addListener(ConfigManager.getInstance()).addListener(TrafficMonitor.getInstance());
         this.connectionReceiver.init(this.context);
         context.registerReceiver(this.connectionReceiver, filter);
         this.receiverRegistered = true;
         StatLogger.debug("TBStatistic", "registerReceiver");
      }

   }

   /**
    * Runs under the instance lock. The first-ever start emits 1002 and later starts emit 1003.
    * `startupRecorded` is set even without a context, so no further attempt is made until `uninit`
    * clears it.
    */
   private void recordStartup() {
      synchronized(this) {
         if(!this.startupRecorded && this.context != null) {
            int count = this.incrementStartCount(this.context);
            if(count == 0) {
               this.trackEvent("Page_UsertrackInitPage", 1002);
            } else if(count > 0) {
               this.trackEvent("Page_UsertrackInitPage", 1003);
            }
         }

         this.startupRecorded = true;
      }
   }

   private void unregisterConnectionReceiver(Context context) {
      if(context != null && this.receiverRegistered) {
         context.unregisterReceiver(this.connectionReceiver);
         this.receiverRegistered = false;
         StatLogger.debug("TBStatistic", "unregisterReceiver");
      }

   }

   /**
    * Acts only after a successful native init. While other exit locks remain it stops the queue
    * and pushes pending events but keeps the controller alive. Otherwise it tears everything down
    * and clears the singleton.
    */
   void uninit() {
      Logger.info("TBStatistic", "uninit");
      if(this.initialized && this.libraryLoaded) {
         this.removeExitLock();
         this.startupRecorded = false;
         // 1010 is sent once per init cycle; setting `pendingInitPage` means the next `enterPage`
         // or `init` emits the matching 1009.
         if(!this.pendingInitPage) {
            this.trackEvent("Page_UsertrackUninitPage", 1010, ConfigManager.getInstance().getSessionDuration() + "");
            this.pendingInitPage = true;
         }

         this.trackEvent(ConfigManager.getInstance().getCurrentPage(), 1004, ConfigManager.getInstance().getPageCount() + "");
         if(this.getExitLockCount() > 0) {
            this.recordTrafficStats();
            HshaEventQueue.getInstance().stop();
            EventUploader.getInstance().upload(false);
            EventUploader.getInstance().cancelUpload();
            if(DeviceConfig.isDebugMode()) {
               StatLogger.debug("PerformanceInfo", "commitEvent:" + TimingStats.getInstance().getSummary());
               StatLogger.debug("PerformanceInfo", "Upload:" + TimingStats.getInstance().getTaskSummary());
            }

            HshaEventQueue.getInstance().clearThread();
            TimingStats.getInstance().reset();
            TimingStats.getInstance().clearInstance();
         } else {
            this.unregisterConnectionReceiver(this.context);
            HshaEventQueue.getInstance().setEnabled(false);
            this.recordTrafficStats();
            HshaEventQueue.getInstance().stop();
            this.flush();
            if(DeviceConfig.isDebugMode()) {
               StatLogger.debug("PerformanceInfo", "commitEvent:" + TimingStats.getInstance().getSummary());
               StatLogger.debug("PerformanceInfo", "Upload:" + TimingStats.getInstance().getTaskSummary());
            }

            // The trace size must be read before `Uninit` closes the native layer.
            long tracePackageSize = NDKIIPLayer.GetTracePackageSize();
            NDKIIPLayer.Uninit();
            // The upload service is skipped only when there are no traces and the network time has
            // synced; otherwise it starts.
            if(tracePackageSize == 0L && NetworkTimestamp.getInstance().isSynced()) {
               StatLogger.debug("TBStatistic", "Skip to start upload service,because the traces file size is equals 0.");
            } else {
               this.startUploadService();
            }

            NetworkTimestamp.getInstance().setSyncStopped(true);
            NetworkTimestamp.reset();
            ConfigManager.getInstance().release();
            SessionManager.release();
            EventUploader.release();
            TrafficMonitor.getInstance().release();
            if(DeviceConfig.isDebugMode()) {
               TimingStats.getInstance().clearInstance();
            }

            HshaEventQueue.getInstance().reset();
            DelayEventItemPool.getInstance().reset();
            this.enabled = false;
            this.initialized = false;
            // Clearing the static reference makes the next `getInstance` build a new controller,
            // with `initialized` and `libraryLoaded` false.
            instance = null;
            StatLogger.debug("TBStatistic", "uninit success");
         }
      }

   }

   /**
    * Takes a baseline, then logs 4007 with total, mobile and wifi bytes as values and the rx/tx
    * split as args. For example, mobile 300 and wifi 700 give a total of "1000".
    */
   private void recordTrafficStats() {
      TrafficMonitor.getInstance().recordBaseline();
      long mobileTotal = TrafficMonitor.getInstance().getMobileTotalBytes();
      long wifiTotal = TrafficMonitor.getInstance().getWifiTotalBytes();
      long total = mobileTotal + wifiTotal;
      long mobileRx = TrafficMonitor.getInstance().getMobileRxBytes();
      long mobileTx = TrafficMonitor.getInstance().getMobileTxBytes();
      long wifiRx = TrafficMonitor.getInstance().getWifiRxBytes();
      long wifiTx = TrafficMonitor.getInstance().getWifiTxBytes();
      this.trackEvent("Page_UsertrackUninitPage", 4007, total + "", mobileTotal + "", wifiTotal + "", new String[]{"mobile_rx=" + mobileRx, "mobile_tx=" + mobileTx, "wifi_rx=" + wifiRx, "wifi_tx=" + wifiTx});
      StatLogger.debug("Traffic", String.format("Total:%dB(Mobile:%dB,Wifi:%dB) Mobile(Rx:%dB,Tx:%dB) Wifi(Rx:%dB Tx:%dB)", total, mobileTotal, wifiTotal, mobileRx, mobileTx, wifiRx, wifiTx));
   }

   /**
    * With unsynced network time it passes mode 1, the session id and the delay-pool logs, and only
    * when both a buffer and a non-empty session id exist. With synced time it passes mode 0 and
    * the trace file name.
    */
   private void startUploadService() {
      if(this.uploadEnabled) {
         if(this.context != null) {
            StatLogger.debug("TBStatistic", "NetworkTimestamp status = " + NetworkTimestamp.getInstance().isSynced());
            if(!NetworkTimestamp.getInstance().isSynced()) {
               ArrayList<String> tracesBuffer = DelayEventItemPool.getInstance().collectLogs();
               if(tracesBuffer != null) {
                  StatLogger.debug("TBStatistic", "TracesBufferSize = " + tracesBuffer.size());
                  if(ConfigManager.getInstance().hasSession()) {
                     StatLogger.debug("TBStatistic", "Session is created");
                     String sessionId = ConfigManager.getInstance().getSessionId();
                     if(!StringUtils.isEmpty(sessionId)) {
                        Intent intent = new Intent(this.context, Yolanda.class);
                        intent.putExtra("filename", this.traceFileName);
                        intent.putExtra("sessionstring", sessionId);
                        intent.putStringArrayListExtra("tracesbuffer", tracesBuffer);
                        intent.putExtra("startservicemode", 1);
                        this.context.startService(intent);
                        StatLogger.debug("TBStatistic", "Open upload service.[Get network timestamp fail!]");
                     }
                  }
               }
            } else {
               Intent uploadIntent = (new Intent(this.context, Yolanda.class)).putExtra("startservicemode", 0).putExtra("filename", this.traceFileName);
               this.context.startService(uploadIntent);
               StatLogger.debug("TBStatistic", "Open upload service.[Get network timestamp success!]");
            }

         }
      }
   }
}
