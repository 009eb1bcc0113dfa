/*
 * Writes a DataSource as CSV text. export picks a formatter from the applyLayout flag and opens a
 * UTF-8 writer on the target. It writes a byte order mark, then formats every row of every row
 * group of each sheet the source advances to, one CRLF-terminated line per row. The chosen
 * formatter is kept in a field that export sets and exportSheet reads, so export must assign it
 * before any sheet is written. RowDataExporter applies the same per-row formatting for callers who
 * push rows themselves onto their own PrintWriter.
 */
package com.syrabex.export;

import com.syrabex.export.csv.CSVFormatter;
import com.syrabex.export.csv.LayoutCSVFormatter;
import com.syrabex.export.csv.SimpleCSVFormatter;
import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataCellStyle;
import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.RowGroup;
import com.syrabex.export.target.OutputTarget;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CSVExporter implements Exporter {

	/**
	 * Both export paths end every row with this CRLF, whatever the platform's line separator is.
	 */
	public static final String NEWLINE = "\r\n";

	private boolean autoWrap = true;

	private boolean applyLayout = false;

	private String delimiter = ",";

	private CSVFormatter formatter;

	public void setAutoWrap(boolean autoWrap) {
		this.autoWrap = autoWrap;
	}

	public boolean isAutoWrap() {
		return autoWrap;
	}

	public void setApplyLayout(boolean applyLayout) {
		this.applyLayout = applyLayout;
	}

	public boolean isApplyLayout() {
		return applyLayout;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * The formatter is chosen from applyLayout on each call, so later changes to the flag do not
	 * affect a RowDataExporter already returned; its constructor writes the byte order mark to out
	 * straight away.
	 */
	public RowDataExporter getRowDataExporter(PrintWriter out) {
		CSVFormatter formatter = null;
		if (isApplyLayout()) {
			formatter = new LayoutCSVFormatter(this);
		} else {
			formatter = new SimpleCSVFormatter(this);
		}
		return new RowDataExporter(out, formatter);
	}

	/**
	 * A non-static inner class, so each instance belongs to the CSVExporter that created it.
	 */
	public class RowDataExporter {

		private PrintWriter out;

		private CSVFormatter formatter;

		RowDataExporter(final PrintWriter out, final CSVFormatter formatter) {
			this.out = out;
			this.formatter = formatter;
			init();
		}

		// writes the byte order mark
		private void init() {
			// This must come before any row; how it is encoded depends on the charset of the
			// writer the caller supplied.
			out.write('\ufeff');
		}

		public void setLayout(final List<DataCellStyle> cellStyles) {
			this.formatter.init(cellStyles);
		}

		/**
		 * Each element is wrapped in a DataCell in list order; a null list gives an empty cell
		 * list, so an empty formatted row and CRLF are still written.
		 */
		public void exportData(final List<? extends Object> data)
				throws IOException {
			List<DataCell> datas = new ArrayList<DataCell>();

			if (data != null) {
				Iterator<? extends Object> valueIterator = data.iterator();
				while (valueIterator.hasNext()) {
					Object value = valueIterator.next();
					datas.add(new DataCell(value));
				}
			}

			String rowdata = formatter.format(datas);
			out.print(rowdata);
			out.print(NEWLINE);
		}

	}

	@Override
	public void export(DataSource dataSource, OutputTarget target)
			throws IOException {
		if (isApplyLayout()) {
			formatter = new LayoutCSVFormatter(this);
		} else {
			formatter = new SimpleCSVFormatter(this);
		}
		PrintWriter out = null;
		try {
			// With UTF-8, the U+FEFF written next becomes the bytes EF BB BF at the start of the
			// stream.
			out = new PrintWriter(new OutputStreamWriter(
					target.getOutputStream(), "utf-8"));
			out.write('\ufeff');
			// Each call to next() moves to another sheet; all sheets go into the same stream with
			// nothing between them.
			while(dataSource.next()){
				exportSheet(dataSource, out);
			}
			// PrintWriter keeps write errors to itself; checkError flushes and reports them.
			if (out.checkError()) {
				throw new IOException("The CSV output could not be written");
			}

		} finally {
			if (out != null) {
				// Closing the PrintWriter also closes the target's output stream beneath it.
				out.close();
				out = null;
			}
		}
	}

	/**
	 * The shared formatter is re-initialised with each row group's styles before that group's rows
	 * are formatted.
	 */
	private void exportSheet(DataSource dataSource, final PrintWriter out) {
		Iterator<RowGroup> rowGroupIterator = dataSource.iterator();
		while (rowGroupIterator.hasNext()) {
			RowGroup rowgroup = rowGroupIterator.next();

			this.formatter.init(rowgroup.getStyles());

			Iterator<List<DataCell>> rowIterator = rowgroup.iterator();
			while (rowIterator.hasNext()) {
				List<DataCell> data = rowIterator.next();
				String rowdata = formatter.format(data);
				out.print(rowdata);
				out.print(NEWLINE);
			}
		}

	}
}
