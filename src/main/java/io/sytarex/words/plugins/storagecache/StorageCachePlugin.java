/*
 * Capacitor plugin that clears the WebView cache and reports app storage use in bytes. Sizes come
 * from recursive file walks. getDirSize counts every file under a path. getMatchingDirSize counts
 * only files under directories named in REGENERABLE_WEBVIEW_DIRECTORIES, and that total, plus the
 * media audio cache, becomes regenerableCacheBytes. Paths that are missing or unreadable add zero
 * instead of failing.
 */
package io.sytarex.words.plugins.storagecache;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "StorageCache")
public class StorageCachePlugin extends Plugin {
  /**
   * Names are matched exactly and case-sensitively against a single directory name, not against a
   * path.
   */
  private static final Set<String> REGENERABLE_WEBVIEW_DIRECTORIES = new HashSet<>(
    Arrays.asList("Cache", "Code Cache", "GPUCache", "CacheStorage", "ScriptCache", "ServiceWorkerRegistrations", "OfflineWebApplicationCache")
  );

  @PluginMethod
  public void clearWebViewCache(PluginCall call) {
    // WebView methods must be called on the UI thread, so the call resolves or rejects from inside
    // this runnable.
    getActivity().runOnUiThread(() -> {
      try {
        // Passing true also removes the cache's files on disk, not only the in-memory cache.
        getBridge().getWebView().clearCache(true);
        JSObject response = new JSObject();
        response.put("success", true);
        call.resolve(response);
      } catch (Exception e) {
        call.reject("Failed to clear WebView cache: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void getAppStorageInfo(PluginCall call) {
    try {
      Context context = getContext();
      JSObject result = new JSObject();

      File filesDir = context.getFilesDir();
      result.put("filesDir", getDirSize(filesDir));

      File cacheDir = context.getCacheDir();
      result.put("cacheDir", getDirSize(cacheDir));

      // Returns null when external storage is unavailable; the key is then left out of the result
      // rather than set to zero.
      File externalFilesDir = context.getExternalFilesDir(null);
      if (externalFilesDir != null) {
        result.put("externalFilesDir", getDirSize(externalFilesDir));
      }

      File externalCacheDir = context.getExternalCacheDir();
      if (externalCacheDir != null) {
        result.put("externalCacheDir", getDirSize(externalCacheDir));
      }

      // The app data directory is taken to be the parent of filesDir; if it has none, every
      // WebView key and both regenerable keys are missing.
      File dataDir = filesDir.getParentFile();
      if (dataDir != null) {
        File webviewDir = new File(dataDir, "app_webview");
        long regenerableWebviewBytes = getMatchingDirSize(webviewDir, false);
        long mediaCacheBytes = getDirSize(new File(cacheDir, "media_audio_cache"));

        result.put("libraryWebKit", getDirSize(webviewDir));
        result.put("webviewDefault", getDirSize(new File(webviewDir, "Default")));
        // The two-level relative path resolves to the Cache folder inside Default.
        result.put("webviewCache", getDirSize(new File(webviewDir, "Default/Cache")));

        // For example, 3000 bytes under app_webview/Default/Cache plus 500 bytes of media cache
        // gives 3500.
        result.put("regenerableCacheBytes", regenerableWebviewBytes + mediaCacheBytes);
        result.put("regenerableCacheIncludesDirectoryCache", false);
      }

      // Walks cacheDir again instead of reusing the earlier size; the external cache is added only
      // when it exists.
      long appCacheBytes = getDirSize(cacheDir);
      if (externalCacheDir != null) {
        appCacheBytes += getDirSize(externalCacheDir);
      }
      result.put("libraryCaches", appCacheBytes);

      // Reports the same filesDir total that is already stored under "filesDir".
      result.put("libraryNoCloud", getDirSize(filesDir));

      call.resolve(result);
    } catch (Exception e) {
      call.reject("Failed to get storage info: " + e.getMessage());
    }
  }

  private long getDirSize(File dir) {
    if (dir == null || !dir.exists()) return 0;
    if (dir.isFile()) return dir.length();

    long size = 0;
    // listFiles returns null for an unreadable directory, which then counts as zero.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          size += getDirSize(file);
        } else {
          size += file.length();
        }
      }
    }
    return size;
  }

  // Sums the sizes of files that lie inside a directory named in REGENERABLE_WEBVIEW_DIRECTORIES, at any depth.
  private long getMatchingDirSize(File dir, boolean inMatchingDirectory) {
    if (dir == null || !dir.exists()) return 0;

    // Once a matching directory is entered, the flag is handed down, so
    // app_webview/Default/Cache/js/x counts while a plain file named Cache does not.
    boolean matches = inMatchingDirectory
      || (dir.isDirectory() && REGENERABLE_WEBVIEW_DIRECTORIES.contains(dir.getName()));

    if (dir.isFile()) {
      return matches ? dir.length() : 0;
    }

    long size = 0;
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        size += getMatchingDirSize(file, matches);
      }
    }
    return size;
  }
}
