package com.landarel.io;

import org.hibernate.Session;
import org.hibernate.criterion.Projection;

/**
 * A {@link QueryBuilder} whose results are determined by a {@link Projection}.
 * 
 * @param <T> The type of {@link Data} for which to search.
 * @param <P> The projected result type.
 * @param <Q> A self-referential parameter used to perform recursive type checking in {@link QueryBuilder#getThis()}.
 */
public abstract class ProjectedQueryBuilder<T extends Data, P, Q extends ProjectedQueryBuilder<T, P, Q>>
        extends QueryBuilder<T, P, Q>
    {
    /**
     * Creates a new {@link ProjectedQueryBuilder} with the specified database, model and projection.
     * 
     * @param database The {@link Database} to access.
     * @param model The class of {@link Data} used when searching the database.
     * @param projection The {@link Projection} to return.
     */
    ProjectedQueryBuilder(final Database database, final Class<T> model, final Projection projection)
        {
        super(database, model);
        projection(projection);
        }

    /**
     * Creates a new {@link ProjectedQueryBuilder} with the specified database, session, model and projection.
     * 
     * @param database The {@link Database} to access.
     * @param session A Hibernate {@link Session} used when searching the database.
     * @param model The class of {@link Data} used when searching the database.
     * @param projection The {@link Projection} to return.
     */
    ProjectedQueryBuilder(final Database database, final Session session, final Class<T> model,
            final Projection projection)
        {
        super(database, session, model);
        projection(projection);
        }
    }
