/*
 * Bridges crash-reporting calls from Flutter to a native crash reporter picked by a static
 * provider string. setupMethodChannel registers this object as the handler, and onMethodCall sends
 * each method name to a handle* method. Each handler reads its arguments, applies defaults and
 * answers with result.success or result.error. The logging, exception and user-data paths call
 * ensureInitialized first, which runs Companion.initializeSdk once. The static provider and
 * initialized flags are shared by every instance, so the first initialization decides routing for
 * all later calls.
 */
package cn.melmevio.leadeepAI;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import app.badge.CrashReportBridge;
import app.badge.AppLog;
import app.badge.CrashReporterStub;

/**
 * 崩溃上报的 Flutter 通道桥接，按 provider 转发到 Bugly 或外部崩溃上报
 */
public final class CrashManager implements MethodChannel.MethodCallHandler {
   /**
    * Used to read the debuggable flag for initialization and to get the application context for
    * Bugly user data.
    */
   public final Context context;
   /**
    * Static and shared by all instances; it is empty until initializeSdk sets it, and every
    * routing branch compares against it.
    */
   public static String provider;
   /**
    * Null until setupMethodChannel runs; without that call Flutter calls never reach onMethodCall.
    */
   public MethodChannel channel;
   public static final Companion Companion;
   /**
    * Static one-time guard, so a second initializeSdk call from any instance is skipped and only
    * logged.
    */
   public static boolean initialized;

   @Override
   public void onMethodCall( MethodCall call, MethodChannel.Result result) {
      // Both calls throw NullPointerException on a null argument before any dispatch happens.
      call.getClass();
      result.getClass();
      // A null method name is mapped to the empty string, which falls to the default branch and
      // answers notImplemented.
      switch (call.method != null ? call.method : "") {
         case "testCrash":
            handleTestCrash(result);
            break;
         case "initializeBugly":
            handleInitializeBugly(result);
            break;
         case "log":
            handleLog(call, result);
            break;
         case "postException":
            handlePostException(call, result);
            break;
         case "setUserId":
            handleSetUserId(call, result);
            break;
         case "setUserInfo":
            handleSetUserInfo(call, result);
            break;
         default:
            result.notImplemented();
            break;
      }
   }

   public static final String getProvider() {
      return provider;
   }

   public static final boolean isInitialized() {
      return initialized;
   }

   public static final void setInitialized( final boolean value) {
      initialized = value;
   }

   public static final void setProvider( final String value) {
      provider = value;
   }

   public static final class Companion {
      public Companion(  DefaultConstructorMarker constructorMarker) {
         this();
      }

      public final void initialize(  Context context,  boolean debug) {
         context.getClass();
         this.initializeSdk(context, debug);
      }

      public final void initializeSdk(  Context context,  boolean debug) {
         context.getClass();
         // Returns early without touching the provider, so repeated initializeBugly calls from
         // Flutter are harmless.
         if (CrashManager.isInitialized()) {
            AppLog.warn("CrashManager", "⚠️ 崩溃 SDK 已经初始化过，跳过重复初始化 provider=" + CrashManager.getProvider());
            return;
         }

         // The provider is set to "bugly" on every first initialization, so the bugly branch below
         // is the one taken.
         CrashManager.setProvider("bugly");
         String selectedProvider = CrashManager.getProvider();
         if (Intrinsics.areEqual(selectedProvider,  "bugly")) {
            this.initializeBugly(context, debug);
         } else if (Intrinsics.areEqual(selectedProvider,  "external_crash")) {
            CrashReporterStub.INSTANCE.initialize(context);
         }

         // Set even when Bugly setup failed, because initializeBugly catches and logs its own
         // errors instead of throwing.
         CrashManager.setInitialized(true);
         AppLog.info("CrashManager", "✅ 崩溃 SDK 已初始化 provider=" + CrashManager.getProvider());
      }

      public final void initializeBugly(  Context context,  boolean debug) {
         // Catches Throwable, not just Exception, so a missing SDK class or linkage error is
         // logged here instead of crashing startup.
         Throwable failure = null;
         try {
            String appId = "YOUR_BUGLY_APP_ID";
            CrashReportBridge.INSTANCE.initSdk(context, appId, debug);
            AppLog.info("CrashManager", "✅ Bugly 已初始化");
         } catch (final Throwable err) {
            failure = err;
         }

         if (failure != null) {
            AppLog.errorWithThrowable("CrashManager", "Bugly SDK not available or init failed", failure);
         }
      }

