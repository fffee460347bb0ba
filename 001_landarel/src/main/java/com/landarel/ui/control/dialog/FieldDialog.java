package com.landarel.ui.control.dialog;

import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * A dialog of one field with the content text beside it; OK yields the field's value, anything else no result.
 */
class FieldDialog<R> extends Dialog<R> {

    FieldDialog(TextField editor, Supplier<R> value) {
        editor.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(editor, Priority.ALWAYS);
        GridPane.setFillWidth(editor, true);

        // The content text is shown beside the field
        Label label = new Label();
        label.textProperty().bind(contentTextProperty());

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.add(label, 0, 0);
        grid.add(editor, 1, 0);

        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        setResultConverter(button -> button == ButtonType.OK ? value.get() : null);

        Platform.runLater(() -> {
            editor.requestFocus();
            editor.selectAll();
        });
    }
}
