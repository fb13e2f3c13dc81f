/*
 * Two view helpers for a screen that has already been laid out. writePng draws the root view into
 * an ARGB bitmap of its own size and saves it as a PNG, creating missing parent folders.
 * collectTexts walks the view tree depth first and gathers the visible text.
 */
package com.garnonia.mccaradabrazil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/** Helpers shared by the screenshot test and the command-line launcher. */
final class Screens {
    private Screens() {}

    static void writePng(View root, File out) throws IOException {
        // The view must already be measured and laid out; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** Collects the text of every visible TextView under root, in layout order. */
    static void collectTexts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            // A hidden or gone view skips its whole subtree, so text inside an invisible container
            // is left out.
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Null or empty text adds no entry.
            if (text != null && text.length() > 0) {
                into.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), into);
            }
        }
    }
}
