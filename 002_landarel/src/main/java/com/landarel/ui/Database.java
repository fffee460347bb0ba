/*
 * Builds a browser of database tables, with one entry per table class from ctx.db, named by the
 * class's simple name and sorted by it. Each entry's Callable builds a TableView on demand.
 * Columns come from reflection over methods that carry ColumnRenderingHints with renderInTable
 * set. A column's title comes from its JPA Column or JoinColumn name unless the hint gives one,
 * its cells show a formatted form of the method's result, and its sort tries numbers first. Rows
 * are fetched with ctx.db.select(type).find() each time an entry is built, so selecting an entry
 * again shows current data.
 */
package com.landarel.ui;

import com.landarel.io.AppContext;
import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;
import com.landarel.util.TableItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.value.ObservableValueBase;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;

import javax.persistence.Column;
import javax.persistence.JoinColumn;

public class Database extends HorizontalSplitMapPane {
    public Database(AppContext ctx) {
        super(new LinkedHashMap<String, Callable<Node>>() {{

            List<Class<? extends Data>> classes = new ArrayList<>();
            Collections.addAll(classes, ctx.db.getTableIdentifiers());
            Collections.addAll(classes, ctx.db.getTableIdentifiers());
            // Sorting by simple name fixes the button order, since the LinkedHashMap keeps
            // insertion order; classes that share a simple name end up as one entry, with the
            // later put replacing the earlier.
            Collections.sort(classes, (l, r) -> l.getSimpleName().compareTo(r.getSimpleName()));
            // One formatter is shared by every column of every table: full month name, day, year,
            // and 12-hour time with an AM/PM marker.
            DateFormat format = new SimpleDateFormat("MMMM d, yyyy h:mm a");
            for (Class<? extends Data> type : classes) {
                // This lambda runs each time the entry's button is selected, so the table, its
                // columns and its rows are rebuilt every time.
                put(type.getSimpleName(), () -> {
                    BorderPane pane = new BorderPane();
                    pane.setPadding(new Insets(15, 15, 15, 15));

                    TableView<Data> table = new TableView();
                    BorderPane.setAlignment(table, Pos.CENTER);

                    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

                    // Public methods, inherited ones included, are gathered first, then this
                    // class's own declared methods of any visibility; contains skips a method that
                    // both lists return.
                    List<Method> methods = new ArrayList<>();
                    for (Method method : type.getMethods()) {
                        if (method.isAnnotationPresent(ColumnRenderingHints.class)
                                && method.getAnnotation(ColumnRenderingHints.class).renderInTable()
                                && !methods.contains(method))
                            methods.add(method);
                    }
                    for (Method method : type.getDeclaredMethods()) {
                        if (method.isAnnotationPresent(ColumnRenderingHints.class)
                                && method.getAnnotation(ColumnRenderingHints.class).renderInTable()
                                && !methods.contains(method))
                            methods.add(method);
                    }

                    // One slot per collected method; the placement below fills every slot, since a
                    // displaced column always has a free slot to move into.
                    TableColumn[] cols = new TableColumn[methods.size()];

                    for (Method method : methods) {
                        String title = null;
                        // JoinColumn is checked after Column, so its name wins when both are
                        // present, with "_id" removed; for example, "owner_id" becomes "owner".
                        if (method.isAnnotationPresent(Column.class)) title = method.getAnnotation(Column.class).name();
                        if (method.isAnnotationPresent(JoinColumn.class)) {
                            title = method.getAnnotation(JoinColumn.class).name().replace("_id", "");
                        }
                        ColumnRenderingHints hints = method.getAnnotation(ColumnRenderingHints.class);
                        String overridenName = hints.title();
                        // The hint title is used unless it is the literal "null" and a JPA name
                        // exists, in which case the JPA name becomes the header.
                        TableColumn<Data, Object> column = new TableColumn(title != null && "null".equals(overridenName) ? title : overridenName);
                        // Only a column whose JPA name is exactly "id" is pinned to 75 pixels.
                        if ("id".equals(title)) {
                            column.setMinWidth(75);
                            column.setMaxWidth(75);
                            column.setPrefWidth(75);
                        }

                        // Both values are first parsed as floats, so "10" sorts after "9" rather
                        // than before it. Values that fail to parse, such as "null", fall back to
                        // natural order when both are Comparable, and to string order otherwise.
                        column.setComparator((s, t) -> {
                            try {
                                float first = Float.parseFloat(String.valueOf(s));
                                float second = Float.parseFloat(String.valueOf(t));
                                return Float.compare(first, second);
                            } catch (Exception e) {
                                if (s instanceof Comparable && t instanceof Comparable) {
                                    return ((Comparable) s).compareTo (t);
                                }   else    {
                                    return String.valueOf(s).compareTo(String.valueOf(t));
                                }
                            }
                        });
                        column.setCellFactory(f -> {
                            TableCell<Data, Object> cell = new TableCell<Data, Object>() {
                                // Empty or null cells clear both text and tooltip, so a reused
                                // cell keeps nothing from a previous row; otherwise the tooltip
                                // repeats the full value, which stays readable even when a narrow
                                // column truncates it.
                                public void updateItem(Object item, boolean empty) {
                                    super.updateItem(item, empty);
                                    if (empty || item == null) {
                                        setText(null);
                                        setTooltip(null);
                                    } else {
                                        setText(String.valueOf(item));
                                        Tooltip tooltip = new Tooltip(String.valueOf(item));
                                        tooltip.getStyleClass().add("default-tooltip");
                                        setTooltip(tooltip);
                                    }
                                }
                            };
                            cell.setAlignment(Pos.CENTER);
                            return cell;
                        });
                        // The value is computed by calling the method each time getValue is read,
                        // and no change event is ever fired, so a cell shows the row's state at
                        // the moment it was rendered.
                        column.setCellValueFactory(features -> new ObservableValueBase<Object>() {
                            @Override
                            public Object getValue() {
                                try {
                                    Data value = features.getValue();
                                    if (value == null) return "null";
                                    // Needed because declared methods may be non-public.
                                    method.setAccessible(true);
                                    try {
                                        Object o = method.invoke(value);
                                        // Null and the empty string both display as the text
                                        // "null", the same marker used for a missing row or a
                                        // failed call.
                                        if (o == null || "".equals(o)) {
                                            return "null";
                                        } else if (o instanceof TableItem) {
                                            return ((TableItem) o).toTableString();
                                        } else if (o.getClass ().isArray ()) {
                                            // Primitive arrays go through the matching
                                            // Arrays.toString overload, so an int[] of 1 and 2
                                            // shows as "[1, 2]"; other arrays use deepToString.
                                            if (o instanceof byte[]) {
                                                return Arrays.toString ((byte[]) o);
                                            }   else if (o instanceof int[])    {
                                                return Arrays.toString ((int[]) o);
                                            }   else if (o instanceof long[])   {
                                                return Arrays.toString ((long[]) o);
                                            }   else if (o instanceof short[])  {
                                                return Arrays.toString ((short[]) o);
                                            }   else if (o instanceof boolean[])  {
                                                return Arrays.toString ((boolean[]) o);
                                            }   else if (o instanceof double[])   {
                                                return Arrays.toString ((double[]) o);
                                            }   else {
                                                return Arrays.deepToString ((Object[]) o);
                                            }
                                        } else if (o.getClass() == Float.TYPE || o.getClass() == Float.class) {
                                            // Floats show two decimals, so 2.5 becomes "2.50";
                                            // unlike the text field's Locale.ROOT, this uses the
                                            // default locale.
                                            return String.format("%.2f", o);
                                        }   else if (o instanceof Date) {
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

                        int index = hints.columnIndex();
                        // Example with three columns: an unhinted column A takes slot 0, then a
                        // later column B with columnIndex 0 moves A to slot 1 and takes slot 0.
                        if (index != -1) {
                            if (cols[index] != null) { // move the column placed earlier to the first free slot
                                for (int i = 0; i < cols.length; i++) {
                                    if (cols[i] == null) {
                                        cols[i] = cols[index];
                                        break;
                                    }
                                }
                            }
                            cols[index] = column;
                        } else {
                            for (int i = 0; i < cols.length; i++) { // put the column into the first free slot
                                if (cols[i] == null) {
                                    cols[i] = column;
                                    break;
                                }
                            }
                        }
                    }

                    //noinspection unchecked
                    table.getColumns().addAll(cols);
                    // Rows are loaded when the entry is built, not when the Database pane is
                    // created.
                    table.getItems().addAll(ctx.db.select(type).find());
                    pane.setCenter(table);
                    return pane;
                });
            }
        }});
    }
}
