/*
 * Turns a formula template into a Code tree that fills in placeholders when run. Placeholders have
 * the form #NAME(digits); the text between them becomes literal parts, and compile chains all
 * parts in order under one CompositeCode.
 */
package com.syrabex.export.excel.formula;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  formula compiler
 *  implement the formula logic and generatre corresponding code
 *
 */
public class FormulaCompiler
{
    /**
     * Matches a hash, capital letters, then digits in parentheses, such as #R() or #C(3); group 1
     * is the name, group 2 the possibly empty digits.
     */
    private static final Pattern SYNTAX = Pattern.compile("[#]([A-Z]+)[\\(]([0-9]*)[\\)]");
    
    private FormulaCompiler() {
        
    }

    
    public static Code compile(String formula) {
        CompositeCode compositeCode = new CompositeCode();
        
        // Null or blank input gives an empty composite, which runs to an empty string.
        if(formula == null) {
            return compositeCode;
        }
        formula = formula.trim();
        if("".equals(formula)) {
            return compositeCode;
        }
        
        //now parser formula
        int start = 0;
        Matcher matcher = SYNTAX.matcher(formula);
        // For "A#R():B#R(5)" this yields literal "A", row code "", literal ":B", row code "5"; a
        // match at position 0 adds an empty literal first.
        while(matcher.find()) {
            int matchStart = matcher.start();
            //need to grep from start to this position
            compositeCode.addCode(new LiteralCode(formula.substring(start, matchStart)));
            //update digest start position
            start = matcher.end();
            
            String functionName = matcher.group(1);
            String arguments = matcher.group(2);
            Code code = createFunctionCode(functionName, arguments);
            // Names other than C and R, such as #X(1), stay in the output exactly as written.
            if(code == null) {
                //invalid string, just treat it to a literal
                String whole = matcher.group();
                code = new LiteralCode(whole);
            }
            compositeCode.addCode(code);
        }
        
        if(formula.length() > start) {
            compositeCode.addCode(new LiteralCode(formula.substring(start)));
        }
        
        return compositeCode;
    }
    
    private static Code createFunctionCode(String functionName, String argument) {
        functionName = functionName == null ? null : functionName.trim();
        argument = argument == null ? null : argument.trim();
        if("C".equals(functionName)) {
            return new ColIdxCode(argument);
        }else if("R".equals(functionName)) {
            return new RowIdxCode(argument);
        }else {
            return null;
        }
    }
}
