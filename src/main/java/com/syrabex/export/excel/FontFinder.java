/*
 * Looks for a font already in a workbook that matches a full set of attributes, so the caller can
 * reuse it; null means no match. The HSSF path hands the search to the workbook itself. The XSSF
 * path scans the fonts and compares colors itself, because an XSSF color may be indexed or RGB.
 */
package com.syrabex.export.excel;

import java.util.Arrays;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class FontFinder {
    private FontFinder() {
    }
    
    public static Font lookForHSSFFont(Workbook workbook,boolean bold, short color, short fontHeight,String name,boolean italic, boolean strikeout, short typeOffset, byte underline) {
        // A color of -1 skips the search and returns null.
        if(color==-1) {
            return null;
        }
        return workbook.findFont(bold,color,fontHeight,name,italic,strikeout,typeOffset,underline);
    }
    
    public static XSSFFont lookForXSSFFont(Workbook workbook, boolean bold, XSSFColor color, short fontHeight, String name, boolean italic, boolean strikeout, short typeOffset,byte underline) {
        short numOfFonts=workbook.getNumberOfFonts();
        // Fonts are checked in index order, so the first match is returned.
        for(short i=0;i<numOfFonts;i++) {
            XSSFFont font = (XSSFFont)workbook.getFontAt(i);
            if (font.getBold()!=bold)continue;
            if (font.getFontHeight()!=fontHeight)continue;
            if (!font.getFontName().equals(name))continue;
            if (font.getItalic()!=italic)continue;
            if (font.getStrikeout()!=strikeout)continue;
            if (font.getTypeOffset()!=typeOffset)continue;
            if (font.getUnderline()!=underline)continue;
            XSSFColor fontColor=font.getXSSFColor();
            // The colors match when both are absent, when no color is asked for and the font uses
            // the default color, when the wanted color is indexed and the indexes agree, or when
            // both are RGB with equal bytes.
            if(fontColor==null && color==null 
            		|| color==null && font.getColor()==XSSFFont.DEFAULT_FONT_COLOR
            		|| fontColor!=null && color!=null && (color.isIndexed() && fontColor.getIndex()==color.getIndex() || fontColor.isRGB() && color.isRGB() && Arrays.equals(fontColor.getRGB(), color.getRGB()))
                ) {
                return font;
            }
        }
        return null;
    }
}
