/*
 * Hosts the Capacitor web app and adds native behaviour around it: it registers plugins before the
 * bridge starts, mirrors the system font scale into the WebView text zoom, and turns hardware keys
 * into page-turn events on the article reader. JavaScript talks back through the AndroidBridge
 * object. That object reads the current zoom and writes the volume-key and listening-mode flags
 * that dispatchKeyEvent consults. A zoom change is a two-step handshake: the page is told a change
 * is coming, and only after that script returns is the new zoom applied and announced. After each
 * install or update the WebView cache is cleared once.
 */
package io.sytarex.words;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import io.sytarex.words.plugins.autoclipboard.AutoClipboardPlugin;
import io.sytarex.words.plugins.layout.AppLayoutPlugin;
import io.sytarex.words.plugins.storagecache.StorageCachePlugin;

/**
 * MainActivity for Capacitor-based Words Android App
 * Uses WebView zoom for text scaling
 */
public class MainActivity extends BridgeActivity {

    /**
     * SharedPreferences file and key that hold the version-and-update-time key of the last install
     * whose web cache was cleared.
     */
    private static final String WEB_ASSET_PREFS = "web_asset_cache";
    private static final String LAST_INSTALL_KEY = "last_install_key";

    /**
     * Last zoom percentage applied to the WebView; volatile because the JavaScript interface reads
     * it from a thread other than the UI thread.
     */
    private volatile int currentTextZoom = 100;
    /**
     * Incremented on every sync; a pending callback applies its zoom only if no newer sync has
     * happened since.
     */
    private int textZoomRevision;
    /**
     * Set while a zoom change has been announced but not yet applied, so a later sync that finds
     * the zoom already correct still sends the changed event.
     */
    private boolean textZoomUpdatePending;
    
    // 音量键翻页设置
    private volatile boolean isVolumeKeyPageTurnEnabled = false;
    /**
     * Written from JavaScript through the bridge; read on every key event.
     */
    private volatile boolean isListeningPracticeModeEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, where the bridge is created and
        // registered plugins are picked up.
        registerApkInstallerPluginIfEnabled();
        // Register AutoClipboardPlugin before super.onCreate() so Capacitor can discover it
        registerPlugin(AutoClipboardPlugin.class);
        // Register StorageCachePlugin
        registerPlugin(StorageCachePlugin.class);
        // Register AppLayoutPlugin
        registerPlugin(AppLayoutPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs only after super.onCreate, because before that the WebView does not exist and the
        // sync returns early.
        syncSystemTextZoom();
        
        clearWebViewCacheAfterInstallIfNeeded();
        
        // Set up WebView bridge
        setupWebViewBridge();
    }

    @Override
    public void onResume() {
        // Picks up a font scale changed in system settings while the activity was in the
        // background.
        syncSystemTextZoom();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Handles a font-scale change delivered as a configuration change without the activity
        // being recreated.
        syncSystemTextZoom();
    }

    private void syncSystemTextZoom() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        final WebView webView = getBridge().getWebView();
        
        // The scale is truncated to a percentage, so 1.5 gives 150 and 0.5 gives 50; the floor of
        // 1 keeps the zoom positive.
        int systemZoom = Math.max(1, (int)(getResources().getConfiguration().fontScale * 100));
        // Each call claims a new revision; the callback below compares against it to drop stale
        // requests.
        int revision = ++textZoomRevision;

        // Lowers the WebView minimum font sizes to 1 so small text follows the zoom instead of
        // being held at a floor.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        // Zoom already matches, so no handshake is needed; but if an earlier announced change was
        // superseded before its callback applied it, the page still gets its changed event here.
        if (webView.getSettings().getTextZoom() == systemZoom) {
            currentTextZoom = systemZoom;
            webView.getSettings().setTextZoom(systemZoom);
            if (textZoomUpdatePending) {
                textZoomUpdatePending = false;
                notifyTextZoomChanged(webView, systemZoom);
            }
            return;
        }

