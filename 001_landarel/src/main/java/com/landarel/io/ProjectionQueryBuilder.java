package com.landarel.io;

import org.hibernate.Session;
import org.hibernate.criterion.Projection;

/**
 * A commonly-used {@link QueryBuilder} that queries for projections that are directly associated with models.
 * This occurs when the model instance itself should not be returned or each row represents aggregate data.
 * 
 * @param <T> The type of model.
 * @param <P> The type returned by the {@link Projection}.
 */
public class ProjectionQueryBuilder<T extends Data, P> extends ProjectedQueryBuilder<T, P, ProjectionQueryBuilder<T, P>>
    {
    /**
     * Creates a new {@link ProjectionQueryBuilder} with the specified parameters.
     * 
     * @param database The {@link Database} to access.
     * @param model The class of {@link Data} used when searching the database.
     * @param projection The {@link Projection} to return.
     */
    ProjectionQueryBuilder(final Database database, final Class<T> model, final Projection projection)
        {
        super(database, model, projection);
        }

    /**
     * Creates a new {@link ProjectionQueryBuilder} with the specified parameters.
     * 
     * @param database The {@link Database} to access.
     * @param session The active Hibernate {@link Session} to reuse.
     * @param model The class of {@link Data} used when searching the database.
     * @param projection The {@link Projection} to return.
     */
    ProjectionQueryBuilder(final Database database, final Session session, final Class<T> model,
            final Projection projection)
        {
        super(database, session, model, projection);
        }

    @Override
    protected ProjectionQueryBuilder<T, P> getThis()
        {
        return this;
        }
    }
