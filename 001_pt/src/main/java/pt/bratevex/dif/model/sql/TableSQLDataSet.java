/*
 * Treats a whole table as a SQL data set by querying "select * from" the given name, over either a
 * raw connection or a Hibernate session. It keeps the table name so that size() counts records
 * through countSQLQueryRecords.
 */
package pt.bratevex.dif.model.sql;

import java.sql.Connection;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.DataSetException;

public class TableSQLDataSet extends SQLDataSet {

    protected String tableName;

    public TableSQLDataSet(Connection connection, String tableName, SQLDialect sqlDialect) {
        super(connection, "select * from " + tableName, sqlDialect);
        this.tableName = tableName;
    }

    public TableSQLDataSet(Session session, String tableName, SQLDialect sqlDialect) {
        super(session, "select * from " + tableName, sqlDialect);
        this.tableName = tableName;
    }

    @Override
    public long size() throws DataSetException {
        return countSQLQueryRecords(tableName);
    }

}
