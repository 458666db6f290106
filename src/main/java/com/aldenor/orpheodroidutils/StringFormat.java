package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Formats text for display, such as HTML fragments shown in a WebView.
 */
public class StringFormat {

    /**
     * Wraps an HTML fragment in a full page whose text has the given font size and whose body has
     * the given padding, both in CSS pixels. The app font (string default_asset_font_name under
     * assets/fonts/) is used when one is set.
     */
    public static String embbedHTMLString(String html, int fontSize, int padding, Context context) {
        // Empty style and script give the base page with no dark mode.
        return buildPage(html, fontSize, padding, context, "", "");
    }

    /**
     * Same page as {@link #embbedHTMLString(String, int, int, Context)}, which also defines the
     * JavaScript function toggleDarkMode(). Each call switches the page between its own colours
     * and the given dark background and text colours.
     */
    public static String embbedHTMLString(String html, int fontSize, int padding, Context context, int darkBgColor, int darkTextColor) {
        // The rules apply only while the html element has the class. !important and a transparent
        // background on every body element override colours set inline in the fragment.
        String darkStyle = "html.dark-mode { background-color: " + toCss(darkBgColor) + "; }\n"
                + "html.dark-mode body, html.dark-mode body * { background-color: transparent !important; color: "
                + toCss(darkTextColor) + " !important; }\n";
        // Defined in the head, so the function exists before the page content can call it.
        String script = "<script type=\"text/javascript\">\n"
                + "function toggleDarkMode() { document.documentElement.classList.toggle('dark-mode'); }\n"
                + "</script>\n";
        return buildPage(html, fontSize, padding, context, darkStyle, script);
    }

    private static String buildPage(String html, int fontSize, int padding, Context context, String extraStyle, String script) {
        String fontFace = "";
        String fontFamily = "";
        if (context != null) {
            // Read only when there is a context; otherwise the WebView's default font is used.
            String fontName = context.getResources().getString(R.string.default_asset_font_name);
            if (!TextUtils.isEmpty(fontName)) {
                fontFace = "@font-face { font-family: 'AppFont'; src: url('file:///android_asset/fonts/" + fontName + "'); }\n";
                fontFamily = "font-family: 'AppFont';";
            }
        }
        // The device-width viewport stops the page from being laid out wider than the screen.
        // max-width keeps large images inside the padding. A null fragment gives an empty body.
        return "<!DOCTYPE html>\n<html>\n<head>\n"
                + "<meta charset=\"utf-8\"/>\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n"
                + "<style type=\"text/css\">\n"
                + fontFace
                + "body { margin: 0; padding: " + padding + "px; font-size: " + fontSize + "px; " + fontFamily
                + " word-wrap: break-word; }\n"
                + "img { max-width: 100%; height: auto; }\n"
                + extraStyle
                + "</style>\n"
                + script
                + "</head>\n<body>\n"
                + (html == null ? "" : html)
                + "\n</body>\n</html>";
    }

    /**
     * CSS rgba() form of an ARGB colour int.
     */
    private static String toCss(int color) {
        // The & 0xFF masks drop the sign bits. For example, 0x80FF0000 gives rgba(255, 0, 0,
        // 0.50196...).
        return "rgba(" + ((color >> 16) & 0xFF) + ", " + ((color >> 8) & 0xFF) + ", " + (color & 0xFF) + ", "
                + (((color >>> 24) & 0xFF) / 255f) + ")";
    }
}
