package com.landarel.util;

import javafx.beans.NamedArg;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;

public class Dialogs {
    private Dialogs() {}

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

    public static Alert alert(@NamedArg("alertType") Alert.AlertType alertType, String title, String header, String content) {
        return new LandarelAlert(alertType, title, header, content);
    }

    public static Alert alert(@NamedArg("alertType") Alert.AlertType alertType, String title, String header, @NamedArg("contentText") String contentText, ButtonType... buttons) {
        return new LandarelAlert(alertType, title, header, contentText, buttons);
    }

    private static class LandarelAlert extends Alert {
        LandarelAlert(@NamedArg("alertType") AlertType alertType, String title, String header, String content) {
            super(alertType);
            this.setTitle(title);
            this.setHeaderText(header);
            this.setContentText(content);
            this.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
            this.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));
        }

        LandarelAlert(@NamedArg("alertType") AlertType alertType, String title, String header, @NamedArg("contentText") String contentText, ButtonType... buttons) {
            super(alertType, contentText, buttons);
            this.setTitle(title);
            this.setHeaderText(header);
            this.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
            this.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));
        }
    }

    private static class LandarelDialog<R> extends Dialog<R> {
        private LandarelDialog(String title, String header) {
            this.setTitle(title);
            this.setHeaderText(header);
            this.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
            this.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));
        }

        private LandarelDialog(String title, String header, ButtonType... buttons) {
            this.setTitle(title);
            this.setHeaderText(header);
            this.getDialogPane().getButtonTypes().addAll(buttons);
            this.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
            this.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));
        }

        private LandarelDialog(String title, String header, String content) {
            this.setTitle(title);
            this.setHeaderText(header);
            this.setContentText(content);
            this.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
            this.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));
        }

        private LandarelDialog(String title, String header, @NamedArg("contentText") String contentText, ButtonType... buttons) {
            this.setTitle(title);
            this.setHeaderText(header);
            this.setContentText(contentText);
            this.getDialogPane().getButtonTypes().addAll(buttons);
            this.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
            this.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));
        }
    }
}
