/*
 * Base for report generators that read from a database: it rejects a null database at construction
 * and gives subclasses a DatabaseUtil built on the same instance.
 */
package com.landarel.report.generator;

import com.landarel.io.Database;
import com.landarel.report.ReportGenerator;
import com.landarel.util.db.DatabaseUtil;

public abstract class DatabaseReportGenerator implements ReportGenerator {

    protected final Database database;
    protected final DatabaseUtil util;

    protected DatabaseReportGenerator(Database database) {
        if(database == null) throw new IllegalArgumentException();
        this.database = database;
        this.util = new DatabaseUtil(database);
    }

}
