package com.syrabex.export.excel.formula;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellReference;

public class ColIdxCode implements Code
{
    private String argument;

    public ColIdxCode(String argument) {
        this.argument = argument;
    }

    /**
     * Gives column letters as Excel shows them. Without an argument they are the current cell's;
     * with one, columns are numbered from 1 as #R numbers rows, so 1 yields "A" and 28 "AB".
     */
    public String run(FormulaContext formulaContext) {
        // Both null and the empty string fall back to the current cell.
        if(argument == null || "".equals(argument)) {
            //use current cell's column index
            Cell currentCell = formulaContext.getCurrentCell();
            return CellReference.convertNumToColString(currentCell.getColumnIndex());
        }

        // The 1-based argument becomes POI's 0-based index, so 28 becomes 27, which is "AB". Text
        // that is not a bare integer makes parseInt throw NumberFormatException.
        return CellReference.convertNumToColString(Integer.parseInt(argument) - 1);
    }

}
