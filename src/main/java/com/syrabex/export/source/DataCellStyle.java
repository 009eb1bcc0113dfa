/*
 * Describes how one cell of a row group is written: its data type, span, position, optional
 * formula and style map.
 */
package com.syrabex.export.source;

import com.syrabex.export.StyleName;

import java.util.Map;

public class DataCellStyle {

	

	public enum DATATYPE {
		STRING,
		NUMBER,
		DATE,
		BOOLEAN,
		FORMULA
	}
	
	private DataCellSize cellSize;
	private int rowindex;
	private int colindex;
	private boolean autoRowHeight;
	private Map<String,String> style;
	private DATATYPE type;
	private String formula;
	
	/**
	 * The given style map is changed in place. A non-blank trimmed format is stored under the
	 * FORMAT key unless the type is FORMULA, and autoRowHeight adds AUTO_ROWHEIGHT set to "true".
	 * The map must be non-null whenever either entry is added.
	 */
	public DataCellStyle (DATATYPE type,DataCellSize cellSize,int rowindex,int colindex,boolean autoRowHeight,String format, String formula,Map<String,String> style)
	{
		this.type = type;
		this.cellSize = cellSize;
		this.rowindex = rowindex;
		this.colindex = colindex;
		this.autoRowHeight = autoRowHeight;
		this.formula = formula;
		this.style = style;
		
		if(format!=null && type!=DATATYPE.FORMULA){
			format = format.trim();
			if( !"".equals(format) ){
				style.put(StyleName.FORMAT.toString(), format);
			}
		}

		if(autoRowHeight){
			this.style.put(StyleName.AUTO_ROWHEIGHT.toString(), "true");
		}
		
	}
	public DATATYPE getType(){
		return this.type;
	}
	
	public int getRowIndex(){
		return rowindex;
	}
	
	public int getColIndex(){
		return colindex;
	}
	
	public boolean isAutoRowHeight(){
		return autoRowHeight;
	}
	
	public DataCellSize getSize(){
		return cellSize;
	}
	
	public String getFormula(){
		return formula;
	}
	
	public Map<String,String> getStyle(){
		return style;
	}
	
}
