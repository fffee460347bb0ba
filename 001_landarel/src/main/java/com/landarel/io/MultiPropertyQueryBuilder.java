package com.landarel.io;

import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

/**
 * A {@link QueryBuilder} for cases where multiple properties are returned.
 * 
 * @param <T> The type of {@link Data} for which to search.
 */
public class MultiPropertyQueryBuilder<T extends Data>
        extends ProjectedQueryBuilder<T, Object[], MultiPropertyQueryBuilder<T>>
    {
    /**
     * The list of properties to project.
     */
    private final ProjectionList list = (ProjectionList) getProjection();

    /**
     * Creates a new {@link MultiPropertyQueryBuilder} with the specified database, model and properties.
     * 
     * @param database The {@link Database} to access.
     * @param model The class of {@link Data} used when searching the database.
     * @param properties The array of properties associated with the model that should be returned.
     */
    MultiPropertyQueryBuilder(final Database database, final Class<T> model, final String... properties)
        {
        super(database, model, Projections.projectionList());
        if (properties == null)
            { return; }
        for (final String string : properties)
            {
            list.add(Projections.property(string));
            }
        }

    /**
     * Creates a new {@link MultiPropertyQueryBuilder} with the specified database, session, model and properties.
     * 
     * @param database The {@link Database} to access.
     * @param session A Hibernate {@link Session} used when searching the database.
     * @param model The class of {@link Data} used when searching the database.
     * @param properties The array of properties associated with the model that should be returned.
     */
    MultiPropertyQueryBuilder(final Database database, final Session session, final Class<T> model,
            final String... properties)
        {
        super(database, session, model, Projections.projectionList());
        if (properties == null)
            { return; }
        for (final String string : properties)
            {
            list.add(Projections.property(string));
            }
        }

    /**
     * Registers the property with this builder so that it gets returned.
     * 
     * @param property The property to register, or no action is taken if {@code property} is {@code null}.
     * @return This builder.
     */
    public MultiPropertyQueryBuilder<T> property(final String property)
        {
        if (property != null)
            { list.add(Projections.property(property)); }
        return this;
        }

    @Override
    protected MultiPropertyQueryBuilder<T> getThis()
        {
        return this;
        }
    }
