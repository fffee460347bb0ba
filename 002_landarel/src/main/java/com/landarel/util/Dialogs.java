/*
 * Builds JavaFX dialogs and alerts that share the application stylesheet and let their labels grow
 * to fit their text. Each static factory forwards its arguments to a private subclass whose
 * constructor sets the title, header, content and any button types, then adds style.css from the
 * class path to the dialog pane.
 */
package com.landarel.util;

import javafx.beans.NamedArg;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;

public class Dialogs {
  
  /**
   * Only static factories; no instances.
   */
  private Dialogs() {}
  
  /**
   * This and the content-only variant add no button types, so callers add their own to the pane.
   */
  public static <R> Dialog<R> dialog(String title, String header) {
    return new LandarelDialog<>(title, header);
  }
  
  public static <R> Dialog<R> dialog(String title, String header, ButtonType... buttons) {
    return new LandarelDialog<>(title, header, buttons);
  }
  
  public static <R> Dialog<R> dialog(String title, String header, String content) {
    return new LandarelDialog<>(title, header, content);
  }
  
  public static <R> Dialog<R> dialog(String title, String header, @NamedArg("contentText") String contentText, ButtonType... buttons) {
    return new LandarelDialog<>(title, header, contentText, buttons);
  }
  
  /**
   * Alerts start with the default buttons of their type unless buttons are passed.
   */
  public static Alert alert(@NamedArg("alertType") Alert.AlertType alertType, String title, String header, String content) {
    return new LandarelAlert(alertType, title, header, content);
  }
  
  public static Alert alert(@NamedArg("alertType") Alert.AlertType alertType, String title, String header, @NamedArg("contentText") String contentText, ButtonType... buttons) {
    return new LandarelAlert(alertType, title, header, contentText, buttons);
  }
  
  /**
   * Alert subclass given the same title, header and styling steps as LandarelDialog.
   */
  private static class LandarelAlert extends Alert {
    
    LandarelAlert(@NamedArg("alertType") Alert.AlertType alertType, String title, String header, String content) {
      super(alertType);
      setTitle(title);
      setHeaderText(header);
      setContentText(content);
      // style.css must be on the class path, since getSystemResource returns null otherwise and
      // toExternalForm then throws.
      getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
      // A minimum height of Double.NEGATIVE_INFINITY, which JavaFX treats as the preferred size,
      // lets labels wrap to fit their text instead of being cut off; it reaches only Labels that
      // are direct children of the pane at this point.
      getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Double.NEGATIVE_INFINITY));
    }
    
    LandarelAlert(@NamedArg("alertType") Alert.AlertType alertType, String title, String header, @NamedArg("contentText") String contentText, ButtonType... buttons) {
      // The given buttons go to the Alert constructor, which uses them in place of the type's
      // defaults when any are passed.
      super(alertType, contentText, buttons);
      setTitle(title);
      setHeaderText(header);
      getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
      getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Double.NEGATIVE_INFINITY));
    }
  }
  
  private static class LandarelDialog<R> extends Dialog<R> {
    
    private LandarelDialog(String title, String header) {
      setTitle(title);
      setHeaderText(header);
      getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
      getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Double.NEGATIVE_INFINITY));
    }
    
    private LandarelDialog(String title, String header, ButtonType... buttons) {
      setTitle(title);
      setHeaderText(header);
      // Buttons are appended to the pane's button types in the order given.
      getDialogPane().getButtonTypes().addAll(buttons);
      getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
      getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Double.NEGATIVE_INFINITY));
    }
    
    private LandarelDialog(String title, String header, String content) {
      setTitle(title);
      setHeaderText(header);
      setContentText(content);
      getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
      getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Double.NEGATIVE_INFINITY));
    }
    
    private LandarelDialog(String title, String header, @NamedArg("contentText") String contentText, ButtonType... buttons) {
      setTitle(title);
      setHeaderText(header);
      setContentText(contentText);
      getDialogPane().getButtonTypes().addAll(buttons);
      getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
      getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Double.NEGATIVE_INFINITY));
    }
  }
}
