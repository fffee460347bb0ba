/*
 * Query builder for any projection the caller supplies, with P as the row type. getThis lets
 * inherited fluent methods return this type.
 */
package com.landarel.io;

import org.hibernate.criterion.Projection;

public class ProjectionQueryBuilder<T extends Data, P> extends
        ProjectedQueryBuilder<T, P, ProjectionQueryBuilder<T, P>> {

    ProjectionQueryBuilder(Database database, Class<T> model, Projection projection) {
        super(database, model, projection);
    }

    @Override
    protected ProjectionQueryBuilder<T, P> getThis() {
        return this;
    }

}
