/*
 * Builds the database browser: for each table class reported by the database context, sorted by
 * simple name, it registers a factory that creates a table of all rows of that class and, where
 * the editor group allows creating that class, a handler that opens a create dialog. Both maps go
 * to setMapping in the parent pane, which runs a factory each time its class is selected, so every
 * selection rebuilds the table and reloads its rows. Columns come from getter methods marked with
 * ColumnRenderingHints, and an extra action column holds edit and delete buttons when the editor
 * group covers the class.
 */
package com.landarel.ui;

import com.landarel.editor.EditorGroup;
import com.landarel.io.AppContext;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;
import com.landarel.util.layout.TableItem;
import com.landarel.util.query.FilterableList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import javax.persistence.Column;
import javax.persistence.JoinColumn;

// Container for database manager, if you have the right access level to access it. Sets many columns with data for
// each value.
public class Database extends DatabasePane {

    public Database(AppContext ctx) {
        // LinkedHashMap keeps the sorted order of classes, which the parent pane uses for the
        // order of the side buttons and for the first default selection.
        Map<Class<?>, Callable<Node>> nodes = new LinkedHashMap<>();
        Map<Class<?>, EventHandler<ActionEvent>> actions = new LinkedHashMap<>();
        List<Class<? extends Data>> classes = new ArrayList<>();
        Collections.addAll(classes, ctx.db.getTableIdentifiers());
        Collections.addAll(classes, ctx.db.getTableIdentifiers());
        classes.sort(Comparator.comparing(Class::getSimpleName));

        // Shared by every table built below to render Date values as month name, day, year and
        // 12-hour clock time with an AM/PM marker.
        DateFormat format = new SimpleDateFormat("MMMM d, yyyy hh:mm:ss a");
        EditorGroup group = EditorGroup.getGroup();
        for (Class<? extends Data> _class : classes) {
            if (group.canCreate(_class)) {
                // Selecting the class first shows its table; after the create dialog returns a new
                // record, selecting again rebuilds the table so the new row is loaded from the
                // database.
                actions.put(_class, event -> {
                    select(_class);
                    Data d = group.create(ctx, _class);
                    if (d != null)
                        select(_class);
                });
            }

            nodes.put(_class, () -> {
                TableView<Data> table = new TableView<>();
                BorderPane pane = new BorderPane();
                pane.setPadding(new Insets(15, 15, 15, 15));
                BorderPane.setAlignment(table, Pos.CENTER);

                table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

                List<Method> methods = new ArrayList<>();

                // These annotations are for metadata in the codebase using reflection
                for (Method method : _class.getMethods()) {
                    // getMethods covers public methods including inherited ones, and the second
                    // loop over getDeclaredMethods adds non-public methods of the class itself;
                    // the contains check skips public declared methods already found in the first
                    // pass.
                    if (method.isAnnotationPresent(ColumnRenderingHints.class) && method.getAnnotation(ColumnRenderingHints.class).renderInTable()) {
                        if (!methods.contains(method)) {
                            methods.add(method);
                        }
                    }
                }

                for (Method method : _class.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(ColumnRenderingHints.class) && method.getAnnotation(ColumnRenderingHints.class).renderInTable()) {
                        if (!methods.contains(method)) {
                            methods.add(method);
                        }
                    }
                }

                // One slot per rendered method, plus a last slot for the edit/delete column when
                // the editor group contains this class.
                TableColumn[] cols = new TableColumn[methods.size() + (group.contains(_class) ? 1 : 0)];
                for (Method method : methods) {
                    // Find the column name in the table
                    String title = null;
                    // Title comes from the JPA column name, or from a join column name with _id
                    // removed, so terminal_id becomes terminal; a hint title of the literal string
                    // "null" means use that derived name, otherwise the hint title wins.
                    if (method.isAnnotationPresent(Column.class)) {
                        title = method.getAnnotation(Column.class).name();
                    }
                    if (method.isAnnotationPresent(JoinColumn.class)) {
                        title = method.getAnnotation(JoinColumn.class).name().replace("_id", "");
                    }

                    ColumnRenderingHints hints = method.getAnnotation(ColumnRenderingHints.class);
                    String overridenName = hints.title();
                    TableColumn<Data, Object> column = new TableColumn<>(title != null && "null".equals(overridenName) ? title : overridenName);

                    // Only the column whose JPA name is id gets a fixed 75 pixel width; the
                    // constrained resize policy shares the rest of the table width among the other
                    // columns.
                    if ("id".equals(title)) {
                        column.setMinWidth(75);
                        column.setMaxWidth(75);
                        column.setPrefWidth(75);
                    }

                    // Code to compare the items in the table for sorting.
                    column.setComparator((o1, o2) -> {
                        try {
                            // Values are compared as numbers whenever both string forms parse as
                            // floats, so 9 sorts before 10 instead of after it as text would;
                            // otherwise Comparable ordering is used, and string comparison last.
                            float f1 = Float.parseFloat(String.valueOf(o1));
                            float f2 = Float.parseFloat(String.valueOf(o2));
                            return Float.compare(f1, f2);
                        } catch (Exception ignored) {
                            if (o1 instanceof Comparable && o2 instanceof Comparable) {
                                return ((Comparable) o1).compareTo(o2);
                            } else {
                                return String.valueOf(o1).compareTo(String.valueOf(o2));
                            }
                        }
                    });

                    // Cells show the value as centred text with a tooltip
                    column.setCellFactory(tableColumn -> {
                        TableCell<Data, Object> cell = new TableCell<Data, Object>() {
                            @Override
                            public void updateItem(Object item, boolean empty) {
                                super.updateItem(item, empty);
                                // Empty or reused cells must clear both text and tooltip, since
                                // JavaFX recycles cells across rows.
                                if (item != null && !empty) {
                                    setText(String.valueOf(item));

                                    Tooltip tooltip = new Tooltip(String.valueOf(item));
                                    tooltip.getStyleClass().add("default-tooltip");
                                    setTooltip(tooltip);
                                } else {
                                    setText(null);
                                    setTooltip(null);
                                }
                            }
                        };
                        cell.setAlignment(Pos.CENTER);
                        return cell;
                    });

                    column.setCellValueFactory(cellData -> new ObservableValueBase<Object>() {
                        @Override
                        public Object getValue() {
                            try {
                                Data value = cellData.getValue();
                                if (value == null) {
                                    return "null";
                                }

                                // Needed because the declared-methods pass can collect non-public
                                // getters, which invoke would otherwise reject with
                                // IllegalAccessException.
                                method.setAccessible(true);
                                try {
                                    Object o = method.invoke(value);
                                    // Null results and empty strings both display as the text
                                    // null, the same text shown when the getter throws.
                                    if (o == null || "".equals(o))
                                        return "null";

                                    if (o instanceof TableItem) {
                                        return ((TableItem) o).toTableString();
                                    } else if (o.getClass().isArray()) {
                                        // Primitive arrays need their own Arrays.toString overload
                                        // since they cannot be cast to Object[]; any other array
                                        // is treated as an object array and printed deeply.
                                        if (o instanceof byte[])
                                            return Arrays.toString((byte[]) o);
                                        else if (o instanceof int[])
                                            return Arrays.toString((int[]) o);
                                        else if (o instanceof long[])
                                            return Arrays.toString((long[]) o);
                                        else if (o instanceof short[])
                                            return Arrays.toString((short[]) o);
                                        else if (o instanceof boolean[])
                                            return Arrays.toString((boolean[]) o);
                                        else if (o instanceof double[])
                                            return Arrays.toString((double[]) o);

                                        return Arrays.deepToString((Object[]) o);
                                    } else if (o.getClass() == float.class || o.getClass() == Float.class) {
                                        // Floats are shown with two decimals, e.g. 3.14159 becomes
                                        // 3.14.
                                        return String.format("%.2f", o);
                                    } else if (o instanceof Date) {
                                        return format.format((Date) o);
                                    } else {
                                        return o;
                                    }
                                } catch (IllegalAccessException | InvocationTargetException e) {
                                    e.printStackTrace();
                                    return "null";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "null";
                            }
                        }
                    });

                    // Place the column at its hinted index, or in the first free slot
                    int index = hints.columnIndex();
                    // A hinted index writes straight into that slot; unhinted columns take the
                    // first empty slot in the order the methods were collected.
                    if (index != -1) {
                        cols[index] = column;
                    } else {
                        for (int i = 0; i < cols.length; i++) {
                            if (cols[i] == null) {
                                cols[i] = column;
                                break;
                            }
                        }
                    }
                }

                if (group.contains(_class)) {
                    TableColumn<Data, Node> column = new TableColumn<>("");

                    // Width allows 75 pixels per action the class permits: 150 with both edit and
                    // delete, 75 with one, 0 with neither.
                    int size = 0;
                    if (group.canEdit(_class)) {
                        size += 75;
                    }

                    if (group.canDelete(_class)) {
                        size += 75;
                    }

                    column.setMinWidth(size);
                    column.setMaxWidth(size);
                    column.setPrefWidth(size);

                    column.setCellValueFactory(cellData -> new ObservableValueBase<Node>() {
                        @Override
                        public Node getValue() {
                            HBox box = new HBox(10);
                            box.setAlignment(Pos.CENTER);

                            // Buttons are chosen per row from the record itself, so rows of one
                            // class can show different actions within the fixed column width.
                            if (group.canEdit(cellData.getValue())) {
                                Button edit = new Button("Edit");
                                edit.setFocusTraversable(false);
                                edit.setOnAction(event -> {
                                    // The row is selected before editing, and refresh afterwards
                                    // redraws the cells so changed values appear without reloading
                                    // the table.
                                    table.getSelectionModel().select(cellData.getValue());
                                    group.edit(ctx, cellData.getValue());
                                    cellData.getTableView().refresh();
                                });
                                box.getChildren().add(edit);
                            }

                            if (group.canDelete(cellData.getValue())) {
                                Button delete = new Button("Delete");
                                delete.setFocusTraversable(false);
                                delete.setOnAction(event -> {
                                    table.getSelectionModel().select(cellData.getValue());
                                    group.delete(ctx, cellData.getValue());
                                    // After the editor group's delete call, the row is removed
                                    // from the items list only, without reloading the table.
                                    table.getItems().remove(cellData.getValue());
                                });
                                box.getChildren().add(delete);
                            }

                            return box;
                        }
                    });

                    cols[cols.length - 1] = column;
                }

                table.getColumns().addAll(cols);

                // Don't block UI thread during loading
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // The query runs on a background thread; every change to the table goes through
                // Platform.runLater because JavaFX nodes must be modified on the FX application
                // thread.
                executor.submit(() -> {
                    ProgressIndicator indicator = new ProgressIndicator(-1f);
                    indicator.setMaxHeight(150);
                    indicator.setMaxWidth(150);
                    Platform.runLater(() -> table.setPlaceholder(indicator));

                    final FilterableList<? extends Data> list = ctx.db.select(_class).find();
                    // The placeholder switches from the spinner to a no-content label only when
                    // the result is empty; otherwise the added rows replace it.
                    if (list.empty())
                        Platform.runLater(() -> table.setPlaceholder(new Label("No content in table")));
                    Platform.runLater(() -> table.getItems().addAll(list));
                });
                // shutdown lets the single submitted task finish and then lets the worker thread
                // end, so each table load uses its own short-lived executor.
                executor.shutdown();

                pane.setCenter(table);
                return pane;
            });
        }

        setMapping(nodes, actions);
    }
}
