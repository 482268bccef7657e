/*
 * Shows a bottom-sheet note editor as a native Android dialog over a Capacitor web app, and
 * resolves the JavaScript call with the typed text, the chosen tag color and whether the user
 * saved or cancelled. open builds the whole sheet on the UI thread from the call options and an
 * optional theme object. It then wires the cancel, save, back or outside-tap, and dismiss paths so
 * the call is resolved at most once. While the dialog is up, the host WebView loses focus and the
 * activity's adjust mode becomes adjust-nothing; after dismissal the saved mode is put back on a
 * delay, and an editor reopened within that delay takes over the pending mode instead.
 */
package com.jalremex.nativenoteeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeNoteEditor")
public class NativeNoteEditorPlugin extends Plugin {
    /**
     * Set as soon as open builds a dialog and cleared only by its dismiss listener, so a second
     * open is rejected while this one is showing.
     */
    private Dialog currentDialog;
    /**
     * The activity soft input mode saved before the editor changed it. It is null when nothing is
     * saved: no editor is open, the restore is already scheduled, or reading the window threw.
     */
    private Integer originalActivitySoftInputMode;
    /** Runs the delayed restore; a mode it has yet to set is kept in pendingRestoreMode. */
    private final Handler restoreHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only in the 180 ms after a dismissal. protectHostWebViewFromIme reads it so a quick
     * reopen saves the host's real mode, not the adjust-nothing mode still on the window.
     */
    private Integer pendingRestoreMode;

    /**
     * One swatch choice. value is what the result returns, color is parsed for the fill, and label
     * becomes the swatch's content description.
     */
    private static final class ColorOption {
        final String value;
        final String color;
        final String label;

