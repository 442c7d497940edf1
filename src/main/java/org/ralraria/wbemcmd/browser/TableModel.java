/*
 * Backs a Swing table with column-major storage: data holds one VectorColumn per column, and each
 * column is a growable list of cell values indexed by row. addValue and setValueAt first create
 * any missing columns up to the target index. Reads outside the stored columns or rows return an
 * empty string, so columns may differ in length and the row count is that of the longest one.
 * Column names and per-column edit flags exist only when the array constructor is used.
 */
package org.ralraria.wbemcmd.browser;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class TableModel
    extends AbstractTableModel
{

    private class VectorColumn {
        /**
         * The vector containing values for instances.
         */
        Vector values;

        VectorColumn() {
            values = new Vector();
        }

        int getSize() {
            return values.size();
        }
        Object getValueAt(int row) {
            // return empty string if not present;
            if (row >= values.size())
                return "";
            return values.elementAt(row);
        }

        /**
         * Pads the column with empty strings up to the target row, so setting row 2 on an empty
         * column leaves "" at rows 0 and 1.
         */
        void setValueAt(Object obj, int row) {
            while (row >= values.size()) {
                values.addElement("");
            }
            values.setElementAt(obj, row);
        }

        void addValue(String val) {
            values.addElement(val);
        }

        void clearValues() {
            values = new Vector();
        }
    }

    Vector data;

    String[] names;

    boolean[] columnEdit;

    TableModel(String[] inames) {
	data = new Vector();

	// The names are copied, so later changes to the caller's array do not alter the headers; every
	// column starts read-only.
	names = inames.clone();
	columnEdit = new boolean[names.length];
	for (int i=0; i < names.length; i++)
	    columnEdit[i] = false;
    }

    public boolean isCellEditable(int row, int col) {
	return columnEdit[col];
    }

    public void setColumnEditable(int col, boolean flag) {
	columnEdit[col] = flag;
    }

    public String getColumnName(int column) {
        return names[column];
    }

    public int getColumnCount() {
	if (names == null)
	    return 0;
        return names.length;
    }

    public TableModel() {
	data = new Vector();
    }

    public int getRowCount()
    {
	// Scans every column for the longest one; columns of sizes 2 and 5 give 5 rows, and the
	// shorter column shows "" below its end.
	int maxcount = 0;

	for (int i=0; i < data.size(); i++) {
	    int isize = ((VectorColumn)data.elementAt(i)).getSize();
	    if (isize > maxcount)
		maxcount = isize;
	}

        return maxcount;
    }

    /**
     * Appends after the last stored value of this column only, not at a row index shared with the
     * other columns.
     */
    public void addValue(int col, String val) {
	for (int i = data.size(); i <= col; i++)
	    data.addElement(new VectorColumn());


	((VectorColumn)data.elementAt(col)).addValue(val);

    }

    public Object getValueAt(int row, int col) {
	if (col >= data.size())
	    return "";

        return ((VectorColumn)data.elementAt(col)).getValueAt(row);
    }

    public void setValueAt(Object value, int row, int col) {
	for (int i = data.size(); i <= col; i++)
	    data.addElement(new VectorColumn());

	((VectorColumn)data.elementAt(col)).setValueAt(value, row);
    }

    public void clearColumn(int col) {
	// Indices beyond the stored columns are ignored.
	if (col < data.size()) {
	    data.setElementAt(new VectorColumn(), col);
	}
    }

}
