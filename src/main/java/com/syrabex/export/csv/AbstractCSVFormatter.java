/*
 * Supplies the quoting step shared by the CSV formatters. It keeps the exporter whose delimiter
 * and auto-wrap setting subclasses read while building rows, and each field is passed through
 * encode.
 */
package com.syrabex.export.csv;

import com.syrabex.export.CSVExporter;
import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataCellStyle;

import java.util.List;

public abstract class AbstractCSVFormatter implements CSVFormatter {
    protected CSVExporter csvExporter;

    public AbstractCSVFormatter(CSVExporter csvExporter) {
        super();
        this.csvExporter = csvExporter;
    }

    public abstract void init(List<DataCellStyle> cellStyles);

    public abstract String format(List<DataCell> data);

    public String encode(Object value) {
        String strValue = value.toString();
        strValue = strValue.replaceAll("[\"]","\"\"");

        // Embedded quotes are doubled first. If auto-wrap is off, every field is then wrapped in
        // quotes; otherwise only a field holding the delimiter, a quote or a line break is.
        // Example: a"b becomes a""b, and because it now holds a quote it comes out as "a""b".
        if (!csvExporter.isAutoWrap() ||(strValue.indexOf(this.csvExporter.getDelimiter()) > -1)
                || (strValue.indexOf("\"") > -1)
                || (strValue.indexOf("\n") > -1)
                || (strValue.indexOf("\r") > -1)) {
            strValue = "\"" + strValue + "\"";
        }
        return strValue;
    }

}
