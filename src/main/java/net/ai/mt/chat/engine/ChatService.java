/*
 * Keeps the app's chat engine running in the background as a foreground service with an ongoing,
 * low-importance notification. The static start and stop methods wrap the intent calls. On API 26
 * and above, start uses startForegroundService, and the service must then call startForeground, so
 * both onCreate and onStartCommand post the notification. onCreate also initializes ChatCore with
 * the application context. Binding is not supported.
 */
package net.ai.mt.chat.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class ChatService extends Service {
    private static final String CH_ID="chat_bg"; private static final int CH_NOTI=2001;
    public static void start(Context ctx){
        try{ Intent it=new Intent(ctx, ChatService.class);
            if(Build.VERSION.SDK_INT>=26) ctx.startForegroundService(it); else ctx.startService(it);
        }catch(Throwable ex){ try{ Log.e("ChatService","startForegroundService失败: "+ex.getMessage(), ex);}catch(Throwable __e){} }
    }
    public static void stop(Context ctx){ try{ ctx.stopService(new Intent(ctx, ChatService.class)); }catch(Throwable e){} }
    @Override public IBinder onBind(Intent intent){ return null; }
    @Override public void onCreate(){ super.onCreate(); startForegroundNotice(); ChatCore.init(getApplicationContext()); }
    /**
     * The notice is posted again on every start command, so each startForegroundService call is
     * followed by startForeground. START_STICKY asks the system to recreate the service after it
     * is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId){ startForegroundNotice(); return START_STICKY; }
    @Override public void onDestroy(){ super.onDestroy(); }
    private void startForegroundNotice(){
        try{ NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if(Build.VERSION.SDK_INT>=26){ NotificationChannel ch=new NotificationChannel(CH_ID,"聊天后台运行",NotificationManager.IMPORTANCE_LOW); nm.createNotificationChannel(ch);}
            Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this, CH_ID):new Notification.Builder(this);
            b.setContentTitle("聊天后台运行中").setContentText("切回可继续查看输出").setSmallIcon(android.R.drawable.ic_menu_send).setOngoing(true);
            // CH_NOTI is a fixed id, so repeated calls replace the same notification instead of
            // adding new ones.
            startForeground(CH_NOTI, b.build());
        }catch(Throwable ex){ try{ Log.e("ChatService","前台通知启动失败: "+ex.getMessage(), ex);}catch(Throwable __e){} }
    }
}
