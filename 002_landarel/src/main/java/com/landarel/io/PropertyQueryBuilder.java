/*
 * Query builder that projects one named property, so each result row is that property's value,
 * typed as P by the caller.
 */
package com.landarel.io;

import org.hibernate.criterion.Projections;

public class PropertyQueryBuilder<T extends Data, P> extends
        ProjectedQueryBuilder<T, P, PropertyQueryBuilder<T, P>> {

    PropertyQueryBuilder(Database database, Class<T> model, String propertyName) {
        super(database, model, Projections.property(propertyName));
    }

    @Override
    protected PropertyQueryBuilder<T, P> getThis() {
        return this;
    }

}