        ColorOption(String value, String color, String label) {
            this.value = value;
            this.color = color;
            this.label = label;
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        // All view work runs on the activity's UI thread. open returns at once, and the call is
        // settled later by the reject below or by a button, a back press or an outside tap.
        getActivity().runOnUiThread(() -> {
            if (currentDialog != null && currentDialog.isShowing()) {
                call.reject("Native note editor is already open");
                return;
            }

            String title = call.getString("title", "写笔记");
            String selectedText = call.getString("selectedText", "");
            String initialText = call.getString("initialText", "");
            Boolean autoFocusOption = call.getBoolean("autoFocus");
            // An explicit autoFocus option wins. Otherwise the keyboard opens only when there is
            // no real initial text: "   " trims to empty and focuses, while "draft" does not.
            boolean autoFocus = autoFocusOption != null
                ? autoFocusOption
                : initialText == null || initialText.trim().isEmpty();
            String placeholder = call.getString("placeholder", "记录你的想法...");
            Integer maxLength = call.getInt("maxLength");
            // The height is a fraction of screen height. The theme value overrides the top-level
            // one, and both are clamped to 0.35–0.90, so 1.2 becomes 0.90 and 0.1 becomes 0.35.
            double defaultSheetHeight = clamp(call.getDouble("sheetHeight", 0.58d), 0.35d, 0.90d);

            JSObject theme = call.getObject("theme", new JSObject());
            double sheetHeight = clamp(theme.optDouble("sheetHeight", defaultSheetHeight), 0.35d, 0.90d);
            // Each color string goes through color(), so a malformed value turns that part
            // transparent instead of throwing.
            int sheetColor = color(theme.optString("sheetColor", "#ffffff"));
            int inputColor = color(theme.optString("inputColor", "#f8fafc"));
            int textColor = color(theme.optString("textColor", "#111827"));
            int secondaryTextColor = color(theme.optString("secondaryTextColor", "#6b7280"));
            int selectedTextBackground = color(theme.optString("selectedTextBackgroundColor", "#00000000"));
            int borderColor = color(theme.optString("borderColor", "#e5e7eb"));
            // The quote border falls back to the theme's borderColor, then to the default gray.
            int selectedTextBorderColor = color(theme.optString("selectedTextBorderColor", theme.optString("borderColor", "#e5e7eb")));
            // The width is clamped to 0–8 dp before conversion; at density 2, the default 1 dp
            // becomes 2 px.
            int selectedTextBorderWidth = dp(clamp(theme.optDouble("selectedTextBorderWidth", 1d), 0d, 8d));
            int primaryColor = color(theme.optString("primaryColor", "#2563eb"));
            int cornerRadius = dp(theme.optDouble("cornerRadius", 16d));
            float fontSize = (float) theme.optDouble("fontSize", 16d);
            float titleFontSize = (float) theme.optDouble("titleFontSize", 17d);

            JSArray colorOptionsArray = call.getArray("colorOptions");
            List<ColorOption> colorOptions = new ArrayList<>();
            // Non-object entries and entries missing value or color are skipped, and label
            // defaults to value. Order is kept, so the first valid entry can serve as the default
            // selection below.
            if (colorOptionsArray != null) {
                for (int i = 0; i < colorOptionsArray.length(); i++) {
                    JSONObject item = colorOptionsArray.optJSONObject(i);
                    if (item == null) continue;
                    String value = item.optString("value", "");
                    String color = item.optString("color", "");
                    if (value.isEmpty() || color.isEmpty()) continue;
                    colorOptions.add(new ColorOption(value, color, item.optString("label", value)));
                }
            }

            String requestedSelectedColor = call.getString("selectedColor");
            final String[] selectedColor = new String[1];
            // A one-element array lets the swatch and button lambdas change the choice. With no
            // requested color and at least one option, the first option is picked; otherwise the
            // requested value stays, even null or empty, and a value matching no option leaves
            // every swatch unselected.
            selectedColor[0] = (requestedSelectedColor == null || requestedSelectedColor.isEmpty()) && !colorOptions.isEmpty()
                ? colorOptions.get(0).value
                : requestedSelectedColor;
            // Filled only when a quote box is built, so refreshSwatches can recolor its border.
            final TextView[] selectedTextBox = new TextView[1];

            Dialog dialog = new Dialog(getContext());
            // Stored before the dialog shows so a concurrent open sees it and the dismiss listener
            // can clear it.
            currentDialog = dialog;
            dialog.setCanceledOnTouchOutside(true);
            // Runs before show so the host's mode is saved and the WebView stops resizing before
            // the keyboard can appear.
            protectHostWebViewFromIme();

            LinearLayout sheet = new LinearLayout(getContext());
            sheet.setOrientation(LinearLayout.VERTICAL);
            // The sheet can take focus itself, which lets a non-autofocus editor keep focus off
            // the input.
            sheet.setFocusableInTouchMode(true);
            sheet.setPadding(dp(16), dp(12), dp(16), dp(16));
            // Only the top corners are rounded, because the sheet sits against the bottom edge.
            sheet.setBackground(topRoundDrawable(sheetColor, cornerRadius));

            LinearLayout header = new LinearLayout(getContext());
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);

            Button cancelButton = makeHeaderButton("取消", primaryColor);
            Button saveButton = makeHeaderButton("保存", primaryColor);

            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setTextColor(textColor);
            titleView.setTextSize(titleFontSize);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);

            // The two fixed 72 dp buttons around a weight-1 title keep the title centered,
            // whatever the button text widths.
            header.addView(cancelButton, new LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.WRAP_CONTENT));
            header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            header.addView(saveButton, new LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.WRAP_CONTENT));
            sheet.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (selectedText != null && !selectedText.isEmpty()) {
                TextView original = new TextView(getContext());
                original.setText(selectedText);
                original.setTextColor(secondaryTextColor);
                original.setTextSize(13);
                original.setLineSpacing(0, 1.12f);
                original.setPadding(dp(10), dp(8), dp(10), dp(8));
                // A long quote is cut to its first three lines.
                original.setMaxLines(3);
                original.setBackground(roundStrokeDrawable(selectedTextBackground, selectedTextBorderColor, selectedTextBorderWidth, dp(10)));
                selectedTextBox[0] = original;
                LinearLayout.LayoutParams originalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                originalParams.setMargins(0, dp(8), 0, dp(10));
                sheet.addView(original, originalParams);
            }

