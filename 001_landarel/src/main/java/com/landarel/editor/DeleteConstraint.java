/*
 * Empty marker interface that declares no methods for implementers to supply.
 */
package com.landarel.editor;

public interface DeleteConstraint {
}
