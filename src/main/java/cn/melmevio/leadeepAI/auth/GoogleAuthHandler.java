/*
 * Constructor and setupMethodChannel only null-check their argument and register nothing;
 * onActivityResult always returns false, so no request code is consumed.
 */
package cn.melmevio.leadeepAI.auth;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Google 一键登录处理器
 * 
 * Android 端暂未实现，仅作为占位类。
 */
public final class GoogleAuthHandler {


   public final boolean onActivityResult( int requestCode,  int resultCode,  Intent data) {
      return false;
   }

   public final void setupMethodChannel( BinaryMessenger messenger) {
      messenger.getClass();
   }

   public GoogleAuthHandler( Activity activity) {
      super();
      activity.getClass();
   }
}
