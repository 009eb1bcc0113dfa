/*
 * Returns its fixed text whatever the context; FormulaCompiler uses it for text outside
 * placeholders.
 */
package com.syrabex.export.excel.formula;

/**
 * literal
 *
 */
public class LiteralCode implements Code
{
    private String literal;
    public LiteralCode(String literal) {
        this.literal = literal;
    }

    public String run(FormulaContext formulaContext) {
        return literal;
    }
}
