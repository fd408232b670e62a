/*
 * Stand-in for the top.defaults.colorpicker colour picker library, written for this app.
 * It holds only the members the app calls: a Builder, show(View, ColorPickerObserver) and the
 * ColorPickerObserver callback. The dialog is a plain android.app.AlertDialog built in code.
 */
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerPopup {

    private final Builder o;

    private ColorPickerPopup(Builder options) {
        o = options;
    }

    /** Opens the picker dialog. The anchor only supplies a Context if the Builder had none. */
    public void show(View anchor, final ColorPickerObserver observer) {
        Context ctx = o.context != null ? o.context : anchor.getContext();
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        final View swatch = new View(ctx);
        final TextView hex = new TextView(ctx);
        if (o.showIndicator) {
            root.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
        }
        if (o.showValue) {
            hex.setPadding(0, pad / 2, 0, pad / 2);
            root.addView(hex);
        }
        // The R/G/B bars hold the base colour; the brightness bar (100 % at start) scales it.
        final SeekBar r = addBar(root, "R", 255, Color.red(o.initialColor));
        final SeekBar g = addBar(root, "G", 255, Color.green(o.initialColor));
        final SeekBar b = addBar(root, "B", 255, Color.blue(o.initialColor));
        final SeekBar a = o.enableAlpha ? addBar(root, "A", 255, Color.alpha(o.initialColor)) : null;
        final SeekBar br = o.enableBrightness ? addBar(root, "%", 100, 100) : null;

        final int[] current = new int[1];
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                float f = br != null ? br.getProgress() / 100f : 1f;
                int alpha = a != null ? a.getProgress() : 255;
                current[0] = Color.argb(alpha, Math.round(r.getProgress() * f),
                        Math.round(g.getProgress() * f), Math.round(b.getProgress() * f));
                swatch.setBackgroundColor(current[0]);
                hex.setText(String.format("#%08X", current[0]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        for (SeekBar bar : new SeekBar[] {r, g, b, a, br}) {
            if (bar != null) {
                bar.setOnSeekBarChangeListener(listener);
            }
        }
        listener.onProgressChanged(r, r.getProgress(), false);

        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(root);
        // The public library shows a colour wheel in a popup window on the anchor view. This stub
        // builds seek bars in a plain AlertDialog instead, so tests see a dialog with bars rather
        // than the library's views.
        new AlertDialog.Builder(ctx)
                .setView(scroll)
                .setPositiveButton(o.okTitle, (dialog, which) -> {
                    if (observer != null) {
                        observer.onColorPicked(current[0]);
                    }
                })
                .setNegativeButton(o.cancelTitle, null)
                .show();
    }

    private static SeekBar addBar(LinearLayout root, String label, int max, int progress) {
        Context ctx = root.getContext();
        LinearLayout row = new LinearLayout(ctx);
        TextView text = new TextView(ctx);
        text.setText(label);
        text.setMinEms(1);
        SeekBar bar = new SeekBar(ctx);
        bar.setMax(max);
        bar.setProgress(progress);
        row.addView(text);
        row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(row);
        return bar;
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.RED;
        private boolean enableBrightness;
        private boolean enableAlpha;
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            enableBrightness = enable;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            enableAlpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            showValue = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }

    public abstract static class ColorPickerObserver {
        public abstract void onColorPicked(int color);
    }
}
