/*
 * Builds a fixed layout snapshot that reports no layout support: the fold is unsupported with
 * unknown posture, every inset and rail size is zero, and the optional parts are JSON null. Its
 * start and stop do nothing, so a listener passed in is never called and callers only ever see
 * this one snapshot.
 */
package io.sytarex.words.plugins.layout;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

final class AndroidLayoutProvider implements LayoutProvider {
  @Override
  public JSObject getLayout() {
    JSObject fold = new JSObject();
    fold.put("supported", false);
    fold.put("posture", "unknown");
    // JSONObject.NULL rather than Java null, so the key is still present and serializes as null.
    fold.put("orientation", JSONObject.NULL);

    JSObject insets = new JSObject();
    for (String edge : new String[]{"top", "right", "bottom", "left"}) {
      insets.put(edge, 0);
    }

    JSObject rail = new JSObject();
    for (String key : new String[]{"top", "width", "height"}) {
      rail.put(key, 0);
    }

    JSObject layout = new JSObject();
    layout.put("supported", false);
    layout.put("fold", fold);
    layout.put("edge", "none");
    layout.put("insets", insets);
    // Unlike insets, this key is null instead of a zeroed object.
    layout.put("overlayInsets", JSONObject.NULL);
    layout.put("rail", rail);
    layout.put("horizontalFold", JSONObject.NULL);
    layout.put("topBar", JSONObject.NULL);
    layout.put("toolbarInsetTop", 0);
    layout.put("footerInsetBottom", 0);
    layout.put("keyboardVisible", false);
    return layout;
  }

  @Override
  public void start(Listener listener) {
  }

  @Override
  public void stop() {
  }
}
