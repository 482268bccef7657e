/*
 * Robolectric tests of three MainActivity jobs, each starting its own BridgeHarness: text zoom
 * that follows the system font scale, key presses that turn reader pages, and a WebView cache
 * clear that runs once per install. The test calls into the page's AndroidBridge interface through
 * androidBridge. press sends key events and reads back the scripts the harness records as sent to
 * the WebView, so each check is made on the JavaScript the activity emits.
 */
package io.sytarex.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
  /**
   * Finds the method by name alone and invokes the first public match with the boxed arguments, so
   * overloaded names would be ambiguous. An unknown name fails the test with the name as its
   * message.
   */
  private static Object androidBridge(BridgeHarness app, String method, Object... args) throws Exception {
    Object bridge = shadowOf(app.webView()).getJavascriptInterface("AndroidBridge");
    for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
      if (m.getName().equals(method)) return m.invoke(bridge, args);
    }
    throw new AssertionError(method);
  }

  /** Presses and releases a key; returns the page-turn script it gave, or null. */
  private static String press(BridgeHarness app, int keyCode) {
    int before = app.scripts().size();
    boolean taken = app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    List<String> scripts = app.scripts();
    // Only a script added since the key went down counts. If several were added, the last one is
    // taken.
    String script = scripts.size() > before ? scripts.get(scripts.size() - 1) : null;
    // Ties consumption to output: dispatchKeyEvent for the down event must return true exactly
    // when a script appeared, so a swallowed key with no page turn fails here.
    assertEquals(keyCode + " " + script, script != null, taken);
    return script;
  }

  @Test
  public void textZoomFollowsFontScaleAfterThePageIsWarned() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    Configuration config = new Configuration(app.activity.getResources().getConfiguration());
    config.fontScale = 1.5f;
    // The zoom is not applied yet. The page is first warned with nativeTextZoomWillChange, and the
    // zoom stays at 100.
    app.controller.configurationChange(config);
    assertTrue(app.scripts().contains("window.dispatchEvent(new Event('nativeTextZoomWillChange'))"));
    assertEquals(100, app.webView().getSettings().getTextZoom());

    // Once the harness runs the one matching warning script with a null result, the zoom becomes
    // 1.5 × 100 = 150 and the page gets nativeTextZoomChanged with that value.
    assertEquals(1, app.runScripts("nativeTextZoomWillChange", "null"));
    assertEquals(150, app.webView().getSettings().getTextZoom());
    assertTrue(app.scripts().contains(
        "window.dispatchEvent(new CustomEvent('nativeTextZoomChanged',{detail:150}))"));
    assertEquals(150, androidBridge(app, "getTextZoom"));
  }

  @Test
  public void keysTurnPagesOnlyOnTheReader() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    app.webView().loadUrl("http://localhost/#/vocab/reader/7");
    // On the reader route, volume keys are not taken until the page enables them.
    assertNull(press(app, KeyEvent.KEYCODE_VOLUME_DOWN));
    androidBridge(app, "setVolumeKeyPageTurnEnabled", true);
    assertTrue(press(app, KeyEvent.KEYCODE_VOLUME_DOWN).contains("'volumeKeyPageTurn', { detail: 'next' }"));
    assertTrue(press(app, KeyEvent.KEYCODE_DPAD_LEFT).contains("'physicalKeyPageTurn', { detail: 'prev' }"));
    assertTrue(press(app, KeyEvent.KEYCODE_MEDIA_NEXT).contains("'physicalKeyPageTurn', { detail: 'next' }"));
    // In listening practice mode a media-next key is no longer consumed as a page turn.
    androidBridge(app, "setListeningPracticeModeEnabled", true);
    assertNull(press(app, KeyEvent.KEYCODE_MEDIA_NEXT));

    // Off the reader route, neither d-pad nor volume keys are taken, even with volume page turns
    // still enabled.
    app.webView().loadUrl("http://localhost/#/vocab/list");
    assertNull(press(app, KeyEvent.KEYCODE_DPAD_LEFT));
    assertNull(press(app, KeyEvent.KEYCODE_VOLUME_DOWN));
  }

  @Test
  public void webViewCacheIsClearedOncePerInstallKey() {
    assertTrue(shadowOf(BridgeHarness.start().webView()).wasClearCacheCalled());
    // A second start with the same install does not clear again, so the marker survives between
    // starts in one test.
    assertFalse(shadowOf(BridgeHarness.start().webView()).wasClearCacheCalled());
    BridgeHarness app = BridgeHarness.start();
    // Moving lastUpdateTime forward by 1000 ms gives a new install key, so the next start clears
    // the cache once more.
    shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo(app.activity.getPackageName())
        .lastUpdateTime += 1000;
    assertTrue(shadowOf(BridgeHarness.start().webView()).wasClearCacheCalled());
  }
}