            if (!colorOptions.isEmpty()) {
                LinearLayout swatchRow = new LinearLayout(getContext());
                swatchRow.setOrientation(LinearLayout.HORIZONTAL);
                swatchRow.setGravity(Gravity.CENTER_VERTICAL);

                TextView label = new TextView(getContext());
                label.setText("标注颜色");
                label.setTextColor(secondaryTextColor);
                label.setTextSize(13);
                swatchRow.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                final List<TextView> swatchViews = new ArrayList<>();

                for (ColorOption colorOption : colorOptions) {
                    TextView swatch = new TextView(getContext());
                    swatch.setTag(colorOption);
                    swatch.setContentDescription(colorOption.label);
                    swatch.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(dp(22), dp(22));
                    swatchParams.setMargins(dp(3), 0, dp(3), 0);
                    swatchRow.addView(swatch, swatchParams);
                    swatchViews.add(swatch);
                }

                // Repaints every swatch. The selected one gets a 2 dp stroke in textColor and the
                // others a 1 dp stroke in borderColor, and the quote border takes the selected
                // option's color. Options that share a value all show as selected.
                final Runnable refreshSwatches = () -> {
                    for (TextView swatch : swatchViews) {
                        ColorOption colorOption = (ColorOption) swatch.getTag();
                        boolean selected = colorOption.value.equals(selectedColor[0]);
                        swatch.setText("");
                        swatch.setBackground(colorSwatchDrawable(color(colorOption.color), selected ? textColor : borderColor, dp(selected ? 2 : 1)));
                        if (selected && selectedTextBox[0] != null) {
                            selectedTextBox[0].setBackground(roundStrokeDrawable(selectedTextBackground, color(colorOption.color), selectedTextBorderWidth, dp(10)));
                        }
                    }
                };

                for (TextView swatch : swatchViews) {
                    swatch.setOnClickListener(v -> {
                        selectedColor[0] = ((ColorOption) v.getTag()).value;
                        refreshSwatches.run();
                    });
                }
                // The first run gives each swatch its background; until then the swatches have
                // none.
                refreshSwatches.run();

                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.setMargins(0, 0, 0, dp(10));
                sheet.addView(swatchRow, rowParams);
            }

            EditText input = new EditText(getContext());
            input.setText(initialText);
            input.setHint(placeholder);
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setTextColor(textColor);
            input.setHintTextColor(secondaryTextColor);
            input.setTextSize(fontSize);
            input.setSingleLine(false);
            input.setMinLines(6);
            input.setPadding(dp(12), dp(10), dp(12), dp(10));
            input.setBackground(roundStrokeDrawable(inputColor, borderColor, dp(12)));
            // Only a positive maxLength installs a filter; null, 0 or negative leaves the input
            // unlimited.
            if (maxLength != null && maxLength > 0) {
                input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            }
            // Height 0 with weight 1 gives the input all the sheet height left after the header,
            // quote and swatch row.
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            sheet.addView(input, inputParams);

            // Guards against resolving the call more than once.
            boolean[] finished = new boolean[] { false };
            // Shared by the Cancel button and the dialog's cancel listener. It still returns the
            // current text, and the color when non-null, so the caller can keep a draft. The call
            // is resolved before the keyboard hides and the dialog goes.
            Runnable cancel = () -> {
                if (finished[0]) return;
                finished[0] = true;
                JSObject result = new JSObject();
                result.put("action", "cancel");
                result.put("text", input.getText().toString());
                if (selectedColor[0] != null) result.put("color", selectedColor[0]);
                call.resolve(result);
                dismissAfterKeyboard(input, dialog);
            };

            cancelButton.setOnClickListener(v -> cancel.run());
            // Save differs from cancel only in its action value and the extra inputMethod field,
            // always "keyboard".
            saveButton.setOnClickListener(v -> {
                if (finished[0]) return;
                finished[0] = true;
                JSObject result = new JSObject();
                result.put("action", "save");
                result.put("text", input.getText().toString());
                if (selectedColor[0] != null) result.put("color", selectedColor[0]);
                result.put("inputMethod", "keyboard");
                call.resolve(result);
                dismissAfterKeyboard(input, dialog);
            });

            // A back press or an outside tap (allowed by setCanceledOnTouchOutside) cancels the
            // dialog and resolves the call as a cancel.
            dialog.setOnCancelListener(dialogInterface -> cancel.run());

            // Runs whenever the dialog is dismissed. Clearing currentDialog lets the next open
            // proceed, and the restore puts the host's mode back after its delay.
            dialog.setOnDismissListener(d -> {
                currentDialog = null;
                restoreHostSoftInputMode();
            });

