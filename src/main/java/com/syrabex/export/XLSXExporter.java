/*
 * Builds an Office Open XML workbook (XSSF) from a data source and writes it to an output target,
 * encrypting it when the metadata carries a non-empty password. export fills the workbook row by
 * row through populateWorkbook, then hands it either to the inherited write or to
 * writePasswordDoc. writePasswordDoc saves the workbook to a temporary file, reads that file back
 * as an OPC package into an agile-encrypted POIFS container, and writes the container to the
 * target. The style hooks carry colors as XSSFColor objects: setFont reuses or creates a font for
 * the "font" entry, setCellStyle reuses an equal existing style before creating one, and
 * getSpreadSheetColor builds colors through a version adapter.
 */
package com.syrabex.export;

import com.syrabex.export.excel.FontFinder;
import com.syrabex.export.excel.POIVersionAdapter;
import com.syrabex.export.excel.POIVersionAdapterFactory;
import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.Metadata;
import com.syrabex.export.target.OutputTarget;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSXExporter extends ExcelExporter {
    
    /**
     * Each stage closes what it opened before the next begins, and the caller's workbook is closed
     * here, so it cannot be used after this call.
     */
    private void writePasswordDoc(XSSFWorkbook workbook, OutputTarget target, char[] pwd)
        throws IOException
    {
        // The unencrypted workbook is staged in a temporary .xlsx file, which OPCPackage.open
        // reads back below as the input to encryption.
        File tempFile = File.createTempFile("temp", ".xlsx");
        try {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(tempFile, false);
                // If this write fails, the finally block still closes the stream and the workbook,
                // and the exception leaves before any encryption or target output happens.
                workbook.write(fout);
            }
            finally {
                if (fout != null) {
                    try {
                        fout.close();
                        fout = null;
                    }
                    catch (IOException e) {
                        // ignore e
                    }
                }
                // The workbook is closed once its bytes are on disk, on success and failure alike;
                // close errors are ignored so they cannot replace a write exception.
                if (workbook != null) {
                    try {
                        workbook.close();
                    }
                    catch (IOException e) {
                        //ignore me
                    }
                }
            }
            
            /* protect document with password and 
             * write document with password to target
             */
            POIFSFileSystem fs = null;
            try {
                fs = new POIFSFileSystem();
                // confirmPassword sets the encryptor's key from the password, turned into a String
                // from the char array; agile mode selects the encryption scheme the container will
                // describe.
                EncryptionInfo info = new EncryptionInfo(
                        EncryptionMode.agile);
                Encryptor enc = info.getEncryptor();
                enc.confirmPassword(new String(pwd));
    
                OPCPackage opcPackage = null;
                OutputStream out = null;
                try {
                    opcPackage = OPCPackage.open(tempFile,
                            PackageAccess.READ_WRITE);
                    // getDataStream returns a stream that encrypts what is written into it and
                    // stores the result inside fs; the package is saved through it. The checked
                    // InvalidFormatException and GeneralSecurityException are wrapped in
                    // IOException so export keeps its signature.
                    out = enc.getDataStream(fs);
                    opcPackage.save(out);
                } catch (InvalidFormatException e) {
                    throw new IOException(e);
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                } finally {
                    // Closing this stream is what completes the encrypted entry in fs, so it must
                    // happen here, before writeFilesystem below; a close failure is ignored.
                    if (out != null) {
                        try {
                            out.close();
                            out = null;
                        } catch (IOException e) {
                            // ignore e
                        }
                    }
                    // The package served only as the source for the encrypted copy and is closed
                    // once that copy is saved, whether or not saving succeeded.
                    if (opcPackage != null) {
                        try {
                            opcPackage.close();
                        }
                        catch (IOException e) {
                            //ignore me
                        }
                    }
                }
                
                OutputStream targetout = null;
                try {
                    targetout = target.getOutputStream();
                    // Only the POIFS container, holding the encryption info and the encrypted
                    // package, reaches the target; the target stream is closed even if this write
                    // fails, with close errors ignored.
                    fs.writeFilesystem(targetout);
                } finally {
                    if (targetout != null) {
                        try {
                            targetout.close();
                        }
                        catch (IOException e) {
                            // ignore me
                        }
                    }
                }
            }
            finally {
                // fs is released whether encryption and output succeeded or not.
                if (fs != null) {
                    try {
                        fs.close();
                    }
                    catch (IOException e) {
                        // ignore me
                    }
                }
            }
        }
        finally {
            // File.delete reports failure by returning false rather than throwing, so a file that
            // cannot be removed now is scheduled for removal when the JVM exits.
            boolean deleted = tempFile.delete();
            if (!deleted) {
                tempFile.deleteOnExit();
            }
        }
    }

    /**
     * All rows are read into the workbook before any output. A null metadata, a null password or
     * an empty password writes the workbook unencrypted through the inherited write.
     */
    @Override
    public void export(DataSource dataSource, OutputTarget target)
        throws IOException
    {
        XSSFWorkbook workbook = new XSSFWorkbook();

        while (dataSource.next()) {
            populateWorkbook(workbook, dataSource);
        }
        
        Metadata metadata = dataSource.getMetadata();
        if (metadata != null) {
            char[] pwd = metadata.getPassword();
            if (pwd != null && pwd.length != 0) {
                writePasswordDoc(workbook, target, pwd);
                    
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
    protected void setCellStyle(Cell cell, Map<String, Object> prop) {
        // A null or empty map leaves the cell's current style untouched.
        if (prop == null || prop.isEmpty()) {
            return;
        }
        
        XSSFCell xssfCell = (XSSFCell)cell;
        XSSFWorkbook workbook = xssfCell.getSheet().getWorkbook();
        
        int numcellstyle = workbook.getNumCellStyles();
        Map<String, Object> savedCellStyle = new HashMap<String, Object>();
        XSSFCellStyle newStyle = null;
        // Scans existing styles from index 1 on and reuses the first whose cellStyleToMap form
        // equals prop; because Map.equals compares values with their own equals, colors and fonts
        // match only when their XSSFColor and Font objects compare equal.
        for (int i = 1; i < numcellstyle; i++) {
            XSSFCellStyle cellStyle = workbook.getCellStyleAt(i);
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
            // Only keys present in prop are applied. Colors must be XSSFColor objects and the font
            // a Font object; a Short index, which XLSExporter accepts, fails the casts here with
            // ClassCastException.
            newStyle = workbook.createCellStyle();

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
                XSSFColor xssfColor = (XSSFColor) prop.get("fillBackgroundColor");
                newStyle.setFillBackgroundColor(xssfColor);
            }
    
            if (prop.containsKey("fillForegroundColor")) {
                XSSFColor xssfColor = (XSSFColor) prop.get("fillForegroundColor");
                newStyle.setFillForegroundColor(xssfColor);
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
                XSSFColor xssfColor = (XSSFColor) prop.get("bottomBorderColor");
                newStyle.setBottomBorderColor(xssfColor);
            }
            
            if (prop.containsKey("leftBorderColor")) {
                XSSFColor xssfColor = (XSSFColor) prop.get("leftBorderColor");
                newStyle.setLeftBorderColor(xssfColor);
            }
            
            if (prop.containsKey("rightBorderColor")) {
                XSSFColor xssfColor = (XSSFColor) prop.get("rightBorderColor");
                newStyle.setRightBorderColor(xssfColor);
            }
            
            if (prop.containsKey("topBorderColor")) {
                XSSFColor xssfColor = (XSSFColor) prop.get("topBorderColor");
                newStyle.setTopBorderColor(xssfColor);
            }
            
            if (prop.containsKey("font")) {
                Font font = (Font) prop.get("font");
                newStyle.setFont(font);
            }
        }
        
        xssfCell.setCellStyle(newStyle);
    }

    @Override
    protected void cellStyleToMap(Workbook workbook, CellStyle baseStyle,
            Map<String, Object> prop) {
        // Flattens a style into the same keys setCellStyle reads so it can be compared with a
        // requested map; wrapText appears only when set and dataFormat only above index 0. Colors
        // are taken from the XSSFColor getters, and the font comes from the style itself without
        // using the workbook argument.
        XSSFCellStyle cellStyle = (XSSFCellStyle) baseStyle;
        if (cellStyle.getWrapText()) {
            putValue(prop, "wrapText", "true");
        }

        short dataFormatIdx = cellStyle.getDataFormat();
        if (dataFormatIdx > 0) {
            putValue(prop, "dataFormat", dataFormatIdx);
        }
        
        putValue(prop, "alignment", cellStyle.getAlignmentEnum());
        
        putValue(prop, "verticalAlignment", cellStyle.getVerticalAlignmentEnum());
        
        putValue(prop, "fillBackgroundColor", cellStyle.getFillBackgroundColorColor());

        putValue(prop, "fillForegroundColor", cellStyle.getFillForegroundColorColor());
    
        putValue(prop, "fillPattern", cellStyle.getFillPatternEnum());
        
        putValue(prop, "borderBottom", cellStyle.getBorderBottomEnum());
        putValue(prop, "borderLeft", cellStyle.getBorderLeftEnum());
        putValue(prop, "borderRight", cellStyle.getBorderRightEnum());
        putValue(prop, "borderTop", cellStyle.getBorderTopEnum());
        
        putValue(prop, "bottomBorderColor", cellStyle.getBottomBorderXSSFColor());
        putValue(prop, "leftBorderColor", cellStyle.getLeftBorderXSSFColor());
        putValue(prop, "rightBorderColor", cellStyle.getRightBorderXSSFColor());
        putValue(prop, "topBorderColor", cellStyle.getTopBorderXSSFColor());
        
        putValue(prop, "font", cellStyle.getFont());
    }

    @Override
    protected Object getSpreadSheetColor(Color color, Workbook workbook) {
        // The result is returned as Object, and setFont casts what getColor yields to XSSFColor.
        POIVersionAdapter adapter = POIVersionAdapterFactory.getAdapter();
        return adapter.createXSSFColor(color);
    }

    /**
     * Defaults are Calibri at 220 twentieths of a point, which is 11 pt, with no color set; prop
     * receives a "font" entry only when at least one style property yields a value.
     */
    @Override
    protected void setFont(Map<String, String> style, Workbook workbook,
            Map<String, Object> prop) {
        boolean fontAppeared = false;

        boolean bold = false;
        XSSFColor fontColor = null;
        short fontHeight = 220;
        String name = "Calibri";
        boolean italic = false;
        boolean strikeout = false;
        short typeOffset = XSSFFont.SS_NONE;
        byte underline = XSSFFont.U_NONE;
        
        String cssColor = style.get(StyleName.FONT_COLOR.toString());
        // The cast requires getColor to return an XSSFColor; a null result leaves fontColor null
        // and does not by itself call for a font.
        fontColor = (XSSFColor) getColor(cssColor, workbook);
        if (fontColor != null) {
            fontAppeared = true;
        }
        
        String fontWeight = style.get(StyleName.FONT_WEIGHT.toString());
        // "bold", "bolder" and the weights 600 through 900 set bold.
        if (StyleHelper.isBoldFontWeight(fontWeight)) {
            fontAppeared = true;
            bold = true;
        }
        
        String fontSize = style.get(StyleName.FONT_SIZE.toString());
        if (fontSize != null) {
            Matcher matcher = PTN_NUM.matcher(fontSize);
            if (matcher.find()) {
                fontAppeared = true;
                String size = matcher.group();
                // Heights are in twentieths of a point, so a first number of 11 gives 220, the
                // same as the default.
                fontHeight = (short) (Integer.parseInt(size) * 20);
            }
        }
        
        String fontFamily = style.get(StyleName.FONT_FAMILY.toString());
        if (fontFamily != null) {
            // Only the first family of a list survives and quotes are stripped, so "'Segoe UI',
            // sans-serif" becomes Segoe UI; the trim runs only when a comma was present.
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
            underline = XSSFFont.U_SINGLE;
        }
        
        if (fontAppeared) {
            // A font returned by FontFinder.lookForXSSFFont is used as is; only on null is a new
            // one created with the same values, strikeout and typeOffset always at their defaults.
            Font font = FontFinder.lookForXSSFFont(workbook, bold, fontColor,
                    fontHeight, name, italic, strikeout, typeOffset, underline);
            if (font == null) {
                // The color goes through the XSSFFont cast because the Font interface only takes a
                // short palette index, while fontColor is an XSSFColor.
                font = workbook.createFont();
                font.setBold(bold);
                ((XSSFFont)font).setColor(fontColor);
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
