/*
 * Lays out a row group as a grid of PDF cell renderers and then turns each list of data values
 * into the rows of that grid. initLayout walks the group's cell styles and, for every grid
 * position a cell spans, places a ValueRenderer at its top-left corner and EmptyRenderers
 * elsewhere, so a span becomes an outlined block with one value. createRow visits the grid row by
 * row, left to right, letting each renderer take its value from one shared iterator. Renderers
 * read their style maps back through cellStyles by cell index, and initLayout must run before
 * createRow.
 */
package com.syrabex.export.pdf;

import com.syrabex.export.StyleHelper;
import com.syrabex.export.StyleName;
import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataCellSize;
import com.syrabex.export.source.DataCellStyle;
import com.syrabex.export.source.RowGroup;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * To export a row on the spot(onRow), this class provide table layout renderer of the correspondent rowGroup.
 * After initialize with corresponding rowGroup,the renderers for all the cells are created.
 * Then for batch of rows, use these renderers for row render.
 *
 */

public class RowWriter
{
    /**
     * Width of every grid row; setRenderer pads each new row to this many null slots.
     */
    private int columnCount = 0;

    /**
     * Grid of renderers indexed by row, then column, filled by initLayout and read by createRow.
     */
    private List<List<CellRenderer>> renderer;

    /**
     * Styles by cell index, parallel to the row group's cells; CellRenderer.setCellStyle looks its
     * style up here.
     */
    private List<DataCellStyle> cellStyles;

    /**
     * Rebuilds both the grid and the style list from scratch, so a second call discards the
     * previous layout.
     */
    public void initLayout(RowGroup rowGroup, int columnCount) {
        this.columnCount = columnCount;
        this.renderer = new ArrayList<List<CellRenderer>>();
        cellStyles = new ArrayList<>();

        int cellCount = rowGroup.getCellCount();
        for (int i = 0; i < cellCount; i++) {
            DataCellStyle cellStyle = rowGroup.getStyle(i);
            cellStyles.add(cellStyle);
            Map<String, String> style = cellStyle.getStyle();
            int rowIdx = cellStyle.getRowIndex();
            int colIdx = cellStyle.getColIndex();
            DataCellSize cellSize = cellStyle.getSize();

            int rowSize = cellSize.getRowSize();
            int colSize = cellSize.getColSize();
            DataCellStyle.DATATYPE type = cellStyle.getType();
            String format = style.get(StyleName.FORMAT.toString());

            // Covers the span rowSize by colSize from the cell's corner; e.g. a cell at row 0,
            // column 1 with size 2 by 2 fills (0,1), (0,2), (1,1) and (1,2), flagged top-left,
            // top-right, bottom-left and bottom-right.
            for (int r = rowIdx; r < rowIdx + rowSize; r++) {
                for (int c = colIdx; c < colIdx + colSize; c++) {
                    boolean borderTop = r == rowIdx;
                    boolean borderLeft = c == colIdx;
                    boolean borderRight = c == colIdx + colSize - 1;
                    boolean borderBottom = r == rowIdx + rowSize - 1;

                    //create cell renderer
                    CellRenderer renderer = null;
                    // Only the top-left position renders the value and carries the span width; the
                    // other positions are blank but still draw their share of the border.
                    if (r == rowIdx && c == colIdx){
                        renderer = new ValueRenderer(this, i, borderTop, borderRight, borderBottom, borderLeft, 
                                                     type, format);
                        renderer.setColSize(colSize);
                    }else{
                        renderer = new EmptyRenderer(this, i, borderTop, borderRight, borderBottom, borderLeft, 
                                                     type, format);
                    }

                    setRenderer(r, c, renderer);
                }
            }
        }
    }

    /**
     * Grows the grid on demand to reach rowIdx; colIdx must be below columnCount because set on
     * the padded list throws otherwise, and a later cell covering the same position replaces the
     * earlier renderer.
     */
    private void setRenderer(int rowIdx, int colIdx, CellRenderer renderer) {
        while (this.renderer.size() < rowIdx + 1) {
            List<CellRenderer> rowRenderer = new ArrayList<>();
            for (int i = 0; i < columnCount; i++) {
                rowRenderer.add(null);
            }
            this.renderer.add(rowRenderer);
        }

        List<CellRenderer> renderers = this.renderer.get(rowIdx);
        renderers.set(colIdx, renderer);
    }

