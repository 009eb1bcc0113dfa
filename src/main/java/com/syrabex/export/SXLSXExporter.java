/*
 * Exports a DataSource to an .xlsx workbook through Apache POI's streaming SXSSF workbook, which
 * keeps only a window of rows in memory and moves older rows to temporary storage. export feeds
 * each record to the inherited populateWorkbook, then writes the workbook as it is, or encrypted
 * via writePasswordDoc when the metadata carries a nonempty password. afterBaseRowIndexIncrease
 * flushes rows at a fixed interval. setCellStyle reuses an existing workbook style whose map from
 * cellStyleToMap equals the requested property map, and setFont turns CSS-like style strings into
 * the "font" entry of that map. The workbook is disposed after export whether or not writing
 * succeeds.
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
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class SXLSXExporter extends ExcelExporter{

    /**
     * Serves both as the SXSSF row access window and as the interval of explicit flushes in
     * afterBaseRowIndexIncrease; with 100, base row indices 100, 200 and so on trigger a flush.
     */
    private static final int FLUSHSIZE = 100;

    @Override
    public void export(DataSource dataSource, OutputTarget target)
    throws IOException {
        // At most FLUSHSIZE rows per sheet stay in memory; rows pushed out of the window can no
        // longer be reached, so population must not go back to them.
        SXSSFWorkbook workbook = new SXSSFWorkbook(FLUSHSIZE);
        try{
            // Each successful next advances to one record that populateWorkbook adds; an empty
            // source still reaches the write step below.
            while(dataSource.next()){
                populateWorkbook(workbook, dataSource);
            }

            // A null metadata, a null password and an empty password all lead to a plain write;
            // only a password with at least one char takes the encrypted path.
            Metadata metadata = dataSource.getMetadata();
            if(metadata!=null){
                char[] pwd = metadata.getPassword();
                if(pwd==null||pwd.length==0){
                    write(workbook, target);
                }else{
                    writePasswordDoc(workbook, target, pwd);
                }
            }else{
                write(workbook, target);
            }
        }finally{
            // Releases the temporary storage behind flushed rows, whether or not the workbook
            // could be written.
            workbook.dispose();
        }
    }//end of export(DataSource dataSource, OutputTarget target)

    /**
     * Writes the streaming workbook to a temp file, reopens that file as an OPC package and saves
     * it through an agile-mode encryptor into a POIFS container, which is then written to the
     * target. The temp file is deleted at the end, or scheduled for deletion at JVM exit if
     * deleting fails.
     */
    private void writePasswordDoc(SXSSFWorkbook workbook, OutputTarget target,
    char[] pwd) throws IOException {

        File tempFile = File.createTempFile("temp", ".xlsx");
        try{
            FileOutputStream fout = null;
            try{
                fout = new FileOutputStream(tempFile, false);
                // The whole workbook, including rows already flushed to temporary storage, is
                // written here in one pass.
                workbook.write(fout);
            }finally{
                if(fout!=null){
                    try{
                        fout.close();
                        fout = null;
                    }catch(IOException e){
                    }
                }
                // The workbook is closed right after this first write, so from here on its content
                // exists only in the temp file.
                if(workbook!=null){
                    try{
                        workbook.close();
                    }catch(IOException e){}
                }
            }

            POIFSFileSystem fs = null;
            try{
                fs = new POIFSFileSystem();
                // confirmPassword derives the key material from the password, so it has to run
                // before getDataStream hands out the encrypting stream.
                EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);
                Encryptor enc = info.getEncryptor();
                enc.confirmPassword(new String(pwd));

                OPCPackage opcPackage = null;
                OutputStream out = null;
                try{
                    // The saved package is streamed into the encryptor, which places the encrypted
                    // content inside fs.
                    opcPackage = OPCPackage.open(tempFile, PackageAccess.READ_WRITE);
                    out = enc.getDataStream(fs);
                    opcPackage.save(out);
                    // Closed here so that a failure to finish the encrypted package reaches the
                    // caller.
                    out.close();
                    out = null;
                }catch(InvalidFormatException e){
                    // Format and security errors are wrapped so that callers only have to handle
                    // IOException.
                    throw new IOException(e);
                }catch(GeneralSecurityException e){
                    throw new IOException(e);
                }finally{
                    // out is non-null here only when saving failed; close errors are swallowed so
                    // the original exception keeps propagating.
                    if(out!=null){
                        try{
                            out.close();
                            out = null;
                        }catch(IOException e){
                        }
                    }
                    if(opcPackage!=null){
                        try{
                            opcPackage.close();
                        }catch(IOException e){}
                    }
                }

                OutputStream targetout = null;
                try{
                    // The target stream is opened only after encryption succeeded, so a failure
                    // above leaves the target untouched; this method also closes the stream.
                    targetout = target.getOutputStream();
                    fs.writeFilesystem(targetout);
                    targetout.close();
                    targetout = null;
                }finally{
                    if(targetout!=null){
                        try{
                            targetout.close();
                        }catch(IOException e){}
                    }
                }
            }finally{
                if(fs!=null){
                    try{
                        fs.close();
                    }catch(IOException e){}
                }
            }
        }finally{
            // Runs even when encryption or writing failed, so the unencrypted temp copy is not
            // left behind.
            boolean deleted = tempFile.delete();
            if(!deleted)
                tempFile.deleteOnExit();
        }
    }//end of writePasswordDoc(SXSSFWorkbook workbook, OutputTarget target,
    // char[] pwd)

    protected void beforeBaseRowIndexIncrease(Sheet sheet, int baserowindex,
    int maxrowspant) throws IOException {

    }

    /**
     * Flushes all in-memory rows of the sheet whenever the new base row index is a multiple of
     * FLUSHSIZE, e.g. 100, 200 or 0. The cast requires the sheet to come from an SXSSF workbook.
     */
    protected void afterBaseRowIndexIncrease(Sheet sheet, int baserowindex,
    int maxrowspant) throws IOException {
        if(baserowindex%FLUSHSIZE==0){
            ((SXSSFSheet)sheet).flushRows();
        }
    }

    /**
     * for XLSX Sheet, prop contain values bearing POI class like XSSFColor.
     */
    @Override
    protected void setCellStyle(Cell baseCell,
    Map<String, Object> prop) {
        // A null or empty map leaves the cell's current style unchanged.
        if(prop==null||prop.isEmpty())
            return;
        SXSSFCell cell = (SXSSFCell)baseCell;
        SXSSFWorkbook workbook = cell.getSheet().getWorkbook();

        // The search starts at index 1, which skips the workbook's default style 0. Each candidate
        // is turned into a map by cellStyleToMap and compared by map equality, so a match needs
        // exactly the same keys and equal values. Each call costs one conversion per existing
        // style.
        int numcellstyle = workbook.getNumCellStyles();
        Map<String, Object> savedCellStyle = new HashMap<String, Object>();
        XSSFCellStyle newStyle = null;
        //check cellStyle of cell in workbook. if there is the same cellStyle,
        //use it rather than second call of createCellStyle
        for (int i = 1; i < numcellstyle; i++) {
            XSSFCellStyle cellStyle =
            (XSSFCellStyle) workbook.getCellStyleAt(i);
            cellStyleToMap(workbook, cellStyle, savedCellStyle);
            if (prop.equals(savedCellStyle)) {
                newStyle = cellStyle;
                break;
            }
            // Cleared between candidates so that keys of one style do not leak into the next
            // comparison; after a match the break leaves the map filled.
            savedCellStyle.clear();
        }
        // A new style is created only when no existing one matched, and only the keys present in
        // prop are applied; absent keys keep POI's defaults.
        if (newStyle == null) {
            newStyle = (XSSFCellStyle) workbook.createCellStyle();
            // Only the key's presence matters here; cellStyleToMap stores the String "true", so
            // prop must use that value for a later equality match.
            if (prop.containsKey("wrapText")) {
                newStyle.setWrapText(true);
            }
            if (prop.containsKey("dataFormat")) {
                // The value must be a Short, as cellStyleToMap stores it; any other type throws
                // ClassCastException.
                newStyle.setDataFormat(((Short) prop.get("dataFormat"))
                .shortValue());
            }
            if (prop.containsKey("alignment")) {
                HorizontalAlignment align = (HorizontalAlignment) prop
                .get("alignment");
                newStyle.setAlignment(align);
            }
            if (prop.containsKey("verticalAlignment")) {
                VerticalAlignment align = (VerticalAlignment) prop
                .get("verticalAlignment");
                newStyle.setVerticalAlignment(align);
            }
            if (prop.containsKey("fillBackgroundColor")) {
                XSSFColor xssfColor = (XSSFColor) prop
                .get("fillBackgroundColor");
                newStyle.setFillBackgroundColor(xssfColor);
            }
            if (prop.containsKey("fillForegroundColor")) {
                XSSFColor xssfColor = (XSSFColor) prop
                .get("fillForegroundColor");
                newStyle.setFillForegroundColor(xssfColor);
            }
            if (prop.containsKey("fillPattern")) {
                FillPatternType type = (FillPatternType) prop
                .get("fillPattern");
                // NO_FILL is not applied, so the new style keeps its default pattern.
                if(type!=FillPatternType.NO_FILL){
                    newStyle.setFillPattern(type);
                }
            }
            if (prop.containsKey("borderBottom")) {
                BorderStyle border = (BorderStyle) prop
                .get("borderBottom");
                newStyle.setBorderBottom(border);
            }
            if (prop.containsKey("borderLeft")) {
                BorderStyle border = (BorderStyle) prop
                .get("borderLeft");
                newStyle.setBorderLeft(border);
            }
            if (prop.containsKey("borderRight")) {
                BorderStyle border = (BorderStyle) prop
                .get("borderRight");
                newStyle.setBorderRight(border);
            }
            if (prop.containsKey("borderTop")) {
                BorderStyle border = (BorderStyle) prop
                .get("borderTop");
                newStyle.setBorderTop(border);
            }
            if (prop.containsKey("bottomBorderColor")) {
                XSSFColor xssfColor = (XSSFColor) prop
                .get("bottomBorderColor");
                newStyle.setBottomBorderColor(xssfColor);
            }
            if (prop.containsKey("leftBorderColor")) {
                XSSFColor xssfColor = (XSSFColor) prop
                .get("leftBorderColor");
                newStyle.setLeftBorderColor(xssfColor);
            }
            if (prop.containsKey("rightBorderColor")) {
                XSSFColor xssfColor = (XSSFColor) prop
                .get("rightBorderColor");
                newStyle.setRightBorderColor(xssfColor);
            }
            if (prop.containsKey("topBorderColor")) {
                XSSFColor xssfColor = (XSSFColor) prop
                .get("topBorderColor");
                newStyle.setTopBorderColor(xssfColor);
            }
            // The Font must belong to this workbook, as the one setFont puts into prop does.
            if (prop.containsKey("font")) {
                Font font = (Font) prop.get("font");
                newStyle.setFont(font);
            }
        }
        // The cell receives either the shared matching style or the newly created one.
        cell.setCellStyle(newStyle);
    }//end of setCellStyle(Cell baseCell, Map<String, Object> prop)

    /*
     * copy cell's cellStyle to Map
     */
    protected void cellStyleToMap(Workbook workbook, CellStyle genericStyle,
    Map<String, Object> prop) {
        // Produces the same keys that setCellStyle reads, with the value types it expects: the
        // String "true", a Short, enums, XSSFColor objects and the Font. Equality in setCellStyle
        // depends on prop using the same types.
        XSSFCellStyle cellStyle = (XSSFCellStyle)genericStyle;
        if(cellStyle.getWrapText()){
            putValue(prop, "wrapText", "true");
        }

        short dataFormatIdx = cellStyle.getDataFormat();
        // Format index 0, the built-in General format, is left out, so a map without "dataFormat"
        // can match a style that uses format 0.
        if(dataFormatIdx>0){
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
    }//end of cellStyleToMap(Workbook workbook, CellStyle genericStyle,
    // Map<String, Object> prop)

    @Override
    protected Object getSpreadSheetColor(Color color, Workbook workbook) {
        // The color is built by the adapter that POIVersionAdapterFactory returns, not from the
        // workbook passed in.
        POIVersionAdapter adapter = POIVersionAdapterFactory.getAdapter();
        return adapter.createXSSFColor(color);
    }

    /**
     * not all font settings are copied from Map, only color, weight, size,
     * family, style and underline.
     */
    @Override
    protected void setFont(Map<String, String> style, Workbook workbook,
    Map<String, Object> prop) {

        // Set when any style property is recognised; if none is, prop gets no "font" entry and the
        // cell keeps its default font.
        boolean fontAppeared = false;

        boolean bold = false;
        XSSFColor fontColor = null;
        // Font heights are in twentieths of a point, so 220 is 11 points; these defaults fill in
        // properties that style does not give.
        short fontHeight = 220;
        String name = "Calibri";
        boolean italic = false;
        boolean strikeout = false;
        short typeOffset = Font.SS_NONE;
        byte underline = Font.U_NONE;

        // 1. color
        String cssColor = style.get(StyleName.FONT_COLOR.toString());
        // A non-null color alone is enough to make a font.
        fontColor = (XSSFColor) getColor(cssColor, workbook);
        if (fontColor != null) {
            fontAppeared = true;
        }

        // 2. weight
        String fontWeight = style.get(StyleName.FONT_WEIGHT.toString());
        // "bold" or "700" counts as bold; "400" is normal.
        if (StyleHelper.isBoldFontWeight(fontWeight)) {
            fontAppeared = true;
            bold = true;
        }

        // 3. size
        String fontSize = style.get(StyleName.FONT_SIZE.toString());
        if (fontSize != null) {
            // The first match of PTN_NUM is parsed as points and multiplied by 20; a match of "12"
            // gives a height of 240. Sizes above 1638 points wrap when cast to short.
            Matcher matcher = PTN_NUM.matcher(fontSize);
            if (matcher.find()) {
                fontAppeared = true;
                String size = matcher.group();
                fontHeight = (short) (Integer.parseInt(size) * 20);
            }
        }

        // 4. family, may be a list or quoted (e.g. "Arial,
        // Helvetica" or "Arial" or ""Arial""); first name is used
        String fontFamily = style.get(StyleName.FONT_FAMILY.toString());
        if (fontFamily != null) {
            // "Arial, Helvetica" becomes "Arial"; quotes are then stripped, so "\"Arial\"" also
            // becomes Arial. A name without a comma is not trimmed.
            int idx = fontFamily.indexOf(",");
            if (idx > -1) {
                fontFamily = fontFamily.substring(0, idx);
                fontFamily = fontFamily.trim();
            }
            fontFamily = fontFamily.replaceAll("[\"']", "");
            fontAppeared = true;
            name = fontFamily;
        }

        // 5. font-style
        String fontStyle = style.get(StyleName.FONT_STYLE.toString());
        // Only the exact value italic, in any case, counts; any other value leaves italic false.
        if ("italic".equalsIgnoreCase(fontStyle)) {
            fontAppeared = true;
            italic = true;
        }

        // 6. text-decoration
        String fontDeco = style.get(StyleName.FONT_TEXTDECO.toString());
        // Only the exact value underline, in any case, counts; a combined value such as "underline
        // overline" does not match.
        if ("underline".equalsIgnoreCase(fontDeco)) {
            fontAppeared = true;
            underline = Font.U_SINGLE;
        }

        if (fontAppeared) {
            // A font returned by FontFinder for these attributes is reused; a new one is created
            // only when it returns null.
            Font font = FontFinder.lookForXSSFFont(workbook, bold,
            fontColor, fontHeight, name, italic, strikeout, typeOffset,
            underline);
            if(font==null){
                //create new font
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
            // Stored under "font", which setCellStyle applies and cellStyleToMap reads back
            // through getFont for style matching.
            prop.put("font", font);
        }
    }//end of setFont(Map<String, String> style, Workbook workbook,
    // Map<String, Object> prop)
}
