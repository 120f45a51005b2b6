/*
 * Runs a background loop inside a started service that posts a notification every 10 seconds;
 * tapping the notification opens IndexActivity. onStartCommand creates and starts the single
 * MessageThread. onDestroy clears its isRunning flag and interrupts it, so the loop ends. Each
 * notification takes the next value of notificationCount as its id, so the notifications pile up
 * instead of replacing one another.
 */
package com.garnevex.xxwulian.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garnevex.xxwulian.R;

public class TipService extends Service{
    /**
     * Only MessageThread reads and increments this, giving ids 0, 1, 2 and so on under the same
     * tag.
     */
    int notificationCount=0;
    MessageThread messageThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One thread per service: a further start command keeps the running one; onDestroy stops it.
        if (messageThread == null) {
            messageThread = new MessageThread();
            messageThread.isRunning  = true;
            messageThread.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (messageThread != null) {
            // The flag is cleared before the interrupt. When the interrupted sleep throws and the
            // catch returns to the loop test, isRunning is already false and run() ends.
            messageThread.isRunning = false;
            messageThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * This is an inner, non-static thread, so it can call the service's getSystemService and
     * getResources and use TipService.this as the Context.
     */
    class MessageThread extends Thread {
        public volatile boolean isRunning = true;

        @Override
        public void run(){
            while (isRunning) {
                try {
                    Thread.sleep(10000);// 线程暂停10秒，单位毫秒

                    Log.d("TipService","MessageThread");
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    String channelId = "CHANNEL_ID";
                    String channelName="会话类型";
                    Intent intent = new Intent(TipService.this, IndexActivity.class);
                    // FLAG_IMMUTABLE is required when targeting Android 12 and later. Since the
                    // intent and request code 0 are the same on each pass, the system hands back a
                    // matching PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(TipService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    // 实例化Notification.Builder，设置属性

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(TipService.this)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)) // 要显示的大图标
                            .setSmallIcon(R.mipmap.ic_launcher)// 要显示的小图标
                            .setContentText("sss")// 内容文本
                            .setContentTitle("...") // 显示标题
                            .setSubText("sss") // 内容文本之下的附加文本
                            .setTicker("ss") // 通知显示的时候，状态栏上显示的信息
                            .setPriority(NotificationCompat.PRIORITY_HIGH)// 设置该通知优先级
                            .setOngoing(true) // 设置不能被滑动删除
                            .setWhen(System.currentTimeMillis())// 设置要显示的时间
                            .setShowWhen(true) // 显示发送时间，直到用户查看通知为止
                            .setAutoCancel(true)// 自动销毁选项，点击后自动销毁
                            .setDefaults(NotificationCompat.DEFAULT_SOUND)// 使用默认提示音
                            .setContentIntent(pendingIntent)// 设置点击后执行的事件
                            .setFullScreenIntent(pendingIntent, true);// 直接打开活动
                    // Notification channels exist from Android 8.0 (API 26) on, and there the
                    // builder must name a channel or the notification is not shown. Creating the
                    // channel again each tick with the same id does not add a second channel.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                        builder.setChannelId(channelId);
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                        manager.createNotificationChannel(notificationChannel);

                    }
                    Notification notification=builder.build();
                    // The fixed tag plus an ever-growing id makes every tick post a new
                    // notification. Because setOngoing(true) is set, the user cannot swipe these
                    // notifications away.
                    manager.notify(channelId, notificationCount++,notification);


                } catch (Exception e) {
                    // Any failure is printed and the loop goes on to the next 10 second wait,
                    // unless onDestroy cleared isRunning (its interrupt ends the wait).
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returning null means a bind yields no IBinder, so the loop is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This returns a constant and reads nothing from a server.
     */
    public String getServerMessage(){
            return "yes";
    }

}
