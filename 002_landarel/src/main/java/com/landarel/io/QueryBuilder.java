/*
 * Collects restrictions and query options for one entity class and turns them into a Hibernate
 * Criteria when a result is requested. Fluent methods add Criterion objects or set options and
 * return the concrete builder through getThis. first and find each open a session from the
 * database and let apply copy options, projection and restrictions onto a new Criteria. They then
 * run it and close the session. E is the row type: the entity itself, or a projected value in the
 * subclasses. The builder keeps its state, so repeated runs reuse every restriction added so far.
 */
package com.landarel.io;

import com.landarel.util.FilterableList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Restrictions;

/**
 * Q is the concrete builder type, so chained calls keep subclass methods such as property
 * available after inherited ones.
 */
public abstract class QueryBuilder<T extends Data, E, Q extends QueryBuilder<T, E, Q>> {

    protected final Database database;
    private final Class<T> model;
    /**
     * Restrictions are kept in insertion order. add, addAll, remove and apply change or read them
     * inside synchronized blocks on the builder.
     */
    private List<Criterion> criterion = new ArrayList<>();
    private boolean readOnly = false;
    private boolean cacheable = false;
    /**
     * A null in any of the three mode fields means apply leaves Hibernate's default for that mode
     * untouched.
     */
    private CacheMode cacheMode = null;
    private FlushMode flushMode = null;
    private LockMode lockMode = null;
    private Projection projection = null;

    QueryBuilder(Database database, Class<T> model) {
        if (database == null || model == null) {
            throw new IllegalArgumentException();
        }
        this.database = database;
        this.model = model;
    }

    /**
     * Unlike findObjects, this does not enable the state filter. Criteria.uniqueResult returns
     * null when nothing matches and throws when more than one row does, so the restrictions must
     * narrow the result to at most one row.
     */
    public Object firstObject() {
        Session session = this.database.open();
        try {
            Criteria criteria = session.createCriteria(this.getModel());
            this.apply(criteria);
            return criteria.uniqueResult();
        } finally {
            session.close();
        }
    }

    /**
     * The cast is unchecked. A wrong class argument is not caught here but surfaces as a
     * ClassCastException where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    public <C> C first(Class<C> cls) {
        return (C) this.firstObject();
    }

    public FilterableList<?> findObjects() {
        Session session = this.database.open();
        try {
            // Enables the session filter named state with parameter 0, so only rows that filter admits
            // are listed. Hibernate rejects enableFilter for a filter name the mappings do not define.
            session.enableFilter("state").setParameter("state", 0);
            Criteria criteria = session.createCriteria(this.getModel());
            this.apply(criteria);
            // All rows are read into the list before the session closes, then wrapped in a
            // FilterableList for the caller.
            List<?> results = criteria.list();
            return new FilterableList<>(results);
        } finally {
            session.close();
        }
    }

    @SuppressWarnings("unchecked")
    public <C> FilterableList<C> find(Class<C> cls) {
        return (FilterableList<C>) this.findObjects();
    }

    @SuppressWarnings("unchecked")
    public E first() {
        return (E) this.firstObject();
    }

    @SuppressWarnings("unchecked")
    public FilterableList<E> find() {
        return (FilterableList<E>) this.findObjects();
    }

    /**
     * Subclasses return this, typed as Q, so every fluent method here can hand back the concrete
     * builder.
     */
    protected abstract Q getThis();

    public boolean hasCriterion() {
        return !this.criterion.isEmpty();
    }

    /**
     * Returns a new array each call, never null. A builder without restrictions gives a
     * zero-length array.
     */
    public Criterion[] getCriterion() {
        return this.criterion.toArray(new Criterion[this.criterion.size()]);
    }

    public Class<T> getModel() {
        return this.model;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public Q readOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this.getThis();
    }

    public boolean isCacheable() {
        return this.cacheable;
    }

