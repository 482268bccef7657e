/*
 * Robolectric tests that drive the app's native plugins through BridgeHarness, which posts each
 * call as the page would and reads the reply that Capacitor sends back to the WebView. Each test
 * starts its own harness, calls a plugin method by plugin id and method name, and then checks the
 * reply data, the intent that was started, the file sizes, or the log. The install-permission flag
 * is shared across tests, so it is reset to denied after every test.
 */
package io.sytarex.words;

import static io.sytarex.words.BridgeHarness.data;
import static io.sytarex.words.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.sytarex.words.wxapi.WXEntryActivity;
import io.sytarex.words.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppPluginsTest {
  /**
   * Writes size zero bytes and returns them, so callers can hash exactly what is on disk.
   */
  private static byte[] write(File file, int size) throws IOException {
    file.getParentFile().mkdirs();
    byte[] bytes = new byte[size];
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    return bytes;
  }

  // Robolectric keeps this flag across tests: set it, and put it back for other tests.
  private static void grant(BridgeHarness app, boolean granted) {
    shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(granted);
  }

  /**
   * Runs after every test, failing ones included, so no test sees an install grant left by an
   * earlier one.
   */
  @After
  public void denyInstalls() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
  }

  /**
   * Use only for calls expected to fail: a success reply has no error object, and the chained
   * optString would then throw.
   */
  private static String installError(BridgeHarness app, JSONObject options) {
    return app.call("ApkInstaller", "install", options).optJSONObject("error").optString("code");
  }

  @Test
  public void layoutIsAnsweredAndPublishedOnce() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    // The layout is read before the listener is added, so the single event expected after pause
    // and resume must equal this answer.
    JSONObject layout = data(app.call("AppLayout", "getLayout", null));
    String id = app.listen("AppLayout", "layoutChanged");
    app.idle(50);
    app.controller.pause().resume();
    app.idle(50);
    assertEquals(1, app.events(id).size());
    assertEquals(layout.toString(), app.events(id).get(0).toString());
  }

  @Test
  public void clearWebViewCacheClearsIt() {
    BridgeHarness.start();
    BridgeHarness app = BridgeHarness.start();
    // Checked first, so the later assertion can only come from the plugin call.
    assertFalse(shadowOf(app.webView()).wasClearCacheCalled());
    assertTrue(data(app.call("StorageCache", "clearWebViewCache", null)).optBoolean("success"));
    assertTrue(shadowOf(app.webView()).didClearCacheIncludeDiskFiles());
  }

  @Test
  public void storageInfoFollowsFiles() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    File cache = app.activity.getCacheDir();
    // The WebView's data sits under the app data directory, which is the parent of the files
    // directory.
    File web = new File(app.activity.getFilesDir().getParentFile(), "app_webview/Default");
    JSONObject before = data(app.call("StorageCache", "getAppStorageInfo", null));
    write(new File(web, "Cache/a"), 1000);
    write(new File(web, "Service Worker/ScriptCache/b"), 300);
    write(new File(web, "Local Storage/Cache"), 20000);
    write(new File(cache, "media_audio_cache/c"), 40);
    write(new File(cache, "other"), 5);
    write(new File(app.activity.getFilesDir(), "f"), 6);
    JSONObject after = data(app.call("StorageCache", "getAppStorageInfo", null));
    String[] keys = {"regenerableCacheBytes", "libraryWebKit", "webviewCache", "cacheDir", "libraryCaches", "filesDir"};
    // Traced from the writes above: webviewCache counts only Cache/a (1000). libraryWebKit counts
    // all three WebView files (1000+300+20000=21300). cacheDir and libraryCaches count 40+5=45.
    // regenerableCacheBytes is 1000+300+40=1340, so Local Storage and the plain cache file are
    // left out.
    long[] grown = {1340, 21300, 1000, 45, 45, 6};
    for (int i = 0; i < keys.length; i++) {
      // Only growth is compared, so files present before the test don't matter; a key missing
      // before counts as 0.
      assertEquals(keys[i], grown[i], after.getLong(keys[i]) - before.optLong(keys[i]));
    }
  }

  @Test
  public void installPermissionIsReportedAndItsSettingsOpened() {
    BridgeHarness app = BridgeHarness.start();
    grant(app, false);
    assertFalse(data(app.call("ApkInstaller", "canRequestPackageInstalls", null)).optBoolean("granted"));
    grant(app, true);
    assertTrue(data(app.call("ApkInstaller", "canRequestPackageInstalls", null)).optBoolean("granted"));

    data(app.call("ApkInstaller", "openInstallPermissionSettings", null));
    Intent intent = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
    assertEquals("package:io.sytarex.words", intent.getDataString());
  }

  @Test
  public void installChecksItsInputAndStartsTheInstaller() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    File apk = new File(app.activity.getFilesDir(), "update.apk");
    byte[] bytes = write(apk, 64);
    // Upper-case hex of the SHA-256, padded to 64 digits so leading zeros survive; the signum of 1
    // keeps the BigInteger positive.
    String sha = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));

    grant(app, false);
    // A blank path is rejected even while permission is denied, so the path is checked before the
    // permission, and the permission before the file's existence.
    assertEquals("APK_PATH_REQUIRED", installError(app, json("path", " ")));
    assertEquals("INSTALL_PERMISSION_REQUIRED", installError(app, json("path", apk.getPath())));
    grant(app, true);
    assertEquals("APK_NOT_FOUND", installError(app, json("path", apk.getPath() + ".x")));
    // Changes the first two hex digits of the correct hash.
    assertEquals("APK_SHA256_MISMATCH", installError(app, json("path", apk.getPath(), "sha256", "00" + sha.substring(2))));

    assertTrue(data(app.call("ApkInstaller", "install", json("path", "file://" + apk.getPath(), "sha256", sha))).optBoolean("success"));
    Intent intent = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // The APK is handed out through the file provider, and the read grant lets the installer open
    // it.
    assertEquals("content://io.sytarex.words.fileprovider/files/update.apk", intent.getDataString());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void wechatEntryActivitiesHandResponsesToThePlugin() {
    BridgeHarness app = BridgeHarness.start();
    // Without initialize, the entry activities would have no plugin to hand responses to.
    data(app.call("CapacitorWechat", "initialize", json("appId", "wx0123456789")));
    Object[][] cases = {{WXEntryActivity.class, new SendAuth.Resp()}, {WXPayEntryActivity.class, new PayResp()}};
    for (Object[] c : cases) {
      Class<? extends Activity> type = (Class<? extends Activity>) c[0];
      BaseResp resp = (BaseResp) c[1];
      Bundle bundle = new Bundle();
      resp.toBundle(bundle);
      // The SDK's token entry, added next to the serialized response, as a real message carries
      // it.
      bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
      MMessageActV2.Args args = new MMessageActV2.Args();
      args.targetPkgName = app.activity.getPackageName();
      args.targetClassName = type.getName();
      args.content = "weixin://resp";
      args.bundle = bundle;
      assertTrue(MMessageActV2.send(app.activity, args));
      // Cleared so that entry 0 is the first line logged by this entry activity.
      ShadowLog.clear();
      // The entry activity is built from the intent that send started, which the activity's shadow
      // recorded.
      Activity entry = Robolectric.buildActivity(type, shadowOf(app.activity).getNextStartedActivity()).create().get();
      assertTrue(entry.isFinishing());
      // No login or payment was requested, so the plugin logs the response type, and the activity
      // still finishes.
      assertEquals("No pending call for response type " + resp.getType(),
          ShadowLog.getLogsForTag("CapacitorWechat").get(0).msg);
    }
  }
}
