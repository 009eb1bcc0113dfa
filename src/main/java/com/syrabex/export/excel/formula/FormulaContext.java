/*
 * Carries the exporter and the cell and row group in progress to compiled formula code when it
 * runs. The cell and row group are null until set, and RowIdxCode reads the current cell, so it
 * must be set before running such code.
 */
package com.syrabex.export.excel.formula;

import com.syrabex.export.ExcelExporter;
import com.syrabex.export.source.RowGroup;

import org.apache.poi.ss.usermodel.Cell;

/**
 * provide context for formula action
 *
 */
public class FormulaContext
{
    private ExcelExporter excelExporter;
    
    private Cell currentCell;
    private RowGroup currentRowGroup;

    public FormulaContext(ExcelExporter excelExporter) {
        this.excelExporter = excelExporter;
    }

    public ExcelExporter getExcelExporter() {
        return excelExporter;
    }

    public Cell getCurrentCell() {
        return currentCell;
    }

    public void setCurrentCell(Cell currentCell) {
        this.currentCell = currentCell;
    }

    public RowGroup getCurrentRowGroup() {
        return currentRowGroup;
    }

    public void setCurrentRowGroup(RowGroup currentRowGroup) {
        this.currentRowGroup = currentRowGroup;
    }
}
