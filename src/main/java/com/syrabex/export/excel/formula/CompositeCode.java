/*
 * Joins the output of its child codes in the order they were added; with no children it returns an
 * empty string.
 */
package com.syrabex.export.excel.formula;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeCode implements Code
{
    private List<Code> codes = new ArrayList<Code>();
    
    public void addCode(Code code) {
        codes.add(code);
    }

    public String run(FormulaContext context) {
        StringBuilder result = new StringBuilder();
        Iterator<Code> codeIter = codes.iterator();
        while (codeIter.hasNext()) {
            Code code = codeIter.next();
            // Every child gets the same context, so all parts see the same current cell.
            result.append(code.run(context));
        }
        return result.toString();
    }
}