    /**
     * Returns one Row per grid row. The iterator is shared across all rows, so with two grid rows
     * the first row's value cells take the first values and the second row's take the next;
     * surplus values are left unread.
     */
    public Row[] createRow(List<DataCell> row) {
        Iterator<DataCell> values = row.iterator();

        List<Row> rows = new ArrayList<>();

        for (int i = 0; i < this.renderer.size(); i++) {

            List<CellRenderer> rowRenderers = this.renderer.get(i);
            Iterator<CellRenderer> cellRenderIter = rowRenderers.iterator();
            Row.RowBuilder rowBuilder = new Row.RowBuilder();

            while (cellRenderIter.hasNext()) {
                CellRenderer renderer = cellRenderIter.next();
                Cell cell = renderer.render(values);
                rowBuilder.add(cell);
            }

            rows.add(rowBuilder.build());
        }

        return rows.toArray(new Row[0]);
    }

    /**
     * Base for both renderers: holds a position's border flags, span width, type and adjusted
     * format, and applies them in setCellStyle.
     */
    abstract class CellRenderer
    {
        private RowWriter rowWriter;

        private int cellIndex;
        private int colSize;
        private boolean borderTop = false;
        private boolean borderLeft = false;
        private boolean borderRight = false;
        private boolean borderBottom = false;

        private DataCellStyle.DATATYPE type;
        private String format;

        public CellRenderer(RowWriter rowWriter, int cellIndex, boolean top, boolean right, boolean bottom, 
                            boolean left, DataCellStyle.DATATYPE type, String format){
            this.rowWriter = rowWriter;
            this.cellIndex = cellIndex;
            borderTop = top;
            borderRight = right;
            borderBottom = bottom;
            borderLeft = left;

            this.type = type;
            // Called from this constructor, so the subclass override runs before its own
            // constructor body and must not rely on subclass fields.
            this.format = reorderFormatter(type, format);
        }
        
        protected void setColSize(int colSize){
            this.colSize = colSize;
        }

        protected DataCellStyle.DATATYPE getType(){
            return this.type;
        }

        protected String getFormat(){
            return this.format;
        }

        abstract public Cell render(Iterator<DataCell> values);

        protected abstract String reorderFormatter(DataCellStyle.DATATYPE type, String format);

        /**
         * Each flagged edge gets a 0.5 border so a spanned block is outlined only on its outside.
         * colSize is zero for empty renderers, as only value renderers set it.
         */
        protected void setCellStyle(Cell cell){
            if(borderTop){
                cell.setBorderWidthTop(0.5f);
            }

            if(borderLeft){
                cell.setBorderWidthLeft(0.5f);
            }

            if(borderRight){
                cell.setBorderWidthRight(0.5f);
            }

            if(borderBottom){
                cell.setBorderWidthBottom(0.5f);
            }
            
            cell.setColSize(colSize);

            //now mapping style
            DataCellStyle dataCellStyle = rowWriter.cellStyles.get(cellIndex);
            Map<String,String> style = dataCellStyle.getStyle();
            // Without a style map only borders and span width are applied.
            if(style == null){
                return;
            }
            String textAlign = style.get(StyleName.TEXT_ALIGN.toString());
            if(textAlign != null){
                // Values other than left, center and right leave the cell's alignment as it is.
                if("left".equals(textAlign)){
                    cell.setHorizontalAlignment(Cell.HorizontalAlignment.LEFT);
                }else if("center".equals(textAlign)){
                    cell.setHorizontalAlignment(Cell.HorizontalAlignment.CENTER);
                }else if("right".equals(textAlign)){
                    cell.setHorizontalAlignment(Cell.HorizontalAlignment.RIGHT);
                }

            }

            String backgroundColor = style.get(StyleName.BACKGROUNDCOLOR.toString());
            if(backgroundColor != null){
                // Colors StyleHelper cannot resolve give null and are skipped, leaving the cell's
                // default.
                Color color = StyleHelper.getColor(backgroundColor);
                if(color != null){
                    cell.setBackgroundColor(color);
                }

            }

            String fontColor = style.get(StyleName.FONT_COLOR.toString());
            if(fontColor != null){
                Color color = StyleHelper.getColor(fontColor);
                if(color != null){
                    cell.setTextColor(color);
                }

            }

        }

    }


