/*
 * Writes a data list as a single CSV line, one encoded field per cell in list order, separated by
 * the exporter's delimiter; cell styles play no part.
 */
package com.syrabex.export.csv;

import com.syrabex.export.CSVExporter;
import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataCellStyle;

import java.util.List;

public class SimpleCSVFormatter extends AbstractCSVFormatter {
    public SimpleCSVFormatter(CSVExporter csvExporter) {
        super(csvExporter);
    }

    /**
     * Styles are ignored, so calling or skipping init has no effect on format.
     */
    @Override
    public void init(List<DataCellStyle> cellStyles) {
    }

    @Override
    public String format(List<DataCell> data) {
        StringBuilder rowdata = new StringBuilder();
        int datacount=data.size();
        for (int k = 0; k < datacount; k++) {
            DataCell dataCell=data.get(k);
            String textValue=null;
            // A null cell becomes an empty field; a cell's value is never null.
            if(dataCell==null) {
                textValue="";
            }else {
                textValue=dataCell.getValue().toString();
            }
            // The delimiter goes before every field but the first, so an empty list gives an empty
            // string and one cell gives no delimiter.
            if (k > 0) {
                rowdata.append(csvExporter.getDelimiter());
            }
            rowdata.append(this.encode(textValue));
        }
        return rowdata.toString();
    }
}
