package org.ralraria.wbemcmd.query;

/**
 * A parsed WQL select statement: the select list, the class named in the FROM clause and the
 * condition of the WHERE clause. It is the filter handed to the event provider callbacks.
 */
public class SelectExp {

    private SelectList selectList;
    private String className;
    private QueryExp whereClause;

    /**
     * @param selectList   the selected properties; null for "*".
     * @param className    the class of the FROM clause.
     * @param whereClause  the condition; never null (a query without WHERE selects everything).
     */
    public SelectExp(SelectList selectList, String className, QueryExp whereClause) {
        // Stored as given. A null selectList stands for "*", so callers must check it before
        // calling SelectList.apply. WQLParser always passes a non-null condition.
        this.selectList = selectList;
        this.className = className;
        this.whereClause = whereClause;
    }

    /**
     * Returns the select list, or null when every property is selected.
     */
    public SelectList getSelectList() {
        return selectList;
    }

    /**
     * Returns the class named in the FROM clause.
     */
    public String getClassName() {
        return className;
    }

    /**
     * Returns the condition of the WHERE clause; a query without one gives a condition that is
     * always true.
     */
    public QueryExp getWhereClause() {
        return whereClause;
    }
}