    public Q cacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this.getThis();
    }

    public CacheMode getCacheMode() {
        return this.cacheMode;
    }

    public Q cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this.getThis();
    }

    public FlushMode getFlushMode() {
        return this.flushMode;
    }

    public Q flushMode(FlushMode flushMode) {
        this.flushMode = flushMode;
        return this.getThis();
    }

    public LockMode getLockMode() {
        return this.lockMode;
    }

    public Q lockMode(LockMode lockMode) {
        this.lockMode = lockMode;
        return this.getThis();
    }

    /**
     * Package-private, so only builders in this package, such as the projected ones, read or set
     * the projection.
     */
    Projection getProjection() {
        return this.projection;
    }

    Q projection(Projection projection) {
        this.projection = projection;
        return this.getThis();
    }

    /**
     * A null Criteria is ignored. readOnly and cacheable are always set, while null modes and a
     * null projection are skipped. Restrictions are added in insertion order. Since getCriterion
     * never returns null, DISTINCT_ROOT_ENTITY is set on a non-null Criteria without a projection,
     * which collapses repeated root entities into one.
     */
    public void apply(Criteria criteria) {
        // Holding the builder's lock keeps add, addAll and remove from another thread from
        // interleaving with the copy.
        synchronized (this) {
            if (criteria == null) {
                return;
            }
            boolean readOnly = this.isReadOnly();
            criteria.setReadOnly(readOnly);
            boolean cacheable = this.isCacheable();
            criteria.setCacheable(cacheable);
            CacheMode cacheMode = this.getCacheMode();
            if (cacheMode != null) {
                criteria.setCacheMode(cacheMode);
            }
            FlushMode flushMode = this.getFlushMode();
            if (flushMode != null) {
                criteria.setFlushMode(flushMode);
            }
            LockMode lockMode = this.getLockMode();
            if (lockMode != null) {
                criteria.setLockMode(lockMode);
            }
            Projection projection = this.getProjection();
            if (projection != null) {
                criteria.setProjection(projection);
            }
            Criterion[] criterion = this.getCriterion();
            if (criterion == null) {
                return;
            }
            for (Criterion c : criterion) {
                criteria.add(c);
            }
            if (projection == null) {
                criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            }
        }
    }

    public Q less(String propertyName, Object value) {
        return this.add(Restrictions.lt(propertyName, value));
    }

    public Q lessEquals(String propertyName, Object value) {
        return this.add(Restrictions.le(propertyName, value));
    }

    public Q greater(String propertyName, Object value) {
        return this.add(Restrictions.gt(propertyName, value));
    }

    public Q greaterEquals(String propertyName, Object value) {
        return this.add(Restrictions.ge(propertyName, value));
    }

    public Q notEquals(String propertyName, Object value) {
        return this.add(Restrictions.ne(propertyName, value));
    }

    public Q equals(String propertyName, Object value) {
        return this.add(Restrictions.eq(propertyName, value));
    }

    public Q isNull(String propertyName) {
        return this.add(Restrictions.isNull(propertyName));
    }

    public Q isNotNull(String propertyName) {
        return this.add(Restrictions.isNotNull(propertyName));
    }

    public Q in(String propertyName, Object... values) {
        return this.add(Restrictions.in(propertyName, values));
    }

    public Q in(String propertyName, Collection<?> values) {
        return this.add(Restrictions.in(propertyName, values));
    }

    public Q id(int id) {
        for (Method method : this.model.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(Id.class) || !method.isAnnotationPresent(Column.class)) {
                continue;
            }
            Column annotation = method.getAnnotation(Column.class);
            return this.equals(annotation.name(), id);
        }
        return this.equals("id", id);
    }

    public Q belongTo(Object data) {
        if (data == null) {
            throw new IllegalArgumentException("Parent data must be non-null, otherwise the query would " +
                    "return an empty set.");
        }
        Class<?> cls = data.getClass();
        for (Method method : this.model.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(JoinColumn.class)) {
                continue;
            }
            if (!method.isAnnotationPresent(OneToOne.class) &&
                    !method.isAnnotationPresent(ManyToOne.class)) {
                continue;
            }
            if (!cls.equals(method.getReturnType())) {
                continue;
            }
            JoinColumn annotation = method.getAnnotation(JoinColumn.class);
            return this.equals(annotation.name(), data);
        }
        throw new IllegalArgumentException("Unable to map to the belonging entity," + data);
    }

    /**
     * Any null argument leaves the builder unchanged rather than adding a partial range. Both
     * bounds are inclusive, as in SQL BETWEEN.
     */
    public Q between(String propertyName, Object lowerBound, Object upperBound) {
        if (propertyName == null || lowerBound == null || upperBound == null) {
            return this.getThis();
        }
        return this.add(Restrictions.between(propertyName, lowerBound, upperBound));
    }

    /**
     * Removes the first restriction that is equal to the argument. One that is absent is ignored.
     */
    public Q remove(Criterion criterion) {
        synchronized (this) {
            this.criterion.remove(criterion);
            return this.getThis();
        }
    }

    /**
     * Null input is ignored here and in the two methods below. Duplicates are kept, so a
     * restriction added twice is applied twice.
     */
    public Q addAll(List<Criterion> criterion) {
        synchronized (this) {
            if (criterion != null) {
                this.criterion.addAll(criterion);
            }
            return this.getThis();
        }
    }

    public Q addAll(Criterion... criterion) {
        synchronized (this) {
            if (criterion != null) {
                Collections.addAll(this.criterion, criterion);
            }
            return this.getThis();
        }
    }

    public Q add(Criterion criterion) {
        synchronized (this) {
            if (criterion != null) {
                this.criterion.add(criterion);
            }
            return this.getThis();
        }
    }

}
