package com.landarel.io;

import com.landarel.util.query.FilterableList;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Restrictions;

/**
 * A builder class used to simplify the building of Hibernate queries on a given {@link Database} with the use of
 * {@link Criterion}.
 * <p>
 * This system supports only Hibernate criterion.
 * 
 * @param <T> The model for which to search.
 * @param <E> The type expected returned, as specified via a non-{@code null} projection.
 * @param <Q> The type of {@link QueryBuilder}.
 */
public abstract class QueryBuilder<T extends Data, E, Q extends QueryBuilder<T, E, Q>>
    {
    /**
     * The {@link Database} used as a backend for this query.
     */
    protected final Database database;

    /**
     * The {@link Data} base model -- not the instance itself, but the class for which to query -- that is returned
     * based on this query. This is determined during construction.
     */
    private final Class<T> model;

    private final Map<String, String> aliases = new HashMap<>();

    /**
     * The list of orders imposed on this object.
     */
    private final List<Order> orders = new ArrayList<>();

    /**
     * An optional Hibernate {@link Session} provided on creation that is used for queries instead of opening a new
     * one. It is the responsibility of the caller to close this session.
     */
    private Session backup;

    /**
     * The criterion used in queries, or none.
     */
    private List<Criterion> criterion = new ArrayList<>();

    /**
     * Indicates whether reading from a {@link Session} returns immutable data.
     */
    private boolean readOnly = false;

    /**
     * Indicates whether reading from a {@link Session} results in {@link Data} being cached.
     */
    private boolean cacheable = false;

    /**
     * The optional Hibernate {@link CacheMode} used when executing this query.
     */
    private CacheMode cacheMode = null;

    /**
     * The optional Hibernate {@link FlushMode} used when executing this query.
     */
    private FlushMode flushMode = null;

    /**
     * The optional Hibernate {@link LockMode} used when executing this query.
     */
    private LockMode lockMode = null;

    /**
     * The optional Hibernate {@link Projection} to return.
     */
    private Projection projection = null;

    /**
     * The optional first row when returning a data set.
     */
    private int first = 0;

    /**
     * The optional maximum number of rows when returning data sets; {@code 0} for no limit.
     */
    private int max = 0;

    /**
     * Creates a new {@link QueryBuilder} with the specified database and model.
     * 
     * @param database The {@link Database} to access.
     * @param model The class of {@link Data} used when searching the database.
     */
    QueryBuilder(final Database database, final Class<T> model)
        {
        if (database == null || model == null)
            throw new IllegalArgumentException();

        this.database = database;
        this.model = model;
        }

    /**
     * Creates a new {@link QueryBuilder} with the specified database, session and model.
     * 
     * @param database The {@link Database} to access.
     * @param session A Hibernate {@link Session} used when searching the database.
     * @param model The class of {@link Data} used when searching the database.
     */
    QueryBuilder(final Database database, final Session session, final Class<T> model)
        {
        if (database == null || model == null)
            throw new IllegalArgumentException();

        this.database = database;
        this.backup = session;
        this.model = model;
        }

    /**
     * Returns whether any {@link Criterion} has been {@link #add(Criterion) added} to this builder.
     * 
     * @return Whether this {@link QueryBuilder} has at least one {@link Criterion}.
     */
    public boolean hasCriterion()
        { return !criterion.isEmpty(); }

    public Q alias(final String path, final String alias)
        {
        aliases.put(path, alias);
        return getThis();
        }

    /**
     * Defines an upper limit for rows when returning a list of data.
     * 
     * @param size The maximum number of rows to return.
     * @return This builder; non-{@code null}.
     */
    public Q limit(final int size)
        {
        return limit(0, size);
        }

    /**
     * Defines a bias for rows when returning a list of data.
     * 
     * @param index The first row to return.
     * @param size The maximum number of rows to return.
     * @return This builder; non-{@code null}.
     */
    public Q limit(final int index, final int size)
        {
        first = index;
        max = size;
        return getThis();
        }

    /**
     * Adds an order used when returning a list of data.
     * 
     * @param order The builder that encapsulates this order; non-{@code null}.
     * @return This builder; non-{@code null}.
     */
    public Q order(final Order order)
        {
        orders.add(order);
        return getThis();
        }

    /* ============================================== MODEL METHODS =============================================== */
    /**
     * Executes the query against the host database. This method assumes that only one instance fulfills the query
     * requirements. If there are no results, the {@code null} value is returned.
     * 
     * @return The unique Object located, or {@code null} if there is none.
     */
    public Object firstObject()
        {
        return firstObjectIn(backup != null ? backup : database.open(), backup != null);
        }

    /**
     * Returns the result of a query executed in the provided session.
     * 
     * @param session The session to use.
     * @param keepOpen True if and only if this query must keep this {@link Session} open.
     * @return The unique Object located, or {@code null} if there is none.
     * @throws IllegalArgumentException If {@code session} is {@code null}.
     */
    public Object firstObjectIn(final Session session, final boolean keepOpen)
        {
        if (session == null)
            throw new IllegalArgumentException();
        try
            {
            session.enableFilter("state").setParameter("state", 0);
            final Criteria criteria = session.createCriteria(getModel());
            apply(criteria);
            return criteria.uniqueResult();
            }
        finally
            {
            if (!keepOpen)
                session.close();
            }
        }

    /**
     * Executes the query against the host database and casts its unique result to the given type.
     * 
     * @param c The type of the result.
     * @param <C> The type of the result.
     * @return The unique Object located, or {@code null} if there is none.
     */
    public <C> C first(final Class<C> c)
        {
        return (C) firstObjectIn(backup != null ? backup : database.open(), backup != null);
        }

    /**
     * Returns a {@link FilterableList} of the Objects that are found that fulfill this query's criterion.
     * 
     * @return The Objects located.
     */
    public FilterableList<?> findObjects()
        {
        return database.submit(session ->
            {
                session.enableFilter("state").setParameter("state", 0);
                final Criteria criteria = session.createCriteria(getModel());
                apply(criteria);
                return new FilterableList<>(criteria.list());
            }, backup != null ? backup : database.open(), backup != null);
        }

    /**
     * Returns a {@link FilterableList} of the Objects that are found that fulfill this query's criterion within
     * the provided session.
     * 
     * @param session The session to use.
     * @param keepOpen True if and only if this query must keep this {@link Session} open.
     * @return The Objects located.
     * @throws IllegalArgumentException If {@code session} is {@code null}.
     */
    public FilterableList<?> findObjectsIn(final Session session, final boolean keepOpen)
        {
        if (session == null)
            throw new IllegalArgumentException();
        return database.submit(s ->
            {
                s.enableFilter("state").setParameter("state", 0);
                final Criteria criteria = s.createCriteria(getModel());
                apply(criteria);
                return new FilterableList<>(criteria.list());
            }, session, keepOpen);
        }

    /**
     * Executes the query and returns its results as a list of the given type.
     * 
     * @param c The type of the results.
     * @param <C> The type of the results.
     * @return The results located.
     */
    public <C> FilterableList<C> find(final Class<C> c)
        {
        return (FilterableList<C>) findObjectsIn(backup != null ? backup : database.open(), backup != null);
        }

    /**
     * A convenience method for executing this query in this builder's own session.
     * 
     * @return The result of {@link #firstObjectIn(Session, boolean)}, but with the contract of returning <i>E</i>
     * which may be a scalar type.
     */
    public E first()
        {
        return (E) firstObjectIn(backup != null ? backup : database.open(), backup != null);
        }

    /**
     * A convenience method for executing this query in the provided session.
     */
    public E firstIn(final Session session, final boolean keepOpen)
        {
        return (E) firstObjectIn(session, keepOpen);
        }

    /**
     * A convenience method for executing this query in this builder's own session.
     * 
     * @return The result of {@link #findObjectsIn(Session, boolean)}, but with the contract of returning a list of
     * <i>E</i>, which may be a scalar type.
     */
    public FilterableList<E> find()
        {
        return (FilterableList<E>) findObjectsIn(backup != null ? backup : database.open(), backup != null);
        }

    /**
     * A convenience method for executing this query in the provided session.
     */
    public FilterableList<E> findIn(final Session session, final boolean keepOpen)
        {
        return (FilterableList<E>) findObjectsIn(session, keepOpen);
        }

    /**
     * A self-referential method to satisfy compiler contracts with property return types.
     * 
     * @return This builder; non-{@code null}.
     */
    protected abstract Q getThis();

    /* ============================================= CRITERION =============================================== */
    public Criterion[] getCriterion()
        { return criterion.toArray(new Criterion[criterion.size()]); }

    /**
     * Returns the type of {@link Data} object this builder prefers to search.
     * 
     * @return The type of {@link Data} object this builder prefers to search.
     */
    public Class<T> getModel()
        {
        return model;
        }

    /* ========================================= CRITERION OVERHEAD ========================================== */

    /**
     * Returns whether this query returns read-only data.
     * 
     * @return The immutable state.
     */
    public boolean isReadOnly()
        { return readOnly; }

    /**
     * Sets whether this query returns read-only data.
     * 
     * @param readOnly The immutable state.
     * @return This builder; non-{@code null}.
     */
    public Q readOnly(final boolean readOnly)
        {
        this.readOnly = readOnly;
        return getThis();
        }

    public boolean isCacheable()
        { return cacheable; }

    public Q cacheable(final boolean cacheable)
        {
        this.cacheable = cacheable;
        return getThis();
        }

    public CacheMode getCacheMode()
        { return cacheMode; }

    public Q cacheMode(final CacheMode mode)
        {
        this.cacheMode = mode;
        return getThis();
        }

    public FlushMode getFlushMode()
        { return flushMode; }

    public Q flushMode(final FlushMode mode)
        {
        this.flushMode = mode;
        return getThis();
        }

    public LockMode getLockMode()
        { return lockMode; }

    public Q lockMode(final LockMode mode)
        {
        this.lockMode = mode;
        return getThis();
        }

    Projection getProjection()
        { return projection; }

    Q projection(final Projection projection)
        {
        this.projection = projection;
        return getThis();
        }

    /**
     * Applies this builder's aliases, settings, projection, criterion, orders and limits to the given criteria.
     * 
     * @param criteria The criteria to configure; no action is taken if {@code null}.
     */
    public void apply(final Criteria criteria)
        {
        synchronized (this)
            {
            if (criteria == null)
                return;
            aliases.forEach(criteria::createAlias);
            final boolean readOnly = isReadOnly();
            criteria.setReadOnly(readOnly);
            final boolean cacheable = isCacheable();
            criteria.setCacheable(cacheable);

            final CacheMode cacheMode = getCacheMode();
            if (cacheMode != null)
                criteria.setCacheMode(cacheMode);
            final FlushMode flushMode = getFlushMode();
            if (flushMode != null)
                criteria.setFlushMode(flushMode);
            final LockMode lockMode = getLockMode();
            if (lockMode != null)
                criteria.setLockMode(lockMode);

            final Projection projection = getProjection();
            if (projection != null)
                criteria.setProjection(projection);

            final Criterion[] criterion = getCriterion();
            if (criterion == null)
                return;
            for (final Criterion c : criterion)
                criteria.add(c);
            orders.forEach(criteria::addOrder);
            if (max > 0)
                {
                criteria.setFirstResult(first);
                criteria.setMaxResults(max);
                }
            if (projection == null)
                criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            }
        }

    /* ============================================= CRITERION ============================================== */
    /**
     * Imposes a requirement that values associated with the parameter matching the name of the first argument
     * should have values less than the second argument. This method is useful for searching value ranges.
     * 
     * @param property The property of the model class that is being searched.
     * @param value The value.
     * @return This builder; non-{@code null}.
     */
    public Q less(final String property, final Object value)
        {
        return add(Restrictions.lt(property, value));
        }

    /**
     * Imposes a requirement that values associated with the parameter matching the name of the first argument
     * should have values less than or equal to the second argument. This method is useful for searching value
     * ranges.
     * 
     * @param property The property of the model class that is being searched.
     * @param value The value.
     * @return This builder; non-{@code null}.
     */
    public Q lessEquals(final String property, final Object value)
        {
        return add(Restrictions.le(property, value));
        }

    /**
     * Imposes a requirement that values associated with the parameter matching the name of the first argument
     * should have values greater than the second argument. This method is useful for searching value ranges.
     * 
     * @param property The property of the model class that is being searched.
     * @param value The value.
     * @return This builder; non-{@code null}.
     */
    public Q greater(final String property, final Object value)
        {
        return add(Restrictions.gt(property, value));
        }

    /**
     * Imposes a requirement that values associated with the parameter matching the name of the first argument
     * should have values greater than or equal to the second argument. This method is useful for searching
     * value ranges.
     * 
     * @param property The property of the model class that is being searched.
     * @param value The value.
     * @return This builder; non-{@code null}.
     */
    public Q greaterEquals(final String property, final Object value)
        {
        return add(Restrictions.ge(property, value));
        }

    /**
     * Imposes a requirement that values associated with the parameter matching the name of the first argument
     * should have value representations <u>NOT</u> equal to the second argument.
     * 
     * @param property The property of the model class that is being searched.
     * @param value The value.
     * @return This builder; non-{@code null}.
     */
    public Q notEquals(final String property, final Object value)
        {
        return add(value == null ? Restrictions.isNotNull(property) : Restrictions.ne(property, value));
        }

    /**
     * Imposes a requirement that property values associated with the parameter matching the name of the first
     * argument should have property values not equal to those of the second argument with a matching name.
     * 
     * @param one The first property of the model class that is being compared.
     * @param two The second property of the model class that is being compared.
     * @return This builder; non-{@code null}.
     */
    public Q propertyNotEquals(final String one, final String two)
        {
        return add(Restrictions.neProperty(one, two));
        }

    /**
     * Imposes a requirement that values associated with the parameter matching the name of the first argument
     * should have value representations equal to the second argument.
     * 
     * @param property The property of the model class that is being searched.
     * @param value The value.
     * @return This builder; non-{@code null}.
     */
    public Q equals(final String property, final Object value)
        {
        return add(Restrictions.eq(property, value));
        }

    /**
     * Imposes a requirement that property values associated with the parameter matching the name of the first
     * argument should have property values equal to those of the second argument with a matching name.
     * 
     * @param one The first property of the model class that is being compared.
     * @param two The second property of the model class that is being compared.
     * @return This builder; non-{@code null}.
     */
    public Q propertyEquals(final String one, final String two)
        {
        return add(Restrictions.eqProperty(one, two));
        }

    /**
     * Imposes a requirement that the value associated with the parameter matching the name of the first argument should
     * be <code>null</code> in the host database.
     * 
     * @param property The property of the model class that is being searched.
     * @return This builder; non-{@code null}.
     */
    public Q isNull(final String property)
        {
        return add(Restrictions.isNull(property));
        }

    /**
     * Imposes a requirement that the value associated with the parameter matching the name of the first argument should
     * <u>NOT</u> be <code>null</code> in the host database.
     * 
     * @param property The property of the model class that is being searched.
     * @return This builder; non-{@code null}.
     */
    public Q isNotNull(final String property)
        {
        return add(Restrictions.isNotNull(property));
        }

    /**
     * Imposes a clause in the query stating that the value requested in the parameter of the same name as the first
     * argument should match any of the elements in the array defined with the second argument.
     * 
     * @param property The property of the model class that is being searched.
     * @param values An array of value representations to search for in the result set.
     * @return This builder; non-{@code null}.
     */
    public Q in(final String property, final Object... values)
        {
        return add(Restrictions.in(property, values));
        }

    /**
     * Imposes a clause in the query stating that the value requested in the parameter of the same name as the first
     * argument should match any of the elements in the collection defined with the second argument.
     * 
     * @param property The property of the model class that is being searched.
     * @param values A collection of value representations to search for in the result set.
     * @return This builder; non-{@code null}.
     */
    public Q in(final String property, final Collection<?> values)
        {
        return add(Restrictions.in(property, values));
        }

    /**
     * Requires that the individual data associated with models of this kind explicitly match the data identifier.
     * This method is different from {@link #equals(String, Object)} in that it <i>scans</i> the model for a method
     * decorated with {@link Id} and {@link Column} annotations and then requires that the property of that method
     * match the {@code id} argument.
     * 
     * @param id The identifier for an individual model's record in the host database.
     * @return This builder; non-{@code null}.
     */
    public Q id(final int id)
        {
        for (final Method method : model.getDeclaredMethods())
            {
            if (method.isAnnotationPresent(Id.class) && method.isAnnotationPresent(Column.class))
                return equals(propertyOf(method), id);
            }
        // No annotated identifier found; fall back to the "id" property.
        return equals("id", id);
        }

    /**
     * Imposes a requirement on this queries that they only uncover models of this kind that point into
     * the specified parent data. This method works by searching the method return types of models of
     * this kind for an identical type of the provided data and uses that reference property for the match.
     * 
     * @param data The parent data to which models of this kind that are provided by this builder belong.
     * @return This builder; non-{@code null}.
     */
    public Q belongTo(final Object data)
        {
        if (data == null)
            {
            throw new IllegalArgumentException("Parent data must be non-null, "
                    + "otherwise the query would return an empty set.");
            }
        final Class<?> c = data.getClass();
        for (final Method method : model.getDeclaredMethods())
            {
            if (method.isAnnotationPresent(JoinColumn.class)
                    && (method.isAnnotationPresent(OneToOne.class) || method.isAnnotationPresent(ManyToOne.class))
                    && c.equals(method.getReturnType()))
                return equals(propertyOf(method), data);
            }
        throw new IllegalArgumentException("Unable to map to the belonging entity," + data);
        }

    /**
     * Returns the bean property name of the given getter method.
     * 
     * @param method The getter method.
     * @return The property name.
     */
    private static String propertyOf(final Method method)
        {
        final String name = method.getName();
        final int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        return Introspector.decapitalize(name.substring(start));
        }

    /**
     * Imposes a requirement that values associated with the parameter matching the name of the first argument
     * should lie between <i>min</i> and <i>max</i>. No action is taken if any argument is {@code null}.
     * 
     * @param property The property of the model class that is being searched.
     * @param min The bounding non-property value.
     * @param max The bounding non-property value.
     * @return This builder; non-{@code null}.
     */
    public Q between(final String property, final Object min, final Object max)
        {
        if (property == null || min == null || max == null)
            return getThis();
        return add(Restrictions.between(property, min, max));
        }

    /**
     * Removes a {@link Criterion} previously added through {@link #add(Criterion)} or similar.
     * 
     * @param criterion The {@link Criterion} instance to remove.
     * @return This query builder.
     */
    public Q remove(final Criterion criterion)
        {
        synchronized (this)
            {
            this.criterion.remove(criterion);
            return getThis();
            }
        }

    /**
     * Adds the provided criterion to the running list of requirements.
     * 
     * @param criterion An AND-criterion to use when supplying results.
     * @return This builder; non-{@code null}.
     */
    public Q addAll(final List<Criterion> criterion)
        {
        synchronized (this)
            {
            if (criterion != null)
                this.criterion.addAll(criterion);
            return getThis();
            }
        }

    /**
     * Adds the provided criterion to the running list of requirements.
     * 
     * @param criterion An AND-criterion to use when supplying results.
     * @return This builder; non-{@code null}.
     */
    public Q addAll(final Criterion... criterion)
        {
        synchronized (this)
            {
            if (criterion != null)
                Collections.addAll(this.criterion, criterion);
            return getThis();
            }
        }

    /**
     * Adds the provided criterion to the running list of requirements.
     * 
     * @param criterion An AND-criterion to use when supplying results.
     * @return This builder; non-{@code null}.
     */
    public Q add(final Criterion criterion)
        {
        synchronized (this)
            {
            if (criterion != null)
                this.criterion.add(criterion);
            return getThis();
            }
        }
    }