    /**
     * Renders the value held by a cell's top-left position, formatting numbers when the style
     * gives a format.
     */
    class ValueRenderer extends CellRenderer {

        public ValueRenderer(RowWriter rowWriter, int cellIndex, boolean top, boolean right, boolean bottom, boolean left,
                             DataCellStyle.DATATYPE type, String format){

            super(rowWriter, cellIndex, top, right, bottom, left, type, format);
        }

        public Cell render(Iterator<DataCell> values) {
            // Takes exactly one value per call, even a null one, so the iterator stays aligned
            // with the grid; a row too short for the grid gives null.
            DataCell value = values.hasNext() ? values.next() : null;

            //format the value if necessary
            DataCellStyle.DATATYPE type = getType();

            String text = null;

            // getFormat is null for every type but NUMBER, so other types and unformatted numbers
            // fall to the plain toString branch.
            if (value != null && type == DataCellStyle.DATATYPE.NUMBER && getFormat() != null) {

                Object objValue = value.getValue();

                if (objValue != null && !"".equals(objValue)) {

                    Number numberValue = null;

                    if (objValue instanceof Number) {
                        numberValue = (Number)objValue;
                    } else {
                        // Commas and plus signs are stripped before parsing: "+1,234.5" becomes
                        // 1234.5, and a format "#,##0.00" then prints "1,234.50". A string still
                        // not numeric makes BigDecimal throw NumberFormatException.
                        String strValue = objValue.toString();
                        strValue = strValue.replaceAll("[,]", "");
                        strValue = strValue.replaceAll("[+]", "");
                        numberValue = new BigDecimal(strValue);
                    }
                    DecimalFormat decimalFormat = new DecimalFormat(getFormat());
                    text = decimalFormat.format(numberValue);
                } else {
                    //empty value will just output raw text
                    text = "";
                }

            } else {
                text = (value == null || value.getValue() == null) ? "" : value.getValue().toString();
            }

            Cell cell = Cell.withText(text);
            setCellStyle(cell);
            return cell;
        }

        /**
         * Converts the style's number format for DecimalFormat, e.g. "999.0s" loses the 's' and
         * becomes "###.0"; for non-number types the format is dropped so render skips formatting.
         */
        protected String reorderFormatter(DataCellStyle.DATATYPE type, String format) {
            if (type == DataCellStyle.DATATYPE.NUMBER && format != null) {
                /*
                 * Excel number formats differ from Java's DecimalFormat:
                 * 's' characters are not supported and are removed.
                 */
                format = format.replaceAll("[sS]", "");

                //Convert "9" to "#" --> 999.0 ==> ###.0
                format = format.replaceAll("[9]", "#");
            } else {
                format = null;
            }
            return format;
        }


    }

    /**
     * Fills the non-corner positions of a span: draws a blank, styled cell and takes no value from
     * the iterator, so values stay matched to value renderers.
     */
    class EmptyRenderer extends CellRenderer {
        public EmptyRenderer(RowWriter rowWriter, int cellIndex, boolean top, boolean right, boolean bottom, boolean left,
                             DataCellStyle.DATATYPE type, String format){
            super(rowWriter, cellIndex, top, right, bottom, left, type, format);
        }

        public Cell render(Iterator<DataCell> values) {
            Cell cell = Cell.withText("");
            setCellStyle(cell);

            return cell;
        }

        @Override
        protected String reorderFormatter(DataCellStyle.DATATYPE type, String format) {
            return format;
        }
    }

}
