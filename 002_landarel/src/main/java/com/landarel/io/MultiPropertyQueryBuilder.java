/*
 * Builds criteria queries that return several properties per row as an Object[]. Values come in
 * the order their names were added, collected as property projections in one shared
 * ProjectionList.
 */
package com.landarel.io;

import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

public class MultiPropertyQueryBuilder<T extends Data> extends
        ProjectedQueryBuilder<T, Object[], MultiPropertyQueryBuilder<T>> {

    private final ProjectionList list;

    MultiPropertyQueryBuilder(Database database, Class<T> model, String... propertyNames) {
        super(database, model, Projections.projectionList());
        // The list handed to the parent is read back and kept. Later property calls therefore
        // change the projection that apply installs at query time.
        this.list = (ProjectionList) this.getProjection();
        if (propertyNames == null) {
            return;
        }
        for (String name : propertyNames) {
            this.list.add(Projections.property(name));
        }
    }

    public MultiPropertyQueryBuilder<T> property(String propertyName) {
        if (propertyName != null) {
            this.list.add(Projections.property(propertyName));
        }
        return this;
    }

    @Override
    protected MultiPropertyQueryBuilder<T> getThis() {
        return this;
    }

}
