/*
 * Base for builders whose result rows come from a projection, which is fixed at construction
 * through the inherited projection setter.
 */
package com.landarel.io;

import org.hibernate.criterion.Projection;

public abstract class ProjectedQueryBuilder<T extends Data, P, Q extends ProjectedQueryBuilder<T, P, Q>>
        extends QueryBuilder<T, P, Q> {

    ProjectedQueryBuilder(Database database, Class<T> model, Projection projection) {
        super(database, model);
        this.projection(projection);
    }

}
