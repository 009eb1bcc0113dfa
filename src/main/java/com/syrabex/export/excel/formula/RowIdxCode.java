/*
 * Produces a row number for a formula: the given argument as written, or, when it is empty, the
 * current cell's row.
 */
package com.syrabex.export.excel.formula;

import org.apache.poi.ss.usermodel.Cell;

public class RowIdxCode implements Code
{
    private String argument;

    public RowIdxCode(String argument) {
        this.argument = argument;
    }

    public String run(FormulaContext formulaContext) {
        if(argument == null || "".equals(argument)) {
            //use current cell's row index
            Cell currentCell = formulaContext.getCurrentCell();
            // POI row indexes start at 0, so index 4 becomes "5".
            int rowIndex = currentCell.getRowIndex();
            return String.valueOf(rowIndex + 1);
        }
        
        return argument;
    }

}
