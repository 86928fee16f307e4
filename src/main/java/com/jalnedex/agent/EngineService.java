/*
 * Runs a foreground service whose only job is to keep an ongoing, low-importance notification
 * posted. The static helpers start it, change the notification text, or stop it. The static inst
 * holds the live instance: onCreate sets it, and onDestroy and stopQuiet clear it. As a result,
 * update and stopQuiet do nothing when no service exists. Every failure is caught and then logged
 * or ignored.
 */
package com.jalnedex.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * 前台 service：持有一条常驻通知，抬高进程优先级。
 */
public class EngineService extends Service {
  private static final String CH = "yf_engine";
  private static final int ID = 1002;
  private static EngineService inst;

  @Override public IBinder onBind(Intent intent){ return null; }

  @Override public void onCreate(){
    super.onCreate();
    inst = this;
    try {
      // On API 26+ the channel has to exist before startForeground posts a notification on it.
      // IMPORTANCE_LOW keeps the notification silent.
      if(Build.VERSION.SDK_INT>=26){
        NotificationChannel ch = new NotificationChannel(CH,"AI 运行中",NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
      }
      // A service launched with startForegroundService must call startForeground promptly, which
      // is why this call sits in onCreate.
      startForeground(ID, build("AI 已就绪，随时能问"));
    } catch(Throwable t){ Log.i("YF_ENG","EngineService start fail "+t); }
  }

  /**
   * START_NOT_STICKY means the system does not recreate the service after killing it.
   */
  @Override public int onStartCommand(Intent intent,int flags,int startId){ return START_NOT_STICKY; }
  @Override public void onDestroy(){
    inst = null;
    try { stopForeground(true); } catch(Throwable ignore){}
    super.onDestroy();
  }

  private Notification build(String text){
    Notification.Builder b = Build.VERSION.SDK_INT>=26
        ? new Notification.Builder(this, CH)
        : new Notification.Builder(this);
    b.setContentTitle("星河代理助手").setContentText(text)
     .setSmallIcon(android.R.drawable.stat_notify_chat)
     .setOngoing(true).setOnlyAlertOnce(true);
    return b.build();
  }

  /** 启动前台服务。 */
  static void start(Context c){
    try {
      Intent i = new Intent(c, EngineService.class);
      if(Build.VERSION.SDK_INT>=26) c.startForegroundService(i); else c.startService(i);
    } catch(Throwable t){ Log.i("YF_ENG","EngineService.start fail "+t); }
  }

  /** 更新通知文案 */
  static void update(Context c, String text){
    EngineService s = inst;
    if(s==null) return;
    try {
      NotificationManager nm = (NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);
      // Posting under the same ID replaces the existing notification in place instead of adding a
      // second one.
      nm.notify(ID, s.build(text));
    } catch(Throwable ignore){}
  }

  /** 停止前台服务并移除通知。 */
  static void stopQuiet(){
    EngineService s = inst;
    if(s==null) return;
    try { s.stopForeground(true); s.stopSelf(); } catch(Throwable ignore){}
    // inst is cleared right away here, without waiting for onDestroy, so later update calls stop
    // at once.
    inst = null;
  }

  /** 通过 stopService 停止服务。 */
  static void stop(Context c){
    // Stopping goes through the system, and inst is cleared only when onDestroy runs.
    try { c.stopService(new Intent(c, EngineService.class)); } catch(Throwable ignore){}
  }
}
