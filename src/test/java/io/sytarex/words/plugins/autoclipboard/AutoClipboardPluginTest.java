/*
 * Checks that the AutoClipboard plugin publishes clipboardChange when the window gains focus, and
 * only when the clipboard text differs from the last text it published. Focus is driven through
 * the activity controller, and events are read from a listener registered via BridgeHarness.
 */
package io.sytarex.words.plugins.autoclipboard;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import io.sytarex.words.BridgeHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoClipboardPluginTest {
  @Test
  public void publishesClipboardTextWhenTheWindowGainsFocusAndOnlyNewText() {
    ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("word", "serendipity"));

    BridgeHarness app = BridgeHarness.start();
    String listener = app.listen("AutoClipboard", "clipboardChange");
    // Text already on the clipboard at start is not sent until the window gains focus.
    app.idle(50);
    assertEquals(0, app.events(listener).size());
    app.controller.windowFocusChanged(true);
    assertEquals("serendipity", app.awaitEvents(listener, 1).get(0).optString("text"));

    // Losing and regaining focus with the same text yields no second event.
    app.controller.windowFocusChanged(false).windowFocusChanged(true);
    app.idle(50);
    assertEquals(1, app.events(listener).size());

    clipboard.setPrimaryClip(ClipData.newPlainText("word", "ephemeral"));
    app.controller.windowFocusChanged(false).windowFocusChanged(true);
    // New text followed by refocus becomes the second event.
    assertEquals("ephemeral", app.awaitEvents(listener, 2).get(1).optString("text"));
  }
}
