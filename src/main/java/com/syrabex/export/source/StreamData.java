/*
 * Supplies data rows one at a time as lists of cells.
 */
package com.syrabex.export.source;

import java.util.List;

public interface StreamData {

    public List<DataCell> next();

}
