package com.landarel.io;

import org.hibernate.Session;
import org.hibernate.criterion.Projections;

/**
 * A commonly-used {@link QueryBuilder} that queries on an associated model's property.
 * 
 * @param <T> The type of model.
 * @param <P> The property type.
 */
public class PropertyQueryBuilder<T extends Data, P> extends ProjectedQueryBuilder<T, P, PropertyQueryBuilder<T, P>>
    {
    /**
     * Creates a new {@link PropertyQueryBuilder} with the specified parameters.
     * 
     * @param database The {@link Database} to access.
     * @param model The class of {@link Data} used when searching the database.
     * @param property The property of {@code model} relative to the {@link Data} class to be fetched.
     */
    PropertyQueryBuilder(final Database database, final Class<T> model, final String property)
        {
        super(database, model, Projections.property(property));
        }

    /**
     * Creates a new {@link PropertyQueryBuilder} with the specified parameters.
     * 
     * @param database The {@link Database} to access.
     * @param session The active Hibernate {@link Session} to reuse.
     * @param model The class of {@link Data} used when searching the database.
     * @param property The property of {@code model} relative to the {@link Data} class to be fetched.
     */
    PropertyQueryBuilder(final Database database, final Session session, final Class<T> model, final String property)
        {
        super(database, session, model, Projections.property(property));
        }

    @Override
    protected PropertyQueryBuilder<T, P> getThis()
        {
        return this;
        }
    }
