/*
 * Hides how an XSSF color is built from a java.awt.Color, which differs between POI versions.
 */
package com.syrabex.export.excel;

import java.awt.Color;

import org.apache.poi.xssf.usermodel.XSSFColor;

public interface POIVersionAdapter {
    XSSFColor createXSSFColor(Color clr);
}
