/*
 * Selects whole entities of one model through the shared QueryBuilder, returning itself for
 * chaining and caching results that had no criterion.
 */
package com.landarel.io;

import com.landarel.util.query.FilterableList;

import java.util.List;

import org.hibernate.Session;

public class EntryQueryBuilder<T extends Data> extends QueryBuilder<T, T, EntryQueryBuilder<T>> {

	EntryQueryBuilder(Database database, Class<T> model) {
		super(database, model);
	}

	EntryQueryBuilder(Database database, Session session, Class<T> model) {
		super(database, session, model);
	}

	@Override
	protected EntryQueryBuilder<T> getThis() {
		return this;
	}

	@Override
	public FilterableList<?> findObjects() {
		FilterableList<?> list = super.findObjects();
		// Only unfiltered results reach database.cache, stored under the model.
		if (!hasCriterion()) {
			database.cache.store(getModel(), (List<T>) list);
		}
		return list;
	}
}
