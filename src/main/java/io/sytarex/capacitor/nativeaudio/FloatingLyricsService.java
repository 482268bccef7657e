/*
 * Shows a draggable text panel on top of other apps while the service runs, and lets other code
 * change its text through static methods. onCreate stores the running service in a static field,
 * builds the panel, adds it to the window manager, then reports true to NativeAudioPlugin.
 * onDestroy removes the panel, clears the field and reports false. updateText can be called at any
 * time: the text is kept in a static field so a panel built later starts with it, and a live panel
 * is updated on its own thread.
 */
package io.sytarex.capacitor.nativeaudio;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 悬浮字幕 Service
 * 负责在桌面上创建悬浮窗来显示歌词
 */
public class FloatingLyricsService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only between those two calls.
     */
    private static FloatingLyricsService instance;
    /**
     * Last text passed to updateText; createFloatingView reads it, so text sent before the service
     * starts is shown when the panel appears.
     */
    private static String latestText = "桌面字幕已开启";
    
    private WindowManager windowManager;
    private View floatingView;
    private TextView lyricsTextView;
    private WindowManager.LayoutParams params;

    public static FloatingLyricsService getInstance() {
        return instance;
    }

    /**
     * Saves the text first, then posts the change to the live text view's queue if there is one.
     * The posted task checks again that the same service and view are still current, so a task
     * that runs after onDestroy or after a new panel was built does nothing.
     */
    public static void updateText(String text) {
        latestText = text;
        FloatingLyricsService inst = instance;
        if (inst != null) {
            TextView tv = inst.lyricsTextView;
            if (tv != null) {
                // 切换到主线程确保 TextView.setText 安全
                tv.post(() -> {
                    FloatingLyricsService currentInst = instance;
                    if (currentInst != null && currentInst.lyricsTextView == tv) {
                        tv.setText(text);
                    }
                });
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // 不需要绑定模式
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Kept for the drag handler and for removeView in onDestroy.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createFloatingView();
        
        // Failures in the plugin callback are only printed, so they cannot stop the service from
        // being created.
        try {
            NativeAudioPlugin.onFloatingLyricsStateChanged(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createFloatingView() {
        // 1. 创建容器
        RelativeLayout container = new RelativeLayout(this);
        
        // 2. 设置背景（圆角半透明黑色）
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#C0000000"));
        background.setCornerRadius(dpToPx(8));
        container.setBackground(background);
        container.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        // 3. 创建文本
        lyricsTextView = new TextView(this);
        lyricsTextView.setTextColor(Color.WHITE);
        lyricsTextView.setTextSize(15);
        lyricsTextView.setMaxLines(4);
        lyricsTextView.setEllipsize(TextUtils.TruncateAt.END);
        lyricsTextView.setText(latestText);
        
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Keeps wrapped text from running under the close mark in the top right corner.
        textParams.rightMargin = dpToPx(20); // 给关闭图标留出空间
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lyricsTextView.setLayoutParams(textParams);
        container.addView(lyricsTextView);

        // 4. 添加一个关闭按钮 (右上角的小图标)
        TextView closeBtn = new TextView(this);
        closeBtn.setText("✕");
        closeBtn.setTextColor(Color.parseColor("#80FFFFFF"));
        closeBtn.setTextSize(11);
        closeBtn.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
        // Stopping the service runs onDestroy, which takes the panel off the screen.
        closeBtn.setOnClickListener(v -> stopSelf());
        
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // 稍微外移一点点，显得像个 Badge
        closeParams.topMargin = -dpToPx(6);
        closeParams.rightMargin = -dpToPx(8);
        closeBtn.setLayoutParams(closeParams);
        container.addView(closeBtn);

        floatingView = container;

        // 5. 配置 LayoutParams
        int layoutType;
        // API 26 and above require the overlay window type; older releases use the phone type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath, and FLAG_LAYOUT_NO_LIMITS
        // lets the window be placed partly off screen.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        // With top gravity, y is the distance in pixels from the top edge and x stays 0, so the
        // panel is centered horizontally; the width set below replaces MATCH_PARENT, for example a
        // 1080 px wide screen gives 972 px.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = dpToPx(120); // 默认位置
        
        // 宽度限制在屏幕宽度的 90%
        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);

        // 6. 让悬浮窗可拖动
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            // Window y and raw finger y captured at ACTION_DOWN; each move is measured from them,
            // not from the previous move.
            private int initialY;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialY = params.y;
                        initialTouchY = event.getRawY();
                        // Returning true on DOWN is what makes the view receive the following MOVE
                        // events.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Only the vertical position changes: down at raw y 600 with params.y 300,
                        // then a move to raw y 750, gives a new y of 450.
                        int deltaY = (int) (event.getRawY() - initialTouchY);
                        params.y = initialY + deltaY;
                        
                        // 简单的屏幕边界限制
                        int screenHeight = getResources().getDisplayMetrics().heightPixels;
                        // Holds y between 50 px from the top and 150 px above the bottom; with a
                        // screen height of 2000, a drag to 1900 stops at 1850.
                        if (params.y < 50) params.y = 50;
                        if (params.y > screenHeight - 150) params.y = screenHeight - 150;
                        
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                // Other actions, such as UP, are not consumed.
                return false;
            }
        });

        windowManager.addView(floatingView, params);
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 16 dp gives 44 px and 6 dp gives 17 px (16.5
     * rounded up).
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it, so the
        // panel stays gone until the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because both fields are still null if onCreate did not reach them.
        if (floatingView != null && windowManager != null) {
            windowManager.removeView(floatingView);
        }
        // Cleared so updateText and its pending tasks stop touching this service's view.
        instance = null;
        
        try {
            NativeAudioPlugin.onFloatingLyricsStateChanged(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
