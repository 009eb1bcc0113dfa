/*
 * Runs formula text for the cell and row group being exported, compiling each distinct formula
 * once and reusing the compiled code. One context object is shared by all calls and reset to the
 * current cell and row group before each run.
 */
package com.syrabex.export.excel;

import com.syrabex.export.ExcelExporter;
import com.syrabex.export.excel.formula.Code;
import com.syrabex.export.excel.formula.FormulaCompiler;
import com.syrabex.export.excel.formula.FormulaContext;
import com.syrabex.export.source.RowGroup;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;

public class FormulaSupport {
    /**
     * Keyed by the trimmed formula, so text that differs only in surrounding spaces shares one
     * entry; entries are never removed.
     */
    private Map<String,Code>compileCache=new HashMap<String, Code>();
    private FormulaContext context; 


    public FormulaSupport(ExcelExporter excelExporter) {
        this.context=new FormulaContext(excelExporter);
    }
    
    
    public String executeUIFormula(String formula,Cell cell,RowGroup rowgroup){
        // A null or blank formula gives an empty string and leaves the context unchanged.
        if (formula==null) return "";
        formula=formula.trim();
        if ("".equals(formula)) return "";
        // The context is set before the cache lookup, so cached and freshly compiled code both see
        // the current cell and group.
        context.setCurrentCell(cell);
        context.setCurrentRowGroup(rowgroup);
        Code code=compileCache.get(formula);
        if (code!=null){
            return code.run(context);
        }
        code=FormulaCompiler.compile(formula);
        compileCache.put(formula, code);
        return code.run(context);
    }
    
}
