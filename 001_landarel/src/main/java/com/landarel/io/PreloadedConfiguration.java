package com.landarel.io;

import org.hibernate.cfg.Configuration;

/**
 * A Hibernate {@link Configuration} that comes preloaded with a set of annotated classes.
 */
public class PreloadedConfiguration extends Configuration
    {
    /**
     * Creates a new {@link PreloadedConfiguration} with the corresponding array of {@link Class} 
     * objects, each of which has a set of Hibernate mapping annotations.
     * 
     * @param annotatedClasses An array of classes that have Hibernate mapping annotations.
     */
    public PreloadedConfiguration(final Class<?>... annotatedClasses)
        {
        for (final Class<?> _class : annotatedClasses)
            {
            addAnnotatedClass(_class);
            }
        }
    }