      public Companion() {
      }
   }

   public CrashManager( Context context) {
      super();
      context.getClass();
      this.context = context;
   }

   public final void ensureInitialized() {
      if (!initialized) {
         // The debug flag comes from the manifest's debuggable bit, not from the caller.
         boolean debug = (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
         Companion.initializeSdk(this.context,  debug);
      }
   }

   /**
    * Answers TRUE both on a fresh initialization and when initialization already happened and was
    * skipped.
    */
   public final void handleInitializeBugly( MethodChannel.Result result) {
      try {
         boolean debug = (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
         Companion.initializeSdk(this.context,  debug);
         result.success(Boolean.TRUE);
      } catch (final Exception error) {
         AppLog.error("CrashManager",  "❌ 崩溃上报初始化失败: " + error.getMessage());
         // Sends the cause-chain details from buildExceptionMap so the Dart side can see the root
         // failure.
         result.error("INIT_CRASH_REPORTER_ERROR", error.getMessage(), this.buildExceptionMap(error));
      }
   }

   public final void handleTestCrash( MethodChannel.Result result) {
      // The reply is sent first and the crash is posted one second later on the main looper, so
      // Flutter gets the answer before the process dies.
      result.success(Boolean.TRUE);
      (new Handler(Looper.getMainLooper())).postDelayed( () -> runCrashTest(this), 1000L);
   }

   /**
    * With bugly, the test crash is thrown only if testJavaCrash throws. With any other provider it always is.
    */
   public static void runCrashTest(CrashManager manager) {
      if (Intrinsics.areEqual(provider,  "bugly")) {
         Throwable failure = null;
         try {
            CrashReportBridge.INSTANCE.testJavaCrash();
         } catch (final Throwable error) {
            failure = error;
         }

         if (failure != null) {
            throw new RuntimeException("Bugly test crash");
         }
      } else {
         throw new RuntimeException("Crash reporter test crash");
      }

   }

   public final void handleLog( MethodCall call,  MethodChannel.Result result) {
      try {
         // level defaults to "info" and tag to "Flutter"; only message is required.
         String level = call.argument("level");
         if (level == null) {
            level = "info";
         }

         String tag = call.argument("tag");
         if (tag == null) {
            tag = "Flutter";
         }

         String message = call.argument("message");
         if (message == null) {
            // A missing message is answered with an error and nothing is logged.
            result.error("INVALID_ARGUMENTS", "缺少 message 参数", null);
         } else {
            this.logCrash(level, tag, message);
            result.success(Boolean.TRUE);
         }
      } catch (final Exception error) {
         result.error("LOG_ERROR", error.getMessage(), null);
      }

   }

   public final void handlePostException( MethodCall call,  MethodChannel.Result result) {
      try {
         // All three arguments are optional: name defaults to "CustomException", reason to the
         // empty string and callStack to an empty list.
         String name = call.argument("name");
         if (name == null) {
            name = "CustomException";
         }

         String reason = call.argument("reason");
         if (reason == null) {
            reason = "";
         }

         List callStack = call.argument("callStack");
         if (callStack == null) {
            callStack = CollectionsKt.emptyList();
         }

         this.reportException(name, reason, callStack);
         result.success(Boolean.TRUE);
      } catch (final Exception error) {
         result.error("POST_EXCEPTION_ERROR", error.getMessage(), null);
      }

   }

   public final void handleSetUserId( MethodCall call,  MethodChannel.Result result) {
      try {
         Object arguments = call.arguments;
         // setUserId expects the raw channel argument to be the id string itself, not a map; any
         // other type is rejected as missing.
         String userId = arguments instanceof String ? (String)arguments : null;
         if (userId != null) {
            this.setUserId(userId);
            result.success(Boolean.TRUE);
         } else {
            result.error("INVALID_ARGUMENTS", "缺少 userId 参数", null);
         }
      } catch (final Exception error) {
         result.error("SET_USER_ID_ERROR", error.getMessage(), null);
      }

   }

   public final void handleSetUserInfo( MethodCall call,  MethodChannel.Result result) {
      try {
         String userId = call.argument("userId");
         // phone and nickname may be null; they are written only when present.
         String phone = call.argument("phone");
         String nickname = call.argument("nickname");
         if (userId != null) {
            this.setUserInfo(userId, phone, nickname);
            result.success(Boolean.TRUE);
         } else {
            result.error("INVALID_ARGUMENTS", "缺少 userId 参数", null);
         }
      } catch (final Exception error) {
         result.error("SET_USER_INFO_ERROR", error.getMessage(), null);
      }

   }

   public final void logCrash(String level, String tag, String message) {
      this.ensureInitialized();
      // Only the external provider receives the text, formatted like "[warn] [Flutter] msg"; with
      // bugly the line goes to AppLog alone.
      if (Intrinsics.areEqual(provider,  "external_crash")) {
         CrashReporterStub.INSTANCE.logMessage("[" + level + "] [" + tag + "] " + message);
      }

      AppLog.info("CrashManager", "📝 崩溃日志 [" + provider + "] [" + level + "] [" + tag + "] " + message);
   }

   public final void setUserId( String userId) {
      this.ensureInitialized();
      // Any provider other than "bugly", including the empty string, goes to the stub reporter.
      if (Intrinsics.areEqual(provider,  "bugly")) {
         CrashReportBridge.INSTANCE.setUserId(userId);
      } else {
         CrashReporterStub.INSTANCE.setUserId(userId);
      }

      AppLog.info("CrashManager", "✅ 已设置崩溃用户ID: " + userId);
   }

   public final void setUserInfo( String userId,  String phone,  String nickname) {
      this.setUserId(userId);
      if (phone != null) {
         this.setCustomKey("phone", phone);
      }

      if (nickname != null) {
         this.setCustomKey("nickname", nickname);
      }

   }

   public final void setCustomKey( String key,  String value) {
      // Does not call ensureInitialized itself; through setUserInfo, setUserId has already done
      // so.
      if (Intrinsics.areEqual(provider,  "bugly")) {
         CrashReportBridge bugly = CrashReportBridge.INSTANCE;
         // Bugly user data is stored against the application context rather than the held context.
         Context appContext = this.context.getApplicationContext();
         appContext.getClass();
         bugly.putUserData(appContext, key, value);
      } else {
         CrashReporterStub.INSTANCE.setCustomKey(key, value);
      }

      AppLog.info("CrashManager", "✅ 已设置崩溃自定义字段: " + key);
   }

   public final void reportException( String name,  String reason,  List callStack) {
      this.ensureInitialized();
      // Name, reason and stack lines become one message; for example name "E", reason "r" and
      // callStack ["a","b"] give "E: r\na\nb", with no truncation.
      Exception err = new Exception(name + ": " + reason + "\n" + CollectionsKt.joinToString(callStack, "\n", "", "", -1, "...", null));
      if (Intrinsics.areEqual(provider,  "bugly")) {
         CrashReportBridge.INSTANCE.reportError(err);
      } else {
         CrashReporterStub.INSTANCE.reportException(err);
      }

      AppLog.warn("CrashManager", "⚠️ 异常上报 [" + provider + "]: " + name + " - " + reason);
   }

   public final void setupMethodChannel( BinaryMessenger messenger) {
      messenger.getClass();
      // Flutter calls reach this handler only on a channel with exactly this name.
      this.channel = new MethodChannel(messenger, "cn.melmevio.leadeepai/bugly");
      this.channel.setMethodCallHandler(this);
      AppLog.info("CrashManager", "✅ MethodChannel 已设置");
   }

   public static Throwable causeOf(Throwable error) {
      error.getClass();
      // Returns null at the end of the cause chain, which ends the sequence built in
      // buildExceptionMap.
      return error.getCause();
   }

   public final Map buildExceptionMap( Throwable error) {
      // 沿 cause 链找到最底层的异常
      Throwable root = SequencesKt.last(SequencesKt.generateSequence(error, value -> causeOf(value)));
      // With no cause, root is the error itself; null messages become empty strings so every value
      // in the map is non-null.
      return MapsKt.mapOf(
         new Pair[]{
            TuplesKt.to("exception", error.getClass().getName()),
            TuplesKt.to("message", error.getMessage() != null ? error.getMessage() : ""),
            TuplesKt.to("rootException", root.getClass().getName()),
            TuplesKt.to("rootMessage", root.getMessage() != null ? root.getMessage() : ""),
            TuplesKt.to("stackTrace", Log.getStackTraceString(error))
         }
      );
   }

   static {
      // Runs once at class load, so provider is the empty string rather than null before
      // initialization.
      Companion = new Companion(null);
      provider = "";
   }
}