        // 先通知页面即将变更缩放，脚本执行后再应用新的缩放（仅当期间没有更新的请求时）
        textZoomUpdatePending = true;
        // Example: zoom 100, system 150. The will-change event is dispatched, and when that script
        // completes the callback sets zoom 150 and sends nativeTextZoomChanged with detail 150,
        // unless another sync bumped the revision in between or the activity is closing.
        webView.evaluateJavascript(
            "window.dispatchEvent(new Event('nativeTextZoomWillChange'))",
            result -> {
                if (revision != textZoomRevision || isFinishing() || isDestroyed()) return;
                textZoomUpdatePending = false;
                currentTextZoom = systemZoom;
                webView.getSettings().setTextZoom(systemZoom);
                notifyTextZoomChanged(webView, systemZoom);
            });
    }

    /**
     * The applied percentage becomes the event detail, e.g. detail:150.
     */
    private void notifyTextZoomChanged(final WebView webView, final int systemZoom) {
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('nativeTextZoomChanged',{detail:" + systemZoom + "}))",
            null);
    }

    /**
     * Set up WebView JavaScript bridge
     */
    private void setupWebViewBridge() {
        // Exposes an anonymous object as window.AndroidBridge, where only methods annotated with
        // JavascriptInterface are callable from the page; failures are logged so the activity
        // still starts without the bridge.
        try {
            WebView webView = getBridge().getWebView();
            if (webView == null) return;

            // Add JavaScript bridge for text zoom and page-turn settings
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public int getTextZoom() {
                    // Returns the last applied zoom rather than the system value, so the page sees
                    // the zoom it is actually rendered at.
                    return currentTextZoom;
                }

                @JavascriptInterface
                public void setVolumeKeyPageTurnEnabled(boolean enabled) {
                    isVolumeKeyPageTurnEnabled = enabled;
                }

                @JavascriptInterface
                public void setListeningPracticeModeEnabled(boolean enabled) {
                    isListeningPracticeModeEnabled = enabled;
                }
            }, "AndroidBridge");
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to setup WebView bridge", e);
        }
    }

    /**
     * 拦截音量键事件
     * 音量键默认用于调节系统音量，但当音量键翻页功能开启时，
     * 在文章阅读页面中将其用于翻页
     * 
     * 物理按键（包括D-pad）用于翻页：
     * - KEY_PAGE_DOWN (93) / KEYCODE_DPAD_RIGHT (22) / KEYCODE_DPAD_DOWN (20) / 音量-：下一页
     * - KEY_PAGE_UP (92) / KEYCODE_DPAD_LEFT (21) / KEYCODE_DPAD_UP (19) / 音量+：上一页
     * - KEYCODE_MEDIA_NEXT (87)：下一个
     * - KEYCODE_MEDIA_PREVIOUS (88)：上一个
     * - 媒体键：听力练习模式关闭时用于翻页，开启时不处理
     * - KEYCODE_ENTER / KEYCODE_DPAD_CENTER：默认系统行为（不处理）
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // 音量键
        boolean isVolumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
                              keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        
        // 物理按键：D-pad、Page Up/Down
        boolean isDpadOrPageKey = keyCode == KeyEvent.KEYCODE_PAGE_DOWN || 
                                  keyCode == KeyEvent.KEYCODE_PAGE_UP ||
                                  keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || 
                                  keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                                  keyCode == KeyEvent.KEYCODE_DPAD_DOWN || 
                                  keyCode == KeyEvent.KEYCODE_DPAD_UP;

        // 耳机/播放控制键：Media Next/Previous
        boolean isMediaKey = keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                             keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        boolean isListeningMediaKey = isMediaKey && !isListeningPracticeModeEnabled;
        
        // 处理音量键翻页
        boolean shouldInterceptVolumeKey = isVolumeKey && isVolumeKeyPageTurnEnabled;
        
        // 处理物理按键翻页（D-pad和Page Up/Down始终拦截，用于翻页）
        boolean shouldInterceptPhysicalKey = isDpadOrPageKey;

        // Outside the reader page every key falls through to the default handling, so volume keys
        // still change the volume elsewhere.
        if (shouldInterceptVolumeKey || shouldInterceptPhysicalKey || isListeningMediaKey) {
            // 检查当前页面是否是文章阅读页面
            // 通过检查 WebView 的 URL 来判断是否在 #/vocab/reader/:articleId 页面
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // The reader route is detected by substring, so a hash URL such as
                // .../#/vocab/reader/42 matches.
                String currentUrl = webView.getUrl();
                // 如果 URL 包含 /vocab/reader/，说明在文章阅读页面
                if (currentUrl != null && currentUrl.contains("/vocab/reader/")) {
                    // Both the down and up events of an intercepted key are consumed on the reader
                    // page, but only the down event sends a page turn, so one press turns one
                    // page; e.g. DPAD_UP maps to prev and MEDIA_NEXT to next, since any key
                    // outside the prev list is next.
                    if (action == KeyEvent.ACTION_DOWN) {
                        // 触发翻页事件
                        String direction = 
                            (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                             keyCode == KeyEvent.KEYCODE_PAGE_UP || 
                             keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                             keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                             keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) ? "prev" : "next";
                        
                        // Volume keys raise volumeKeyPageTurn, while D-pad, page and media keys
                        // all raise physicalKeyPageTurn, so the page can tell the sources apart.
                        String eventName = shouldInterceptVolumeKey && !isDpadOrPageKey
                            ? "volumeKeyPageTurn"
                            : "physicalKeyPageTurn";
                        webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('" + eventName + "', { detail: '" + direction + "' }))",
                            null
                        );
                    }
                    // 按键在文章阅读页面中被拦截，不触发系统默认行为
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The plugin is loaded by name, so builds without the class still compile; with the flag on, a
     * missing class aborts startup with IllegalStateException instead of running without the
     * installer.
     */
    private void registerApkInstallerPluginIfEnabled() {
        if (!BuildConfig.APK_INSTALLER_ENABLED) return;
        try {
            Class<?> pluginClass = Class.forName("io.sytarex.words.plugins.apkinstaller.ApkInstallerPlugin");
            registerPlugin(pluginClass.asSubclass(Plugin.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("ApkInstallerPlugin is enabled but not included in this build", e);
        }
    }

    /**
     * Builds a key from the version code and the package's last update time, e.g. version 32
     * updated at time T gives "32:T". Only when it differs from the stored key is the cache
     * cleared, the page reloaded and the key saved, so this happens once per install or update,
     * reinstalls of the same version included.
     */
    private void clearWebViewCacheAfterInstallIfNeeded() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String installKey = BuildConfig.VERSION_CODE + ":" + packageInfo.lastUpdateTime;
            SharedPreferences prefs = getSharedPreferences(WEB_ASSET_PREFS, MODE_PRIVATE);
            String lastInstallKey = prefs.getString(LAST_INSTALL_KEY, "");
            if (installKey.equals(lastInstallKey)) return;

            getBridge().getWebView().clearCache(true);
            getBridge().getWebView().reload();
            // Saved only after clearing, so a failure before this point retries on the next
            // launch.
            prefs.edit().putString(LAST_INSTALL_KEY, installKey).apply();
        } catch (Exception e) {
            Log.w("MainActivity", "Failed to clear WebView cache after install", e);
        }
    }
}
