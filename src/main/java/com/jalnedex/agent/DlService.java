/*
 * Shows a persistent download-progress notification from a foreground service. The static start,
 * update and stop helpers drive it. onCreate registers the channel on API 26+ and goes foreground
 * with an indeterminate bar. Each later update reposts under the same id. The static inst field
 * links the helpers to the live instance.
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

/** 模型下载时的前台服务，用常驻通知显示下载进度。
 *  纯用系统类实现，不依赖 androidx。 */
public class DlService extends Service {

    private static final String CH = "yf_dl";
    private static final int ID = 1001;
    /**
     * Set in onCreate and cleared in onDestroy; update reads it to reach the running service's
     * build method.
     */
    private static DlService inst;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        inst = this;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel c = new NotificationChannel(CH, "模型下载", NotificationManager.IMPORTANCE_LOW);
                c.setShowBadge(false);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(c);
            }
            // Done in onCreate because a service launched with startForegroundService must call
            // startForeground promptly; progress 0 gives the indeterminate bar.
            startForeground(ID, build("正在下载模型", 0));
        } catch (Throwable e) { Log.i("YF_ENG", "DlService start fail " + e); }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }

    @Override public void onDestroy() {
        inst = null;
        try { stopForeground(true); } catch (Throwable ignore) {}
        super.onDestroy();
    }

    /** progress > 0 显示确定进度（封顶 100），否则显示不确定进度条。 */
    private Notification build(String text, int progress) {
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        b.setContentTitle("星禾代理助手").setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setOnlyAlertOnce(true);
        // For example, progress 150 shows 100 of 100, while 0 or a negative value shows an
        // indeterminate bar.
        if (progress > 0) b.setProgress(100, Math.min(progress, 100), false); else b.setProgress(0, 0, true);
        return b.build();
    }

    static void start(Context ctx) {
        try {
            Intent i = new Intent(ctx, DlService.class);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
        } catch (Throwable e) { Log.i("YF_ENG", "DlService.start fail " + e); }
    }

    static void update(Context ctx, String text, int progress) {
        DlService s = inst;
        // Updates that arrive before onCreate or after onDestroy are dropped silently.
        if (s == null) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            // Reusing ID replaces the foreground notification in place, and setOnlyAlertOnce keeps
            // repeated updates from alerting again.
            nm.notify(ID, s.build(text, progress));
        } catch (Throwable e) { Log.i("YF_ENG", "DlService.update fail " + e); }
    }

    static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, DlService.class)); } catch (Throwable ignore) {}
    }
}
