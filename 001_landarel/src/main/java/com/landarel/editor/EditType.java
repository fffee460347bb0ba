/*
 * Bundles an optional editor, deleter and creator for one element type. Every shorter constructor
 * delegates to the three-argument one and passes null for the parts it leaves out, so callers must
 * null-check each accessor's result.
 */
package com.landarel.editor;

public class EditType<E> {
    private final Editor<E> editor;
    private final Deleter<E> deleter;
    /**
     * The Creator is raw, so create returns an unchecked element type rather than E.
     */
    private final Creator creator;

    public EditType(Editor<E> editor) {
        this(editor,null,null);
    }
    /**
     * Delegates through the (editor, creator) constructor, so both the editor and the deleter end
     * up null.
     */
    public EditType(Creator creator) { this(null,creator); }
    public EditType(Editor<E> editor, Creator creator) { this(editor,null,creator); }
    public EditType(Editor<E> editor, Deleter<E> deleter) { this(editor,deleter,null); }

    public EditType(Editor<E> editor, Deleter<E> deleter, Creator creator) {
        this.editor = editor;
        this.deleter = deleter;
        this.creator = creator;
    }

    public Editor<E> editor() { return editor; }
    public Deleter<E> deleter() { return deleter; }
    public Creator creator() { return creator; }
}
