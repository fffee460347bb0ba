/*
 * Specialises the generic query builder to return whole records of one model. When a query ran
 * with no criteria, its full result is also handed to the database cache for that model.
 */
package com.landarel.io;

import com.landarel.util.FilterableList;

/**
 * An implementation of the {@link QueryBuilder} for whole records.
 * Results of queries without criteria are stored in the
 * database cache.
 *
 * @param <T> the type of the database record (ex Product)
 */
public class EntryQueryBuilder<T extends Data> extends QueryBuilder<T, T, EntryQueryBuilder<T>> {
    EntryQueryBuilder(Database database, Class<T> model) {
        super(database, model);
    }

    @Override
    protected EntryQueryBuilder<T> getThis() {
        return this;
    }

    @Override
    public FilterableList<?> findObjects() {
        FilterableList<?> list = super.findObjects();

        // Only unfiltered results are stored, so the cache for a model always receives the
        // complete table contents rather than a filtered subset.
        if (!hasCriterion()) this.database.cache.store(this.getModel(), list);

        return list;
    }
}
