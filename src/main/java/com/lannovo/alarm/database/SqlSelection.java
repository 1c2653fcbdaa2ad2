package com.lannovo.alarm.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a where clause joined with AND and its parameters.
 */
public class SqlSelection {
    private final StringBuilder mWhereClause = new StringBuilder();
    private final List<String> mParameters = new ArrayList<String>();

    /**
     * A null or empty clause is ignored with its arguments.
     */
    public <T> void appendAndClause(String clause, T[] args) {
        if (clause == null || clause.length() == 0) {
            return;
        }
        if (mWhereClause.length() != 0) {
            mWhereClause.append(" AND ");
        }
        mWhereClause.append("(").append(clause).append(")");
        if (args != null) {
            for (T arg : args) {
                mParameters.add(String.valueOf(arg));
            }
        }
    }

    public String getSelection() {
        return mWhereClause.toString();
    }

    public String[] getParameters() {
        return mParameters.toArray(new String[mParameters.size()]);
    }
}
