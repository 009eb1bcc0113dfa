/*
 * Builds a legacy binary Excel workbook (HSSF) from a data source and writes it to an output
 * target, encrypting it when the metadata carries a non-empty password. export fills the workbook
 * through populateWorkbook once for each row that dataSource.next() advances to, and then picks
 * the plain or the encrypted write path. The style hooks turn collected properties into cell
 * formatting: setFont builds or reuses a font and stores it under "font", and setCellStyle reuses
 * any existing style whose cellStyleToMap form equals the requested map before creating one.
 * Colors travel as Short palette indexes produced by getSpreadSheetColor.
 */
package com.syrabex.export;

import com.syrabex.export.excel.FontFinder;
import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.Metadata;
import com.syrabex.export.target.OutputTarget;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class XLSExporter extends ExcelExporter
{
    /**
     * The whole data source is read into the in-memory workbook before the target stream is
     * opened. A null metadata, a null password or an empty password all fall through to the
     * inherited write; only a non-empty password takes the encrypted path.
     */
    @Override
    public void export(DataSource dataSource, OutputTarget target)
        throws IOException {
        
        HSSFWorkbook workbook = new HSSFWorkbook();

        while (dataSource.next()) {
            populateWorkbook(workbook, dataSource);
        }
        
        Metadata metadata = dataSource.getMetadata();
        if (metadata != null) {
            char[] pwd = metadata.getPassword();
            if (pwd != null && pwd.length != 0) {
                //protect document with password        
                Biff8EncryptionKey.setCurrentUserPassword(new String(pwd));
    
                // Biff8EncryptionKey holds the password for the current thread, and workbook.write
                // encrypts with it, so it has to be set before the write and not after.
                OutputStream out = null;
                try {
                	out = target.getOutputStream();
                    workbook.write(out);
                    // Closed here so that a failure to finish the output reaches the caller.
                    out.close();
                    // Nulling out marks the stream as already closed, so the finally block does
                    // not close it again; if write or close threw, out stays non-null and the
                    // finally block closes it with errors ignored.
                    out = null;
                }
                finally {
                    if (workbook != null) {
                        try {
                            // Close errors are swallowed so they cannot replace an exception
                            // already thrown by the write.
                            workbook.close();
                        }
                        catch (IOException e) {
                            // ignore
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                            out = null;
                        }
                        catch (IOException e) {
                            // ignore    
                        }
                    }
                    // Cleared on success and failure alike, so the thread's password does not
                    // carry over into later HSSF writes on the same thread.
                    Biff8EncryptionKey.setCurrentUserPassword(null);
                }
            }
            else {
                write(workbook, target);
            }
        }
        else {
            write(workbook, target);
        }
    }

    /**
     * @see org.apache.poi.ss.usermodel.CellStyle
     */    
    @Override
    protected void setCellStyle(Cell cell, Map<String, Object> prop)
    {
        // A null or empty map leaves the cell's current style untouched.
        if (prop == null || prop.isEmpty()) {
            return;
        }
        
        // The cast requires an HSSF cell; the workbook is reached through its sheet because styles
        // belong to the workbook, not the cell.
        HSSFCell hssfCell = (HSSFCell)cell;
        HSSFWorkbook workbook = hssfCell.getSheet().getWorkbook();
        
        int numcellstyle = workbook.getNumCellStyles();
        Map<String, Object> savedCellStyle = new HashMap<String, Object>();
        HSSFCellStyle newStyle = null;
        // Scans existing styles from index 1 on and takes the first whose map from cellStyleToMap
        // equals prop key for key and value for value, so equal requests share one style instead
        // of adding one per cell.
        for (int i = 1; i < numcellstyle; i++) {
            HSSFCellStyle cellStyle = workbook.getCellStyleAt(i);
            cellStyleToMap(workbook, cellStyle, savedCellStyle);
            if (prop.equals(savedCellStyle)) {
                newStyle = cellStyle;
                break;
            }
            // Emptied after each mismatch so entries from one style cannot leak into the
            // comparison with the next.
            savedCellStyle.clear();
        }
        
        if (newStyle == null) {
            // Only keys present in prop are applied; values must have the types cast below, so a
            // value of another type fails with ClassCastException.
            newStyle = workbook.createCellStyle();
            // Wrapping is switched on by key presence alone; the value, which cellStyleToMap
            // stores as the string "true", is not read.
            if (prop.containsKey("wrapText")) {
                newStyle.setWrapText(true);
            }
            
            if (prop.containsKey("dataFormat")) {
                newStyle.setDataFormat((Short) prop.get("dataFormat"));
            }
            
            if (prop.containsKey("alignment")) {
                HorizontalAlignment align = (HorizontalAlignment) prop.get("alignment");
                newStyle.setAlignment(align);
            }
            
            if (prop.containsKey("verticalAlignment")) {
                VerticalAlignment align = (VerticalAlignment) prop.get("verticalAlignment");
                newStyle.setVerticalAlignment(align);
            }
            
            if (prop.containsKey("fillBackgroundColor")) {
                Short index = ((Short) prop.get("fillBackgroundColor"));
                newStyle.setFillBackgroundColor(index);
            }
    
            if (prop.containsKey("fillForegroundColor")) {
                Short index = ((Short) prop.get("fillForegroundColor"));
                newStyle.setFillForegroundColor(index);
            }
        
            if (prop.containsKey("fillPattern")) {
                FillPatternType type = (FillPatternType) prop.get("fillPattern");
                // NO_FILL is skipped, so the new style keeps the pattern it was created with.
                if (type != FillPatternType.NO_FILL) {
                    newStyle.setFillPattern(type);
                }
            }
    
            if (prop.containsKey("borderBottom")) {
                BorderStyle border = (BorderStyle) prop.get("borderBottom");
                newStyle.setBorderBottom(border);
            }
            
            if (prop.containsKey("borderLeft")) {
                BorderStyle border = (BorderStyle) prop.get("borderLeft");
                newStyle.setBorderLeft(border);
            }
            
            if (prop.containsKey("borderRight")) {
                BorderStyle border = (BorderStyle) prop.get("borderRight");
                newStyle.setBorderRight(border);
            }
            
            if (prop.containsKey("borderTop")) {
                BorderStyle border = (BorderStyle) prop.get("borderTop");
                newStyle.setBorderTop(border);
            }
            
            if (prop.containsKey("bottomBorderColor")) {
                Short index = (Short) prop.get("bottomBorderColor");
                newStyle.setBottomBorderColor(index);
            }
            
            if (prop.containsKey("leftBorderColor")) {
                Short index = (Short) prop.get("leftBorderColor");
                newStyle.setLeftBorderColor(index);
            }
            
            if (prop.containsKey("rightBorderColor")) {
                Short index = (Short) prop.get("rightBorderColor");
                newStyle.setRightBorderColor(index);
            }
            
            if (prop.containsKey("topBorderColor")) {
                Short index = (Short) prop.get("topBorderColor");
                newStyle.setTopBorderColor(index);
            }
            
            // The entry may be a Font, as setFont and cellStyleToMap store it, or a Short index
            // into the workbook's font table; a null entry, or an index for which getFontAt
            // returns null, leaves the style's font unchanged.
            if (prop.containsKey("font")) {
                Object font = prop.get("font");
                if (font != null) {
                    if (font instanceof Font) {
                        newStyle.setFont((Font) font);
                    }
                    else {
                        short fontIndex = ((Short) font);
                        Font hssfFont = workbook.getFontAt(fontIndex);
                        if (hssfFont != null) {
                            newStyle.setFont(hssfFont);
                        }
                    }
                }
            }
        }
        
        hssfCell.setCellStyle(newStyle);
    }


    /**
     * Flattens a style into the same keys setCellStyle reads so the result can be compared with a
     * requested map. wrapText is recorded only when set, and dataFormat only above index 0, so the
     * built-in General format adds no entry; colors go in as Short palette indexes and the font as
     * the style's font from the workbook.
     */
    @Override
    protected void cellStyleToMap(Workbook workbook, CellStyle baseStyle,
            Map<String, Object> prop) {
        HSSFCellStyle cellStyle = (HSSFCellStyle) baseStyle;
        if (cellStyle.getWrapText()) {
            putValue(prop, "wrapText", "true");
        }
        
        short dataFormatIdx = cellStyle.getDataFormat();
        if (dataFormatIdx > 0) {
            putValue(prop, "dataFormat", dataFormatIdx);
        }
        
        putValue(prop, "alignment", cellStyle.getAlignmentEnum());
        
        putValue(prop, "verticalAlignment", cellStyle.getVerticalAlignmentEnum());
        
        putValue(prop, "fillBackgroundColor", cellStyle.getFillBackgroundColor());

        putValue(prop, "fillForegroundColor", cellStyle.getFillForegroundColor());
    
        putValue(prop, "fillPattern", cellStyle.getFillPatternEnum());
        
        putValue(prop, "borderBottom", cellStyle.getBorderBottomEnum());
        putValue(prop, "borderLeft", cellStyle.getBorderLeftEnum());
        putValue(prop, "borderRight", cellStyle.getBorderRightEnum());
        putValue(prop, "borderTop", cellStyle.getBorderTopEnum());
        
        putValue(prop, "bottomBorderColor", cellStyle.getBottomBorderColor());
        putValue(prop, "leftBorderColor", cellStyle.getLeftBorderColor());
        putValue(prop, "rightBorderColor", cellStyle.getRightBorderColor());
        putValue(prop, "topBorderColor", cellStyle.getTopBorderColor());
        
        putValue(prop, "font", cellStyle.getFont(workbook));
    }

    /**
     * findSimilarColor picks the palette entry closest to the red, green and blue values, so a
     * color outside the palette is approximated rather than added; the short index is boxed as the
     * Short that setFont and setCellStyle cast to.
     */
    @Override
    protected Object getSpreadSheetColor(Color color, Workbook workbook) {
        HSSFPalette palette = ((HSSFWorkbook)workbook).getCustomPalette();
        HSSFColor hssfColor = palette.findSimilarColor(
                color.getRed(), color.getGreen(), color.getBlue());
        return hssfColor.getIndex();
    }

    /**
     * Defaults are Arial at 200 twentieths of a point, which is 10 pt, not bold, not italic and
     * not underlined; prop receives a "font" entry only when at least one style property yields a
     * value.
     */
    @Override
    protected void setFont(Map<String, String> style, Workbook workbook,
            Map<String, Object> prop) {
        boolean fontAppeared = false;

        boolean bold = false;
        short color = HSSFFont.COLOR_NORMAL;
        Object fontColor = null;
        short fontHeight = 200;
        String name = "Arial";
        boolean italic = false;
        boolean strikeout = false;
        short typeOffset = HSSFFont.SS_NONE;
        byte underline = HSSFFont.U_NONE;
        
        String cssColor = style.get(StyleName.FONT_COLOR.toString());
        fontColor = getColor(cssColor, workbook);
        if (fontColor != null) {
            fontAppeared = true;
            // A non-null color is unboxed as a Short palette index, the form getSpreadSheetColor
            // in this class returns.
            color = ((Short) fontColor).shortValue();
        }
        
        String fontWeight = style.get(StyleName.FONT_WEIGHT.toString());
        // "bold", "bolder" and the weights 600 through 900 set bold.
        if (StyleHelper.isBoldFontWeight(fontWeight)) {
            fontAppeared = true;
            bold = true;
        }
        
        String fontSize = style.get(StyleName.FONT_SIZE.toString());
        if (fontSize != null) {
            // Only the first number PTN_NUM finds is used, scaled by 20 because heights are in
            // twentieths of a point: a size of 12 becomes 240; no match keeps the default height.
            Matcher matcher = PTN_NUM.matcher(fontSize);
            if (matcher.find()) {
                fontAppeared = true;
                String size = matcher.group();
                fontHeight = (short) (Integer.parseInt(size) * 20);
            }
        }
        
        String fontFamily = style.get(StyleName.FONT_FAMILY.toString());
        if (fontFamily != null) {
            // Only the first family of a list survives and quotes are stripped, so "'Times New
            // Roman', serif" becomes Times New Roman; the trim runs only when a comma was present.
            int idx = fontFamily.indexOf(",");
            if (idx > -1) {
                fontFamily = fontFamily.substring(0, idx);
                fontFamily = fontFamily.trim();
            }
            fontFamily = fontFamily.replaceAll("[\"\']", "");
            fontAppeared = true;
            name = fontFamily;
        }
        
        String fontStyle = style.get(StyleName.FONT_STYLE.toString());
        // Only the exact words italic and underline, in any case, set their flags; other values
        // are ignored.
        if ("italic".equalsIgnoreCase(fontStyle)) {
            fontAppeared = true;
            italic = true;
        }
        
        String fontDeco = style.get(StyleName.FONT_TEXTDECO.toString());
        if ("underline".equalsIgnoreCase(fontDeco)) {
            fontAppeared = true;
            underline = HSSFFont.U_SINGLE;
        }
        
        if (fontAppeared) {
            // A font returned by FontFinder.lookForHSSFFont is used as is; only on null is a new
            // one created with the same values, strikeout and typeOffset always at their defaults.
            Font font = FontFinder.lookForHSSFFont(workbook, bold, color,
                    fontHeight, name, italic, strikeout, typeOffset, underline);
            if (font == null) {
                font = workbook.createFont();
                font.setBold(bold);
                font.setColor(color);
                font.setFontHeight(fontHeight);
                font.setFontName(name);
                font.setItalic(italic);
                font.setStrikeout(strikeout);
                font.setTypeOffset(typeOffset);
                font.setUnderline(underline);
            }
            prop.put("font", font);
        }
    }

}
