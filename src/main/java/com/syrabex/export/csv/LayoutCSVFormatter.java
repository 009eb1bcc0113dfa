/*
 * Builds a grid from cell styles and writes a data list into it as CSV text. init places each
 * style at its row and column and reserves every position its span covers. format then walks the
 * grid row by row, filling each anchor position with the matching data cell and leaving every
 * other position empty. Rows are joined with the exporter's newline, so one data list can give
 * several lines. Without styles, format falls back to the single-line simple format.
 */
package com.syrabex.export.csv;

import com.syrabex.export.CSVExporter;
import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataCellSize;
import com.syrabex.export.source.DataCellStyle;
import com.syrabex.util.DataConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LayoutCSVFormatter extends SimpleCSVFormatter {
    /**
     * Shared filler for spanned positions and gaps; its index is never read because value always
     * returns an empty string.
     */
    private static final CellValue EMPTY_VALUE=new EmptyCellValue(0);

    /**
     * Grid indexed by row, then column, built by init and read by every later format call; null
     * sends format down the simple path.
     */
    private List<List<CellValue>> layout;

    public LayoutCSVFormatter(CSVExporter csvExporter) {
        super(csvExporter);
    }
    
    /**
     * One grid position; for a data position the index is the style's position in the list given
     * to init, and so the data cell's position too.
     */
    abstract static class CellValue{
        private int cellIdx;
        protected CellValue(int cellIdx){
            this.cellIdx=cellIdx;
        }
        
        protected int getCellIdx(){
            return cellIdx;
        }
        
        abstract String value(List<DataCell>data);
    }
    
    static class EmptyCellValue extends CellValue{
        EmptyCellValue(int cellIdx){
            super(cellIdx);
        }
        
        @Override
        String value(List<DataCell> data) {
            return "";
        } 
    }
    
    static class DataCellValue extends CellValue{
        DataCellValue(int cellIdx){
            super(cellIdx);
        }

        @Override
        String value(List<DataCell> data) {
            // The index is the position of the style in the list given to init, so the data list
            // must line up with that style list; a row too short for it gives an empty field.
            if (getCellIdx() >= data.size()) {
                return "";
            }
            DataCell dataCell=data.get(getCellIdx());
            return DataConverter.toString(dataCell.getValue());
        }

    }

    @Override
    public void init(List<DataCellStyle> cellStyles) {
        // Cleared first, so a call with no styles drops any layout left from an earlier init.
        this.layout=null;
        if (cellStyles == null || cellStyles.size() == 0) {
            return;
        }
        
        List<List<CellValue>> layout=new ArrayList<List<CellValue>>();
        
        for (int i = 0; i < cellStyles.size(); i++) {
            DataCellStyle dataCellStyle = cellStyles.get(i);
            int colIdx=dataCellStyle.getColIndex();
            int rowIdx=dataCellStyle.getRowIndex();
            
            DataCellSize cellSize=dataCellStyle.getSize();
            int colSpan=cellSize.getColSize();
            int rowSpan=cellSize.getRowSize();
            
            // Example: a style at column 2, row 1 with size 3 by 2 covers columns 2 to 4 and rows
            // 1 to 2. Only row 1, column 2 gets the data value; the other five positions get the
            // empty value. A size of zero covers nothing, so that style adds no field.
            int lastColIdx=colIdx+colSpan-1;
            int lastRowIdx=rowIdx+rowSpan-1;
            
            for (int c=colIdx;c<=lastColIdx;c++) {
                for(int r=rowIdx;r<=lastRowIdx;r++) {
                    CellValue cellValue=null;
                    if (c==colIdx && r==rowIdx) {
                        cellValue=new DataCellValue(i);
                    } else {
                        cellValue=EMPTY_VALUE;
                    }
                    // Later styles overwrite earlier ones at the same position, so an anchor can
                    // be replaced by an empty value.
                    setCellValue(layout, r, c, cellValue);
                } 
            }
        }
        this.layout=layout;
    }
    
    /**
     * Grows the grid on demand: missing rows are added as empty lists, and a row is padded with
     * empty values up to the column. Each row is therefore only as long as its highest column set,
     * and rows can differ in length.
     */
    private void setCellValue(List<List<CellValue>>layout,int rowIdx,int cellIdx,CellValue cellValue){
        while(layout.size()<=rowIdx) {
            layout.add(new ArrayList<CellValue>());
        }
        List<CellValue> row=layout.get(rowIdx);
        while(row.size()<=cellIdx) {
            row.add(EMPTY_VALUE);
        }
        row.set(cellIdx, cellValue);
    }

    @Override
    public String format(List<DataCell> data) {
        // No usable styles were given to init, so the whole data list goes out as one line.
        if (layout == null) {
            return super.format(data);
        }

        StringBuilder rowdata = new StringBuilder();

        Iterator<List<CellValue>> rowIterator = layout.iterator();
        while (rowIterator.hasNext()) {
            List<CellValue> rowLayout = rowIterator.next();
            Iterator<CellValue> cellIterator = rowLayout.iterator();
            while (cellIterator.hasNext()) {
                String textValue = null;
                CellValue cellValue = cellIterator.next();
                if (cellValue == null) {
                    textValue = "";
                } else {
                    textValue=cellValue.value(data);
                }
                // Every field goes through encode, so with auto-wrap off even an empty position is
                // written as a pair of quotes.
                rowdata.append(this.encode(textValue));
                if (cellIterator.hasNext()) {
                    rowdata.append(csvExporter.getDelimiter());
                }
            }
            // The newline goes only between grid rows, so there is no trailing line break; a row
            // with no entries gives an empty line.
            if (rowIterator.hasNext()) {
                rowdata.append(CSVExporter.NEWLINE);
            }
        }
        return rowdata.toString();
    }




}
