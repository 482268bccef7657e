package io.sytarex.words.plugins.autoclipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AutoClipboard")
public class AutoClipboardPlugin extends Plugin {

  /** Last published clipboard text, so an unchanged clipboard is not re-sent. */
  private String lastText;

  @Override
  public void load() {
    getActivity().runOnUiThread(this::publishClipboard);
  }

  @Override
  protected void handleOnResume() {
    publishClipboard();
  }

  private void publishClipboard() {
    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
    if (clip == null || clip.getItemCount() == 0) {
      return;
    }
    CharSequence text = clip.getItemAt(0).coerceToText(getContext());
    if (text == null || text.length() == 0 || text.toString().equals(lastText)) {
      return;
    }
    lastText = text.toString();
    JSObject data = new JSObject();
    data.put("text", lastText);
    // true retains the event for listeners added later.
    notifyListeners("clipboardChange", data, true);
  }
}
