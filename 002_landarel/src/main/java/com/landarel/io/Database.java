/*
 * Wraps a Hibernate session factory and gives the rest of the program its write and query entry
 * points. Every write method opens its own session and runs all given items in one transaction. It
 * flushes and commits only when every item succeeded, then closes the session, so a batch is
 * all-or-nothing and callers never hold sessions. Reads go through the query builders returned by
 * the select overloads, which receive this database, or through the raw SQL helpers. The cache and
 * utility built at construction share this instance.
 */
package com.landarel.io;

import com.landarel.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Projection;
import org.hibernate.metadata.ClassMetadata;

/**
 * A representation of the SQL Database.
 */
public class Database implements AutoCloseable {
    public final DataCache cache;
    public final DatabaseUtil utility;

    private final SessionFactory factory;

    /**
     * Initialize the database from the given {@link Configuration}. The
     * builder generates a new {@link SessionFactory} from the configuration's properties.
     *
     * @param configuration the configuration
     */
    public Database(Configuration configuration) {
        // Builds a service registry from the configuration's properties, creates the factory from
        // it, and delegates to the factory constructor.
        this(configuration.buildSessionFactory(new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build()));
    }

    /**
     * Initialize the database.
     *
     * @param factory the connection to the database.
     */
    public Database(SessionFactory factory) {
        // A null factory is rejected before any field is set.
        if (factory == null) {
            throw new IllegalArgumentException();
        }

        this.factory = factory;
        // The factory is assigned before the cache and utility are built because both receive this
        // instance during construction; in the reverse order they would see a database whose
        // factory is still null.
        this.cache = new DataCache(this);
        this.utility = new DatabaseUtil(this);
    }

    /**
     * Get the {@link ClassMetadata} for the given model.
     *
     * @param _class the model to get the meta for
     * @return the class metadata
     */
    public ClassMetadata getClassMeta(Class<?> _class) {
        return factory.getClassMetadata(_class);
    }

    /**
     * Get the {@link ClassMetadata} for the given model.
     *
     * @param key the model to get the meta for by using the model's class name
     * @return the class metadata
     */
    public ClassMetadata getClassMeta(String key) {
        return factory.getClassMetadata(key);
    }

    /**
     * Get the {@link ClassMetadata} for all models.
     * @return a map of models to class metadata
     */
    public Map<String, ClassMetadata> getClassMeta() {
        // The keys are entity names; getTableIdentifiers turns the values into their mapped
        // classes.
        return factory.getAllClassMetadata();
    }

    /**
     * Open a session attached to this connection.
     * @return a session from the connection pool
     */
    public synchronized Session open() { return factory.openSession(); }

    /**
     * Delete an array or the given data model.
     * 
     * @param items objects to delete
     * @param <T> any class that extends {@link Data}
     * @return if the data was able to be deleted
     */
    public <T extends Data> boolean delete(T... items) {
        // A null array returns false and an empty one returns true, both without opening a
        // session.
        if (items == null) return false;
        if (items.length == 0) return true;

        boolean passed = true;
        Session session = open();
        // All deletions share one transaction. If the second of three items throws, the first
        // deletion is rolled back too and the method returns false.
        Transaction transaction = session.beginTransaction();

        try {
            for (T item : items) {
                session.delete(item);
            }
        } catch (Exception e) {
            passed = false;
            transaction.rollback();
            e.printStackTrace();
        }

        // Flush and commit run outside the try, so an exception raised there reaches the caller
        // instead of becoming false.
        try {
            if (passed) {
                session.flush();
                transaction.commit();
            }
        } finally {
            session.close();
        }

        return passed;
    }

    /**
     * Delete an array or the given data model.
     *
     * @param items objects to delete
     * @param <T> any class that extends {@link Data}
     * @return if the data was able to be deleted
     */
    public <T extends Data> boolean delete(Collection<T> items) {
        // Same contract as the array form: null gives false, and empty gives true with no session
        // opened.
        if (items == null) return false;
        if (items.isEmpty()) return true;

        boolean passed = true;
        Session session = open();
        Transaction transaction = session.beginTransaction();

        try {
            for (T item : items) {
                session.delete(item);
            }
        } catch (Exception e) {
            passed = false;
            transaction.rollback();
            e.printStackTrace();
        }

        try {
            if (passed) {
                session.flush();
                transaction.commit();
            }
        } finally {
            session.close();
        }

        return passed;
    }

