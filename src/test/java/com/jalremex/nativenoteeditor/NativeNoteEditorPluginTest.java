/*
 * Drives the note editor plugin through the bridge harness under Robolectric and inspects the
 * sheet it shows as a dialog. The one test opens the editor with a title, draft text and two
 * colour options. It walks the dialog's view tree to find the text field, the swatches and the
 * save control, then settles the pending open first by saving and later by pressing back. Along
 * the way it checks that a second open is refused while a sheet shows, and that the activity's
 * soft input mode returns to the host's value after each sheet closes, including one reopened
 * before the previous close restored it.
 */
package com.jalremex.nativenoteeditor;

import static io.sytarex.words.BridgeHarness.data;
import static io.sytarex.words.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import io.sytarex.words.BridgeHarness;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeNoteEditorPluginTest {
  /**
   * Depth-first, parent before children and children in index order, so list positions follow the
   * layout order that the swatch indexes below depend on.
   */
  private static void collect(View view, List<View> views) {
    views.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }
  }

  /**
   * Waits up to 10 s for a showing dialog that is not previous; passing the last sheet keeps an
   * older dialog from satisfying the wait.
   */
  private static Dialog showing(BridgeHarness app, Dialog previous) {
    assertTrue(app.waitFor(() -> {
      Dialog latest = ShadowDialog.getLatestDialog();
      return latest != null && latest != previous && latest.isShowing();
    }, 10_000));
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void opensSheetAndResolvesSaveOrCancelWithTextAndColour() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    // Read before any open, so every later check compares against the host's own value.
    int hostMode = app.activity.getWindow().getAttributes().softInputMode;
    JSONArray colours = new JSONArray()
        .put(json("value", "yellow", "color", "#ffeb3b", "label", "Yellow"))
        .put(json("value", "blue", "color", "#2196f3", "label", "Blue"));
    // Posted rather than called because this open replies only when the sheet closes; the id is
    // kept and its reply awaited after the save click.
    String first = app.post("NativeNoteEditor", "open", json("title", "Note", "initialText", "draft", "colorOptions", colours));
    Dialog dialog = showing(app, null);

    List<View> views = new ArrayList<>();
    collect(dialog.getWindow().getDecorView(), views);
    List<String> texts = new ArrayList<>();
    List<View> swatches = new ArrayList<>();
    EditText input = null;
    View save = null;
    for (View view : views) {
      // EditText is tested first because it is itself a TextView, so without the else the field's
      // text would land in texts.
      if (view instanceof EditText) input = (EditText) view;
      else if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
      // Any view with a content description counts as a swatch, so the sheet may carry no other
      // described view for the count of 2 to hold.
      if (view.getContentDescription() != null) swatches.add(view);
      // The control labelled 保存 is the one whose click resolves the open with action save.
      if (view instanceof TextView && "保存".contentEquals(((TextView) view).getText())) save = view;
    }
    assertTrue(texts.toString(), texts.contains("Note"));
    assertEquals("draft", input.getText().toString());
    assertEquals(2, swatches.size());
    assertEquals("Blue", swatches.get(1).getContentDescription());

    // The first sheet is still showing, so this open fails at once instead of waiting.
    JSONObject second = app.call("NativeNoteEditor", "open", json());
    assertFalse(second.toString(), second.optBoolean("success"));

    // Text and colour are changed before saving, so the reply must carry the edited values and not
    // the initial ones.
    input.setText("typed");
    swatches.get(1).performClick();
    save.performClick();
    JSONObject saved = data(app.awaitReply(first));
    assertEquals("save", saved.getString("action"));
    assertEquals("typed", saved.getString("text"));
    assertEquals("blue", saved.getString("color"));
    app.idle(300);
    assertFalse(dialog.isShowing());
    assertEquals(hostMode, app.activity.getWindow().getAttributes().softInputMode);

    // With no swatch clicked, the cancel reply keeps the initial text and the first option,
    // yellow.
    String third = app.post("NativeNoteEditor", "open", json("initialText", "keep", "colorOptions", colours));
    showing(app, dialog).onBackPressed();
    JSONObject cancelled = data(app.awaitReply(third));
    assertEquals("cancel", cancelled.getString("action"));
    assertEquals("keep", cancelled.getString("text"));
    assertEquals("yellow", cancelled.getString("color"));
    app.idle(300);
    assertEquals(hostMode, app.activity.getWindow().getAttributes().softInputMode);

    // Reopened after a dismiss but before its delayed restore: the host keeps adjust-nothing while
    // the sheet shows, and gets its own mode back when the sheet closes.
    app.post("NativeNoteEditor", "open", json());
    Dialog closing = showing(app, ShadowDialog.getLatestDialog());
    closing.onBackPressed();
    // Advances only 100 ms, short of the 300 ms the other checks allow, so the delayed restore of
    // the closed sheet is still pending.
    app.idle(100);
    String reopen = app.post("NativeNoteEditor", "open", json());
    // Waits in real time, with the fake clock still, until the plugin thread has queued the open.
    for (long end = System.currentTimeMillis() + 10_000; shadowOf(Looper.getMainLooper()).isIdle()
        && System.currentTimeMillis() < end; ) Thread.sleep(5);
    // Passing the dismissed sheet keeps it from being taken for the new one.
    Dialog reopened = showing(app, closing);
    app.idle(300);
    // Only the adjust bits are compared; after 300 ms the old sheet's restore has run, yet the
    // reopened sheet must still hold adjust-nothing.
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
        app.activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    reopened.onBackPressed();
    assertEquals("cancel", data(app.awaitReply(reopen)).getString("action"));
    app.idle(300);
    assertEquals(hostMode, app.activity.getWindow().getAttributes().softInputMode);
  }
}
