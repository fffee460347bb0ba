/*
 * Keeps registries of parents, scenes and image views and gives each the current stylesheet.
 * Adding something registers it and styles it at once; changing the stylesheet reapplies it to
 * everything still registered. Parents and scenes get the stylesheet's URL, and image views are
 * tinted through ColorExtracter. Removing only unregisters and leaves the last styling in place.
 */
package com.landarel.util.css;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;

/**
 * <p>Provides a centralised way to switch
 * stylesheets across an entire application.</p>
 */
public class StylesheetSwitcher {

    /**
     * Shared instance that starts with the DARK stylesheet.
     */
    private static final StylesheetSwitcher switcher = new StylesheetSwitcher(Stylesheet.DARK);

    private final List<Parent> parents;
    private final List<Scene> scenes;
    private final List<ImageView> views;
    private Stylesheet stylesheet;

    public StylesheetSwitcher(final Stylesheet stylesheet) {
        parents = new ArrayList<>();
        scenes = new ArrayList<>();
        views = new ArrayList<>();

        // The lists are created before this check, so a null stylesheet still fails with
        // IllegalArgumentException.
        if (stylesheet == null) {
            throw new IllegalArgumentException();
        }

        this.stylesheet = stylesheet;
    }

    public static StylesheetSwitcher getDefault() {
        return switcher;
    }

    public StylesheetSwitcher clear() {
        parents.clear();
        scenes.clear();
        views.clear();
        return this;
    }

    /**
     * A null argument is stored in the list, but apply skips it, now and on later switches.
     */
    public StylesheetSwitcher add(final Parent parent) {
        parents.add(parent);
        return apply(parent);
    }

    public StylesheetSwitcher add(final Scene scene) {
        scenes.add(scene);
        return apply(scene);
    }

    public StylesheetSwitcher add(final ImageView view) {
        views.add(view);
        return apply(view);
    }

    public StylesheetSwitcher remove(final Parent parent) {
        parents.remove(parent);
        return this;
    }

    public StylesheetSwitcher remove(final Scene scene) {
        scenes.remove(scene);
        return this;
    }

    public StylesheetSwitcher remove(final ImageView view) {
        views.remove(view);
        return this;
    }

    /**
     * Returns a snapshot array, so changing it leaves the registry untouched.
     */
    public Parent[] parents() {
        return parents.toArray(new Parent[parents.size()]);
    }

    public Scene[] scenes() {
        return scenes.toArray(new Scene[scenes.size()]);
    }

    public ImageView[] views() {
        return views.toArray(new ImageView[views.size()]);
    }

    public Stylesheet stylesheet() {
        return stylesheet;
    }

    public StylesheetSwitcher apply(final Scene scene) {
        if (scene == null) {
            return this;
        }

        // setAll replaces every stylesheet on the scene, so one added elsewhere is dropped.
        scene.getStylesheets().setAll(stylesheet.external());
        return this;
    }

    public StylesheetSwitcher apply(final Parent parent) {
        if (parent == null) {
            return this;
        }

        parent.getStylesheets().setAll(stylesheet.external());
        return this;
    }


    public StylesheetSwitcher apply(final ImageView view) {
        if (view == null) {
            return this;
        }

        ColorExtracter.overlay(view, stylesheet);
        return this;
    }

    public StylesheetSwitcher apply() {
        // Each registered item is restyled with the stylesheet currently held; apply does nothing
        // when a null entry is reached.
        parents.forEach(this::apply);
        scenes.forEach(this::apply);
        views.forEach(this::apply);
        return this;
    }

    /**
     * Setting the same stylesheet again still restyles everything.
     */
    public StylesheetSwitcher stylesheet(final Stylesheet stylesheet) {
        if (stylesheet == null) {
            throw new IllegalArgumentException();
        }

        this.stylesheet = stylesheet;
        return apply();
    }

}
