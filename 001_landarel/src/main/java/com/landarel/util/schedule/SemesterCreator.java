package com.landarel.util.schedule;

import com.landarel.io.Database;

/**
 * Saves a scheduled semester: its products first, then the sessions
 * and season passes that refer to them.
 */
public class SemesterCreator
{
    private final Database database;

    public SemesterCreator(Database database)
    {
        if(database == null)
        {
            throw new IllegalArgumentException();
        }

        this.database = database;
    }

    public boolean create(ScheduledSemester semester)
    {
        return database.saveOrUpdate(semester.getProducts())
            && database.saveOrUpdate(semester.getSessions())
            && database.saveOrUpdate(semester.getPasses());
    }
}
