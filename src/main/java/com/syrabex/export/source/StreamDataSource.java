/*
 * Wraps one or more StreamData producers as a single-sheet DataSource whose name, freeze pane,
 * column styles and metadata come from constructors or setters. Iterating the source yields one
 * row group per StreamData, in the order they were added. Each group pulls its rows lazily from
 * its StreamData until that returns null. next() admits exactly one sheet.
 */
package com.syrabex.export.source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StreamDataSource implements DataSource {

	private Metadata metadata;
	private String name;
	private FreezePane freezePane;
	private List<Map<String, String>> styles;
	
	private List<StreamData> streamDatas;
	/**
	 * -1 until next() is first called; it then becomes 0 and the source reports no further sheets.
	 */
	private int sheetIdx = -1; // last idx
	
	/**
	 * Every constructor chains here, so the list always holds at least the first StreamData.
	 */
	public StreamDataSource(StreamData streamData) {
		streamDatas = new ArrayList<StreamData>();
		streamDatas.add(streamData);
	}
	
	public StreamDataSource(StreamData streamData, String name) {
		this(streamData);
		this.name = name;
	}
	
	public StreamDataSource(StreamData streamData, String name, List<Map<String, String>> styles) {
		this(streamData, name);
		this.styles = styles;
	}
	
	public StreamDataSource(StreamData streamData, String name, List<Map<String, String>> styles, Metadata metadata) {
		this(streamData, name, styles);
		this.metadata = metadata;
	}
	
	public StreamDataSource(StreamData streamData, String name, FreezePane freezePane, List<Map<String, String>> styles, Metadata metadata) {
		this(streamData, name, styles, metadata);
		this.freezePane = freezePane;
	}
	
	@Override
	public boolean next() {
		// The first call moves to the only sheet and returns true; every later call returns false.
		if (sheetIdx == -1) {
			sheetIdx = 0;
			return true;
		}
		return false;
	}

	@Override
	public boolean previous() {
		return false;
	}
	
	/**
	 * Call this before iterating, since the ArrayList iterator held by StreamDataIterator fails on
	 * structural changes made after it was created.
	 */
	public void addStreamData(StreamData streamData) {
		streamDatas.add(streamData);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}
	
	public void setColumnStyles(List<Map<String, String>> styles) {
		this.styles = styles;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public void setFreezePane(FreezePane freezePane) {
		this.freezePane = freezePane;
	}

	@Override
	public FreezePane getFreezePane() {
		return freezePane;
	}
	
	@Override
	public Metadata getMetadata() {
		return metadata;
	}

	@Override
	public List<Map<String, String>> getColumnStyles() {
		return styles;
	}

	@Override
	public Iterator<RowGroup> iterator() {
		return new StreamDataIterator();
	}
	
	/**
	 * Non-static so it can read streamDatas; each call to iterator() starts again from the first
	 * StreamData.
	 */
	class StreamDataIterator implements Iterator<RowGroup> {

    	private Iterator<StreamData> streamDataIterator;
    	
    	StreamDataIterator() {
    		streamDataIterator = streamDatas.iterator();
    	}
    	
		
		@Override
		public boolean hasNext() {
			return streamDataIterator.hasNext();
		}

		@Override
		public RowGroup next() {
			StreamData streamData = streamDataIterator.next();
			return new RowGroupImpl(streamData);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	static class RowGroupImpl implements RowGroup {

		private StreamData streamData;
		
		RowGroupImpl(StreamData streamData) {
			this.streamData = streamData;
		}
		
		@Override
		public int getCellCount() {
			return 0;
		}

		@Override
		public List<DataCellStyle> getStyles() {
			return null;
		}

		@Override
		public DataCellStyle getStyle(int cellIndex) {
			return null;
		}

		@Override
		public Iterator<List<DataCell>> iterator() {
			return new StreamRowIterator(streamData);
		}
		
	}
	
	/**
	 * A look-ahead iterator: hasNext() pulls one row from StreamData and buffers it, and next()
	 * hands it over and clears the buffer.
	 */
	static class StreamRowIterator implements Iterator<List<DataCell>> {
		
		private StreamData streamData;
		private List<DataCell> nextData;
		
		StreamRowIterator(StreamData streamData) {
			this.streamData = streamData;
		}
		
		@Override
		public boolean hasNext() {
			// Fetching only when the buffer is empty lets hasNext() be called repeatedly without
			// skipping rows; a null from StreamData marks the end.
			if (nextData == null) {
				nextData = streamData.next();
			}
			return nextData != null;
		}

		@Override
		public List<DataCell> next() {
			// next() does not fetch, so it returns null unless hasNext() has just buffered a row.
			final List<DataCell> nextData = this.nextData;
			this.nextData = null;
			return nextData;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
}
