/*
 * Contract for turning one row of data cells into CSV text: init takes the cell styles, format
 * builds the text and encode quotes one field.
 */
package com.syrabex.export.csv;

import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataCellStyle;

import java.util.List;

public interface CSVFormatter {
   public void init(List<DataCellStyle>cellStyles);
   public String format(List<DataCell> data);
   public String encode(Object value);
}
