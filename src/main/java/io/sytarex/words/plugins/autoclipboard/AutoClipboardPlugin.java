/*
 * Each time the activity's window gains focus, reads the first clipboard item as text and sends it
 * to the page as a clipboardChange event, skipping a missing clipboard, empty text and text equal
 * to the last one sent.
 */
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

  /** From Android 10 only the app whose window has focus may read the clipboard. */
  @Override
  public void load() {
    getActivity().getWindow().getDecorView().getViewTreeObserver()
        .addOnWindowFocusChangeListener(hasFocus -> { if (hasFocus) publishClipboard(); });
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
    // Passing true asks Capacitor to keep the event when no listener is registered yet, so a page
    // that adds its listener later still receives it.
    notifyListeners("clipboardChange", data, true);
  }
}