    /**
     * Save or update an array of data by the given {@link Data}
     * objects. Items that aren't persisted yet are saved,
     * the others are updated.
     *
     * @param items array containing data items to save or updated
     * @param <T> any class that extends {@link Data}
     * @return if the data was able to be saved or updated
     */
    public <T extends Data> boolean saveOrUpdate(T... items) {
        // Null returns false and empty returns true before any session is opened.
        if (items == null) return false;
        if (items.length == 0) return true;

        boolean passed = true;
        Session session = open();
        Transaction transaction = session.beginTransaction();

        try {
            for (T item : items) {
                // Hibernate decides for each item whether to insert or update, based on whether
                // the entity's identifier counts as unsaved.
                session.saveOrUpdate(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            passed = false;
            // Rolling back undoes every item already saved in this call, not only the one that
            // failed.
            transaction.rollback();
        }

        try {
            if (passed) {
                session.flush();
                transaction.commit();
            }
        } finally {
            session.close();
        }

        return passed;
    }

    /**
     * Save or update a collection of data by the given {@link Data}
     * objects. Items that aren't persisted yet are saved,
     * the others are updated.
     *
     * @param items array containing data items to save or updated
     * @param <T> any class that extends {@link Data}
     * @return if the data was able to be saved or updated
     */
    public <T extends Data> boolean saveOrUpdate(Collection<T> items) {
        if (items == null) return false;
        if (items.isEmpty()) return true;

        boolean passed = true;
        Session session = open();
        Transaction transaction = session.beginTransaction();

        try {
            for (T item : items) {
                session.saveOrUpdate(item);
            }
        } catch (Exception e) {
            passed = false;
            transaction.rollback();
            e.printStackTrace();
        }

        try {
            if (passed) {
                session.flush();
                transaction.commit();
            }
        } finally {
            session.close();
        }

        return passed;
    }

    /**
     * Updates a collection of data by the given {@link Data}
     * objects. If an item isn't found in the table, the update
     * fails.
     *
     * @param items array containing data items to update
     * @param <T> any class that extends {@link Data}
     * @return if the data was able to be updated
     */
    public <T extends Data> boolean update(Collection<T> items) {
        if (items == null) return false;
        if (items.isEmpty()) return true;

        boolean passed = true;
        Session session = open();
        Transaction transaction = session.beginTransaction();

        try {
            for (T item : items) {
                // Hibernate's update treats the item as an existing row; if it throws for any
                // item, the whole batch is rolled back and false is returned.
                session.update(item);
            }
        } catch (Exception e) {
            passed = false;
            transaction.rollback();
            e.printStackTrace();
        }

        // Commit happens only when no item threw; an empty collection never reaches this point.
        try {
            if (passed) {
                session.flush();
                transaction.commit();
            }
        } finally {
            session.close();
        }

        return passed;
    }

    /**
     * Updates an array of data by the given {@link Data}
     * objects. If an item isn't found in the table, the update
     * fails.
     *
     * @param items array containing data items to update
     * @param <T> any class that extends {@link Data}
     * @return if the data was able to be updated
     */
    public <T extends Data> boolean update(T... items) {
        if (items == null) return false;
        if (items.length == 0) return true;

        boolean passed = true;
        Session session = open();
        Transaction transaction = session.beginTransaction();

        try {
            for (T item : items) {
                session.update(item);
            }
        } catch (Exception e) {
            passed = false;
            transaction.rollback();
            e.printStackTrace();
        }

        try {
            if (passed) {
                session.flush();
                transaction.commit();
            }
        } finally {
            session.close();
        }

        return passed;
    }

    /**
     * Query the database for a list of entries by using a model.
     * 
     * @param model the type of the data (ex Product for the Products table)
     * @param <T> a subclass of {@link Data}
     * @return an instance of the query builder attached to the given model
     * @see EntryQueryBuilder
     */
    public <T extends Data> EntryQueryBuilder<T> select(Class<T> model) {
        return new EntryQueryBuilder<>(this, model);
    }

    /**
     * Query the database for a list of properties in a table.
     *
     * @param model the type of the data (ex Product for the Products table)
     * @param property the name of the table's column in the record
     * @param <P> the property's type
     * @return query builder for individual properties in a table
     * @see PropertyQueryBuilder
     */
    public <P> PropertyQueryBuilder<? extends Data, P> select(Class<? extends Data> model, String property) {
        // The choice of overload matters: select(Product.class, "name") with one string binds
        // here, because Java tries non-varargs overloads before the String... form. Two or more
        // names go to the multi-property builder.
        if (property == null) throw new IllegalArgumentException("The property must be listed to use a PropertyQueryBuilder. Otherwise, use a normal QueryBuilder. Available through SelectQueryBuilder#select()");
        return new PropertyQueryBuilder<>(this, model, property);
    }

    /**
     * Query the database for a list of properties in a table.
     *
     * @param model the type of the data (ex Product for the Products table)
     * @param property the name of the table's column in the record
     * @param propertyClass the type of the property, if there is one
     * @param <P> the property's type
     * @return query builder for individual properties in a table
     * @see PropertyQueryBuilder
     */
    public <P> PropertyQueryBuilder<? extends Data, P> select(Class<? extends Data> model, String property, Class<P> propertyClass) {
        if (property == null) throw new IllegalArgumentException("The property must be listed to use a PropertyQueryBuilder. Otherwise, use a normal QueryBuilder. Available through SelectQueryBuilder#select()");
        // propertyClass is not passed on. It only fixes the type parameter P for the caller, so
        // the builder matches the two-argument form.
        return new PropertyQueryBuilder<>(this, model, property);
    }

    /**
     * Query the database for properties found in a table.
     *
     * @param model the type of the data (ex Product for the Products table)
     * @param properties the name of the table's column in the record
     * @param <T> a subclass of {@link Data}
     * @return query builder for individual properties in a table
     * @see MultiPropertyQueryBuilder
     */
    public <T extends Data> MultiPropertyQueryBuilder<T> select(Class<T> model, String... properties) {
        // Only a null array is rejected; an explicit empty array still creates a multi-property
        // builder.
        if (properties == null) throw new IllegalArgumentException("The properties must be listed to use a MultiPropertyQueryBuilder. Otherwise, use a normal QueryBuilder. Available through SelectQueryBuilder#select()");
        return new MultiPropertyQueryBuilder<>(this, model, properties);
    }

    /**
     * Finds the results of a table by using a search criteria. See
     * {@link ProjectionQueryBuilder} to learn more.
     *
     * @param model the type of the data (ex Product for the Products table)
     * @param projection the projection on the query
     * @param <P> the property's type
     * @return query builder for the projection's results
     * @see ProjectionQueryBuilder
     */
    public <P> ProjectionQueryBuilder<? extends Data, P> select(Class<? extends Data> model, Projection projection) {
        if (projection == null) throw new IllegalArgumentException();
        return new ProjectionQueryBuilder<>(this, model, projection);
    }

    /**
     * Finds the results of a table by using a search criteria. See
     * {@link ProjectionQueryBuilder} to learn more.
     *
     * @param model the type of the data (ex Product for the Products table)
     * @param projection the projection on the query
     * @param returnClass the return type of the queried object
     * @param <P> the property's type
     * @return query builder for the projection's results
     * @see ProjectionQueryBuilder
     */
    public <P> ProjectionQueryBuilder<? extends Data, P> select(Class<? extends Data> model, Projection projection, Class<P> returnClass) {
        if (projection == null) throw new IllegalArgumentException();
        // returnClass only binds P, as propertyClass does in the property overload.
        return new ProjectionQueryBuilder<>(this, model, projection);
    }

    /**
     * Finds the results of a table by using a raw SQL query.
     * 
     * @param model the type of the data (ex Product for the Products table)
     * @param sql the SQL query to execute
     * @param <T> a subclass of {@link Data}
     * @return the list of {@link Data} items matching the result
     */
    public <T extends Data> List<T> find(Class<T> model, String sql) {
        // A null query yields a new empty list rather than an exception. Otherwise the native
        // query's rows are mapped to model and returned in the list Hibernate builds, after the
        // session is closed.
        if (sql == null) return new ArrayList<>();
        Session session = open();
        try {
            List<T> list = session.createSQLQuery(sql).addEntity(model).list();
            return list;
        } finally {
            session.close();
        }
    }

    /**
     * Finds the first result in a table using a raw SQL query.
     *
     * @param model the type of the data (ex Product for the Products table)
     * @param sql the SQL query to execute
     * @param <T> a subclass of {@link Data}
     * @return the first result of the table or <code>null</code> if none match
     */
    public <T extends Data> T first(Class<T> model, String sql) {
        if (sql == null) return null;
        Session session = open();
        // uniqueResult returns null when no row matches and throws when more than one does, so the
        // SQL must select at most one row.
        try {
            T entry = (T)session.createSQLQuery(sql).addEntity(model).uniqueResult();
            return entry;
        } finally {
            session.close();
        }
    }

    /**
     * List all the available database tables, in ascending alphabetical order.
     *
     * @return array of model's type
     */
    @SuppressWarnings("unchecked")
    public Class<? extends Data>[] getTableIdentifiers() {
        Map<String, ClassMetadata> meta = getClassMeta();

        // Generic arrays cannot be created directly, so a raw Class array sized to the metadata
        // map is filled and then cast unchecked.
        Class<? extends Data>[] classes = new Class[meta.size()];
        int i = 0;

        for (Map.Entry<String, ClassMetadata> entry : meta.entrySet()) {
            classes[i++] = entry.getValue().getMappedClass();
        }

        // sort the array of classes by A-Z
        Arrays.sort(classes, (o1, o2) -> o1.getSimpleName().compareTo(o2.getSimpleName()));

        // Sorted by simple name: Voucher, Address and Course come back as Address, Course,
        // Voucher. Classes with equal simple names keep their map order, since the object sort is
        // stable.
        return classes;
    }

    @Override
    public void close() {
        // Closing the factory ends the connection, after which open() and every method built on it
        // can no longer be used.
        factory.close();
    }
}