            dialog.setContentView(sheet);
            // Taken before show so the soft input mode below applies to the window's first
            // appearance.
            Window contentWindow = dialog.getWindow();
            // Once shown, the window is stretched to full width and to sheetHeight of the display
            // height, then pinned to the bottom. Its background is made transparent so the sheet's
            // rounded drawable shows. For example, a 2000 px display at 0.58 gives 1160 px.
            dialog.setOnShowListener(d -> {
                Window w = dialog.getWindow();
                if (w != null) {
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(w.getAttributes());
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * sheetHeight);
                    lp.gravity = Gravity.BOTTOM;
                    lp.dimAmount = 0.28f;
                    w.setAttributes(lp);
                    w.setBackgroundDrawableResource(android.R.color.transparent);
                    // Adjust-resize lets the dialog shrink above the keyboard, while the host
                    // window, set to adjust-nothing, stays still.
                    int state = autoFocus ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
                    w.setSoftInputMode(state | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                if (autoFocus) {
                    input.requestFocus();
                    // The keyboard request is posted 120 ms after focus rather than made at once.
                    // SHOW_IMPLICIT only asks, so the system may still keep the keyboard hidden.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 120);
                } else {
                    // With focus on the sheet instead of the EditText, the always-hidden state
                    // keeps the keyboard closed.
                    sheet.requestFocus();
                }
            });

            if (contentWindow != null) {
                int state = autoFocus ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
                contentWindow.setSoftInputMode(state | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            dialog.show();
        });
    }

    /**
     * Clears WebView focus, saves the activity's soft input mode and replaces only its adjust bits
     * with adjust-nothing, keeping its state bits. Any exception leaves nothing saved, so the
     * later restore does nothing.
     */
    private void protectHostWebViewFromIme() {
        try {
            View webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                webView.clearFocus();
            }

            Window activityWindow = getActivity().getWindow();
            if (activityWindow == null) return;
            WindowManager.LayoutParams attrs = activityWindow.getAttributes();
            int current = attrs.softInputMode;
            if (pendingRestoreMode != null) {
                // The last editor's restore has not run yet: drop it and save the mode it would set.
                restoreHandler.removeCallbacksAndMessages(null);
                current = pendingRestoreMode;
                pendingRestoreMode = null;
            }
            originalActivitySoftInputMode = current;
            // The mask strips the current adjust flag, for example adjust-resize, before adding
            // adjust-nothing; the state-visibility bits pass through unchanged.
            activityWindow.setSoftInputMode(
                (current & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            );
        } catch (Exception ignore) {
            originalActivitySoftInputMode = null;
        }
    }

    /**
     * Moves the saved mode into pendingRestoreMode and applies it 180 ms later. Clearing the saved
     * field first makes a second call do nothing.
     */
    private void restoreHostSoftInputMode() {
        final Integer mode = originalActivitySoftInputMode;
        if (mode == null) return;
        originalActivitySoftInputMode = null;

        pendingRestoreMode = mode;
        restoreHandler.postDelayed(() -> {
            pendingRestoreMode = null;
            // The activity may have gone during the delay; then the runnable only clears the
            // pending mode.
            Window activityWindow = getActivity() != null ? getActivity().getWindow() : null;
            if (activityWindow != null) {
                activityWindow.setSoftInputMode(mode);
            }
        }, 180);
    }

    /**
     * Hides the keyboard first, then dismisses 80 ms later. The dismissal fires the dismiss
     * listener, which schedules the 180 ms host restore.
     */
    private void dismissAfterKeyboard(EditText input, Dialog dialog) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, 80);
    }

    /**
     * A transparent, unpadded button with mixed-case text, so the header labels read as plain
     * colored text.
     */
    private Button makeHeaderButton(String text, int color) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    private GradientDrawable topRoundDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners curve.
        drawable.setCornerRadii(new float[] {
            radius, radius,
            radius, radius,
            0, 0,
            0, 0
        });
        return drawable;
    }

    private GradientDrawable roundStrokeDrawable(int fillColor, int strokeColor, int radius) {
        // The default stroke is 1 dp, which is used for the input border.
        return roundStrokeDrawable(fillColor, strokeColor, dp(1), radius);
    }

    private GradientDrawable roundStrokeDrawable(int fillColor, int strokeColor, int strokeWidth, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    private GradientDrawable colorSwatchDrawable(int fillColor, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        // An oval in the square 22 dp swatch gives a circle.
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.625 is 42 px.
     */
    private int dp(double value) {
        return (int) Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Accepts what Color.parseColor accepts, such as #RRGGBB or #AARRGGBB. Any exception yields
     * transparent.
     */
    private int color(String value) {
        try {
            return Color.parseColor(value);
        } catch (Exception ignore) {
            return Color.TRANSPARENT;
        }
    }

    /**
     * Pins value into the min–max range: clamp(0.2, 0.35, 0.90) returns 0.35.
     */
    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
