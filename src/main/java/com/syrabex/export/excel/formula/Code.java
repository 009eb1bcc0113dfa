/*
 * Text-producing step of a compiled formula, run against a formula context.
 */
package com.syrabex.export.excel.formula;

/**
 * executable code
 *
 */
public interface Code
{
    String run(FormulaContext formulaContext);
}
