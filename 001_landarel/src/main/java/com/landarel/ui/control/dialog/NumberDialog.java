package com.landarel.ui.control.dialog;

import com.landarel.ui.control.text.IntField;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * A dialog that asks for a whole number; OK yields the number typed, anything else no result.
 */
public class NumberDialog extends Dialog<Integer> {

    public NumberDialog(int value) {
        IntField editor = new IntField(value);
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
        setResultConverter(button -> button == ButtonType.OK ? editor.getValue() : null);

        Platform.runLater(() -> {
            editor.requestFocus();
            editor.selectAll();
        });
    }
}
