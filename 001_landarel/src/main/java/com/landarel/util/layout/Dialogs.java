package com.landarel.util.layout;

import com.landarel.util.css.StylesheetSwitcher;

import javafx.beans.NamedArg;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;

/**
 * UI utilities that build JAVA FX dialogs
 */
public class Dialogs
{
    /**
     * Private constructor (noop)
     */
    private Dialogs()
    {
        // Noop, cannot instantiate
    }


    /**
     * Creates a dialog popup window builder
     *
     * @param title the dialog box title
     * @param header the dialog's header text
     * @param <R> the expected object that this dialog should produce upon successful completion
     * @return a new dialog builder
     */
    public static <R> LandarelDialog<R> dialog(String title, String header)
    {
        return new LandarelDialog<>(title, header);
    }


    /**
     * Creates a dialog popup window builder
     *
     * @param title the dialog box title
     * @param header the dialog's header text
     * @param <R> the expected object that this dialog should produce upon successful completion
     * @param buttons button types
     * @return a new dialog builder
     */
    public static <R> LandarelDialog<R> dialog(String title, String header, ButtonType... buttons)
    {
        return new LandarelDialog<>(title, header, buttons);
    }


    /**
     * Creates a dialog popup window builder
     *
     * @param title the dialog box title
     * @param header the dialog's header text
     * @param content the dialog's content string
     * @param <R> the expected object that this dialog should produce upon successful completion
     * @return a new dialog builder
     */
    public static <R> LandarelDialog<R> dialog(String title, String header, String content)
    {
        return new LandarelDialog<>(title, header, content);
    }


    /**
     * Creates a dialog popup window builder
     *
     * @param title the dialog box title
     * @param header the dialog's header text
     * @param content the dialog's content string
     * @param <R> the expected object that this dialog should produce upon successful completion
     * @param buttons button types
     * @return a new dialog builder
     */
    public static <R> LandarelDialog<R> dialog(String title, String header, @NamedArg("contentText") String content, ButtonType... buttons)
    {
        return new LandarelDialog<>(title, header, content, buttons);
    }


    /**
     * Creates an alert popup box builder
     *
     * @param alertType the alert type to use
     * @param title the dialog box title
     * @param header the dialog's header text
     * @param content the dialog's content string
     * @return a new alert builder
     */
    public static LandarelAlert alert(@NamedArg("alertType") Alert.AlertType alertType, String title, String header, String content)
    {
        return new LandarelAlert(alertType, title, header, content);
    }


    /**
     * Creates an alert popup box builder
     *
     * @param alertType the alert type to use
     * @param title the dialog box title
     * @param header the dialog's header text
     * @param content the dialog's content string
     * @param buttons button types
     * @return a new alert builder
     */
    public static LandarelAlert alert(@NamedArg("alertType") Alert.AlertType alertType, String title, String header, @NamedArg("contentText") String content, ButtonType... buttons)
    {
        return new LandarelAlert(alertType, title, header, content, buttons);
    }



    /**
     * Dialog builder
     *
     * @param <R> the expected object that this dialog should produce upon successful completion
     */
    public static class LandarelDialog<R> extends Dialog<R>
    {
        /**
         * Default noop constructor
         */
        public LandarelDialog() { }


        /**
         * Constructor
         *
         * @param title the dialog box title
         * @param header the dialog's header text
         */
        private LandarelDialog(String title, String header)
        {
            setTitle(title);
            setHeaderText(header);
            StylesheetSwitcher.getDefault().add(getDialogPane());
            getDialogPane().setMinWidth(500);
            size();
        }


        /**
         * Constructor
         *
         * @param title the dialog box title
         * @param header the dialog's header text
         * @param buttons button types
         */
        private LandarelDialog(String title, String header, ButtonType... buttons)
        {
            setTitle(title);
            setHeaderText(header);
            getDialogPane().getButtonTypes().addAll(buttons);
            StylesheetSwitcher.getDefault().add(getDialogPane());
            getDialogPane().setMinWidth(500);
            size();
        }


        /**
         * Constructor
         *
         * @param title the dialog box title
         * @param header the dialog's header text
         * @param content the dialog's content string
         */
        private LandarelDialog(String title, String header, String content)
        {
            setTitle(title);
            setHeaderText(header);
            setContentText(content);
            StylesheetSwitcher.getDefault().add(getDialogPane());
            getDialogPane().setMinWidth(500);
            size();
        }


        /**
         * Constructor
         *
         * @param title the dialog box title
         * @param header the dialog's header text
         * @param content the dialog's content string
         * @param buttons button types
         */
        private LandarelDialog(String title, String header, @NamedArg("contentText") String content, ButtonType... buttons)
        {
            setTitle(title);
            setHeaderText(header);
            setContentText(content);
            getDialogPane().getButtonTypes().addAll(buttons);
            StylesheetSwitcher.getDefault().add(getDialogPane());
            getDialogPane().setMinWidth(500);
            size();
        }


        /**
         * Updates the min height on all labels to take up as much space as required
         *
         * @return self
         */
        public LandarelDialog<R> size()
        {
            getDialogPane().getChildren().stream()
                .filter(node -> node instanceof Label)
                .forEach(node -> ((Label)node).setMinHeight(Double.NEGATIVE_INFINITY));

            return this;
        }
    }


    /**
     * Alert Box
     */
    public static class LandarelAlert extends Alert
    {
        /**
         * Constructor
         *
         * @param alertType the alert type to use
         * @param title the dialog box title
         * @param header the dialog's header text
         * @param content the dialog's content string
         */
        LandarelAlert(@NamedArg("alertType") AlertType alertType, String title, String header, String content)
        {
            super(alertType);
            setTitle(title);
            setHeaderText(header);
            setContentText(content);
            StylesheetSwitcher.getDefault().add(getDialogPane());
            getDialogPane().setMinWidth(500);
            size();
        }


        /**
         * Constructor
         *
         * @param alertType the alert type to use
         * @param title the dialog box title
         * @param header the dialog's header text
         * @param content the dialog's content string
         * @param buttons button types
         */
        LandarelAlert(@NamedArg("alertType") AlertType alertType, String title, String header, @NamedArg("contentText") String content, ButtonType... buttons)
        {
            super(alertType, content, buttons);
            setTitle(title);
            setHeaderText(header);
            StylesheetSwitcher.getDefault().add(getDialogPane());
            getDialogPane().setMinWidth(500);
            size();
        }


        /**
         * Updates the min height on all labels to take up as much space as required
         *
         * @return self
         */
        public LandarelAlert size()
        {
            getDialogPane().getChildren().stream()
                .filter(node -> node instanceof Label)
                .forEach(node -> ((Label)node).setMinHeight(Double.NEGATIVE_INFINITY));

            return this;
        }
    }
}
