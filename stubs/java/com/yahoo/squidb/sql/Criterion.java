// Stand-in for com.yahoo.squidb.sql.Criterion of SquiDB (not served): a WHERE condition with its
// bound arguments, made by Property.eq.
package com.yahoo.squidb.sql;

public class Criterion {

    final String sql;
    final Object[] args;

    Criterion(String sql, Object... args) {
        this.sql = sql;
        this.args = args;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getArgs() {
        return args;
    }
}
