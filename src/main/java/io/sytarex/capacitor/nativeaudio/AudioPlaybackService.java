/*
 * Foreground service that keeps audio playback alive and forwards notification actions to
 * NativeAudioPlugin. onCreate registers a receiver for the package-scoped subtitle toggle action
 * and for media-button broadcasts. onStartCommand takes its notification from
 * NativeAudioPlugin.buildNotification, going foreground with it or stopping the service when there
 * is none. onDestroy unregisters the receiver.
 */
package io.sytarex.capacitor.nativeaudio;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

/**
 * 音频播放前台服务，并接收切换字幕和通知栏媒体按钮的广播。
 */
public class AudioPlaybackService extends Service {

    public static final int NOTIFICATION_ID = 7890;
    private BroadcastReceiver subtitleReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        subtitleReceiver = new BroadcastReceiver() {
            // The action is matched against the same package-prefixed string used in the filter;
            // media-button intents are passed on whole, so the plugin can read the key event.
            @Override public void onReceive(Context context, Intent intent) { if (intent != null && (context.getPackageName() + ".ACTION_TOGGLE_SUBTITLES").equals(intent.getAction())) NativeAudioPlugin.toggleSubtitlesActionFromService(); else if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) NativeAudioPlugin.mediaButtonFromService(intent); }
        };
        // Prefixing the action with the package name keeps it distinct from other apps' action
        // strings.
        IntentFilter filter = new IntentFilter(getPackageName() + ".ACTION_TOGGLE_SUBTITLES");
        // The notification's Prev, Play/Pause and Next buttons send media-button broadcasts to
        // this package.
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older versions
        // use the two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(subtitleReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(subtitleReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = NativeAudioPlugin.buildNotification(this);
        if (notification != null) {
            // From Android Q, the media-playback foreground service type is passed along with the
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                );
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } else {
            // 没有可显示的通知时不进入前台，直接停止服务
            stopSelf();
        }
        // START_STICKY: 系统杀死后尝试恢复
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped and
        // the field cleared.
        if (subtitleReceiver != null) { try { unregisterReceiver(subtitleReceiver); } catch (Exception ignored) {} subtitleReceiver = null; }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;  // 非绑定型服务
    }
}
