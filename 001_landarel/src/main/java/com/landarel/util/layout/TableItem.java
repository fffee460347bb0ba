package com.landarel.util.layout;

/**
 * Interface that marks that an object can be cast to a string for table rendering
 */
public interface TableItem
{
    /**
     * Returns the table specific toString for this object.
     *
     * @return a toString method of this object that is to be displayed in table instances
     */
    String toTableString();
}
