/*
 * Split position of the frozen rows and columns. isValid() is false only when both values are
 * zero, so (0,1) still counts as valid.
 */
package com.syrabex.export.source;

public class FreezePane {
	
	private int colSplit;
	private int rowSplit;
	
	
	public FreezePane(int colSplit,int rowSplit){
		this.colSplit = colSplit;
		this.rowSplit = rowSplit;
	}
	
	public int getColSplit(){
		return colSplit;
	}
	
	public int getRowSplit(){
		return rowSplit;
	}
	
	public boolean isValid(){
		if(colSplit == 0 && rowSplit == 0){
			return false;
		}
		return true;
	}

}
