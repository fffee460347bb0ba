/*
 * Reads each stylesheet's text base color and paints image views with it. getIconColor scans the
 * stylesheet resource line by line and caches the first match per stylesheet; overlay uses that
 * color to fill the view's bounds, clipped to the image's own shape.
 */
package com.landarel.util.css;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.effect.ColorInput;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

public class ColorExtracter {

    /**
     * Group 1 is greedy, so it runs to the last semicolon on the line before it is trimmed and
     * parsed.
     */
    private static final Pattern BASE_COLOR = Pattern.compile("-text-base-color: (.+);");
    /**
     * Only successful lookups are cached, so a stylesheet with no match is read again on every
     * call.
     */
    private static Map<Stylesheet, Color> colors = new HashMap<>();

    public static void overlay(final ImageView view, final Stylesheet stylesheet) {
        // The clip shows the color fill only where the image's pixels are, giving a tinted
        // silhouette.
        final ImageView clip = new ImageView(view.getImage());

        clip.setFitWidth(view.getLayoutBounds().getWidth());
        clip.setFitHeight(view.getLayoutBounds().getHeight());

        view.setClip(clip);
        view.setEffect(new ColorInput(0, 0, view.getLayoutBounds().getWidth(), view.getLayoutBounds().getHeight(), getIconColor(stylesheet)));
    }

    /**
     * Synchronized because the shared HashMap is read and written here.
     */
    public static synchronized Color getIconColor(final Stylesheet stylesheet) {
        if (!colors.containsKey(stylesheet)) {
            try (final BufferedReader in = new BufferedReader(new InputStreamReader(stylesheet.stream()))) {
                String string;

                while ((string = in.readLine()) != null) {
                    final Matcher matcher = BASE_COLOR.matcher(string);

                    if (matcher.find()) {
                        final Color color = Color.web(matcher.group(1).trim());
                        colors.put(stylesheet, color);
                        return color;
                    }
                }
            } catch (Exception e) {
            }

            return null;
        }

        return colors.get(stylesheet);
    }

}
