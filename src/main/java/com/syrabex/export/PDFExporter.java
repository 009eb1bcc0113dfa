/*
 * Renders a DataSource as a PDF with PDFBox. Each sheet starts a new page with an optional centred
 * title taken from the sheet name. It is followed by a table whose column widths are the pixel
 * widths from the column styles, scaled to the printable width. writeRows turns each data row into
 * table rows, measures them and adds them to a TableBuilder until they would cross the bottom
 * margin; then the page is drawn and a new one begun. Page, builder, title, font heights and
 * contentHeight are instance state shared by export, newPage, getTableBuilder, writeRows and
 * writePage, so their call order matters and one instance runs one export at a time. Fonts come
 * from instance settings, then static defaults, then Helvetica.
 */
package com.syrabex.export;

import com.syrabex.export.pdf.Cell;
import com.syrabex.export.pdf.Row;
import com.syrabex.export.pdf.RowWriter;
import com.syrabex.export.pdf.Table;
import com.syrabex.export.pdf.Table.TableBuilder;
import com.syrabex.export.pdf.TableDrawer;
import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.Metadata;
import com.syrabex.export.source.RowGroup;
import com.syrabex.export.target.OutputTarget;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class PDFExporter implements Exporter {

	private static final float POINTS_PER_INCH = 72;
	/**
	 * 72 / 25.4 gives about 2.835 points per millimetre, so A4_LANDSCAPE is about 841.9 by 595.3
	 * points.
	 */
	private static final float POINTS_PER_MM = 1 / (10 * 2.54f) * POINTS_PER_INCH;

	public static final PDRectangle A4_PORTRAIT = PDRectangle.A4;
	
	public static final PDRectangle A4_LANDSCAPE = new PDRectangle(297 * POINTS_PER_MM, 210 * POINTS_PER_MM);

	public static final PDType1Font DEFAILTFONT = PDType1Font.HELVETICA;
	
	public static final int DEFAULT_TITLE_FONTSIZE = 10;
	public static final int DEFAULT_TABLE_FONTSIZE = 8;

	/**
	 * Static defaults shared by all instances; init reads them only when the instance has no font
	 * or size of its own.
	 */
	private static File GLB_TTC;
	private static String GLB_FONT_NM;
	private static File GLB_TTF;

	/**
	 * -1 means no default has been set.
	 */
	private static int GLB_TITLEFONTSIZE = -1;
	private static int GLB_TABLEFONTSIZE = -1;

	private static final Pattern DIGIT = Pattern.compile("\\d+");

	private DataSource dataSource;

	private RowWriter rowWriter = new RowWriter();

	/**
	 * Column widths in points for the current sheet, rebuilt by parseColumn for each sheet.
	 */
	private List<Float> colWidths;

	private Table pageTitle = null;
	/**
	 * Height of the title row without its font height; getTableBuilder adds it to contentHeight.
	 */
	private float titleRowHeight = 0f;

	private TrueTypeCollection ttc;
	private TrueTypeFont ttf;

	/**
	 * -1 until init fills it from the static default or the built-in constant.
	 */
	private int titleFontSize = -1;
	private float titleFontHeight = 0f;
	private int tableFontSize = -1;
	private float tableFontHeight = 0f;

	private int pageCount = 0;

	private float pageHeight = -1;
	private float pageWidth = -1;

	/**
	 * Points per source pixel for the current sheet, chosen so the columns fill the printable
	 * width.
	 */
	private float pointRatio = -1;

	private float marginTop = 10;
	private float marginBottom = 10;
	private float marginLeft = 10;
	private float marginRight = 10;


	private PDDocument document;
	private PDPage page;
	private PDRectangle pageSize;

	private TableBuilder tableBuilder;

	/**
	 * Vertical space already used from the top of the page; it starts at marginTop and grows with
	 * the title and the rows.
	 */
	private float contentHeight = 0f;

	/**
	 * In init, a collection set here takes precedence over a single default font file.
	 */
	public static void setDefaultTrueTypeCollection(final File ttc,
			final String fontNm) {
		GLB_TTC = ttc;
		GLB_FONT_NM = fontNm;
	}

	public static void setDefaultTruTypeFont(final File ttf) {
		GLB_TTF = ttf;
	}

	public static void setDefaultTitleFontSize(final int fontSize) {
		GLB_TITLEFONTSIZE = fontSize;
	}

	public static void setDefaultTableFontSize(final int fontSize) {
		GLB_TABLEFONTSIZE = fontSize;
	}

	public void setTitleFontSize(final int titleFontSize) {
		this.titleFontSize = titleFontSize;
	}

	public void setTableFontSize(final int tableFontSize) {
		this.tableFontSize = tableFontSize;
	}

	/**
	 * Once a size is set, setPage no longer derives one from the source's orientation.
	 */
	public void setPageSize(final PDRectangle pageSize) {
		if (pageSize == null) {
			throw new NullPointerException("PageSize must be not null value.");
		}
		this.pageSize = pageSize;
	}

	public void setMargin(final float top, final float right,
			final float bottom, final float left) {
		this.marginTop = top;
		this.marginRight = right;
		this.marginBottom = bottom;
		this.marginLeft = left;
	}

	public void setMarginTop(final float marginTop) {
		this.marginTop = marginTop;
	}

	public void setMarginBottom(final float marginBottom) {
		this.marginBottom = marginBottom;
	}

	public void setMarginLeft(final float marginLeft) {
		this.marginLeft = marginLeft;
	}

	public void setMarginRight(final float marginRight) {
		this.marginRight = marginRight;
	}

	/**
	 * The font is opened at once; export closes and clears ttf at its end, so a font set here
	 * lasts for one export only, after which init falls back to the static defaults.
	 */
	public void setTrueTypeCollection(final File fontFile, final String fontName)
			throws IOException {
		ttc = new TrueTypeCollection(fontFile);
		ttf = ttc.getFontByName(fontName);
	}

	public void setTrueTypeFont(final File fontFile) throws IOException {
		TTFParser ttfParser = new TTFParser();
		ttf = ttfParser.parse(fontFile);
	}

	@Override
	public void export(DataSource dataSource, final OutputTarget target)
			throws IOException {

		init();

		document = new PDDocument();
		pageCount = 0;

		this.dataSource = dataSource;
		// Runs once per export, before any sheet, so every sheet uses the same page size.
		setPage();
		while(this.dataSource.next()){
			// newPage must come first because parseColumn scales widths against the pageWidth it
			// sets.
			newPage();
			parseColumn();
			
			String title = dataSource.getName();
			// For a null name, pageTitle stays as the previous writePage left it, which is null,
			// so no title is drawn.
			if (title != null) {
				title = title.trim();
				if (!"".equals(title)) {
					Cell titleCell = Cell.withText(title)
							.setHorizontalAlignment(Cell.HorizontalAlignment.CENTER);
					// Half the title font size, e.g. 10 gives 5 points of space below the title.
					titleCell.setPaddingBottom(titleFontSize / 2f);
					
					Row titleRow = new Row.RowBuilder().add(titleCell)
							.build();

					TableBuilder tableBuilder = new TableBuilder();
					tableBuilder.addColumnOfWidth(pageWidth - marginLeft - marginRight);
					setFont(tableBuilder);
					tableBuilder.setFontSize(titleFontSize);
					tableBuilder.addRow(titleRow);
					// These heights are kept so getTableBuilder can move the table below the
					// title.
					titleRowHeight = titleRow.getHeightWithoutFontHeight();
					titleFontHeight = tableBuilder.getFontHeight();

					pageTitle = tableBuilder.build();
				} else {
					pageTitle = null;
					titleRowHeight = 0f;
				}

			}

			// Called after the title is built, because it adds the title height to contentHeight
			// only while pageTitle is set.
			getTableBuilder();

			for (Iterator<RowGroup> rowGroupIterator = this.dataSource
					.iterator(); rowGroupIterator.hasNext();) {
				RowGroup rowGroup = rowGroupIterator.next();
				setLayout(rowGroup);
				for (Iterator<List<DataCell>> rowIterator = rowGroup
						.iterator(); rowIterator.hasNext();) {

					List<DataCell> row = rowIterator.next();

					writeRows(row);
				}

			}
			// Draws the sheet's last page; clearing the builder makes the next sheet build one
			// with its own column widths.
			writePage();
			this.tableBuilder = null;
		}
		

		OutputStream outputStream = target.getOutputStream();
		// The document and the font files are closed even when saving fails, and the fonts are
		// cleared, so the next export reloads them from the defaults.
		try {
			document.save(outputStream);
			// Closed here so that a failure to finish the output reaches the caller.
			outputStream.close();
			outputStream = null;
		} finally {
			try {
				document.close();
			} catch (Exception e) {
				// Cleanup errors are printed instead of thrown, so they cannot hide a save failure
				// and the remaining resources still get closed.
				System.err.println(e.getMessage());
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}
			}
			if (ttf != null) {
				try {
					ttf.close();
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}
				ttf = null;
			}
			if (ttc != null) {
				try {
					ttc.close();
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}
				ttc = null;
			}
		}
	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * A font collection default beats a single font file, and sizes set on the instance beat
	 * static defaults, which beat the constants.
	 */
	private void init() throws IOException {
		if (ttf == null) {
			if (GLB_TTC != null && GLB_FONT_NM != null) {
				setTrueTypeCollection(GLB_TTC, GLB_FONT_NM);
			} else if (GLB_TTF != null) {
				setTrueTypeFont(GLB_TTF);
			}
		}

		if (titleFontSize == -1) {
			if (GLB_TITLEFONTSIZE != -1) {
				titleFontSize = GLB_TITLEFONTSIZE;
			} else {
				titleFontSize = DEFAULT_TITLE_FONTSIZE;
			}
		}
		if (tableFontSize == -1) {
			if (GLB_TABLEFONTSIZE != -1) {
				tableFontSize = GLB_TABLEFONTSIZE;
			} else {
				tableFontSize = DEFAULT_TABLE_FONTSIZE;
			}
		}
	}

	private void setLayout(RowGroup rowGroup) {
		// The column count lets the row writer lay out each row group against the current sheet's
		// columns.
		this.rowWriter.initLayout(rowGroup, colWidths.size());

	}

	/**
	 * Resets contentHeight to the top margin and drops the builder, so the next getTableBuilder
	 * starts a fresh table for this page.
	 */
	private void newPage() {
		page = new PDPage(pageSize);
		pageCount++;

		final PDRectangle rect = page.getMediaBox();
		pageHeight = rect.getHeight();
		pageWidth = rect.getWidth();
		contentHeight = marginTop;

		document.addPage(page);

		this.tableBuilder = null;
	}

	/**
	 * Builds the table lazily, once per page; because writePage clears pageTitle, only a sheet's
	 * first page reserves room for its title.
	 */
	private TableBuilder getTableBuilder() throws IOException {
		if (this.tableBuilder == null) {
			TableBuilder tableBuilder = new TableBuilder();
			for (Float colWidth : this.colWidths) {
				tableBuilder.addColumnOfWidth(colWidth);
			}
			setFont(tableBuilder);
			tableBuilder.setFontSize(tableFontSize);
			tableFontHeight = tableBuilder.getFontHeight();

			if (pageTitle != null) {
				contentHeight += titleFontHeight + titleRowHeight;
			}
			this.tableBuilder = tableBuilder;
		}
		return this.tableBuilder;
	}

	private void writeRows(List<DataCell> rowData) throws IOException {
		// One data row can produce several table rows.
		Row[] rows = rowWriter.createRow(rowData);

		float height = 0;
		for (Row row : rows) {
			// For example, a row of 2 lines with font height 8 and 4 points of padding adds 20.
			height += row.getLines() * tableFontHeight
					+ row.getHeightWithoutFontHeight();
		}

		// start a new page when the rows no longer fit above the bottom margin
		if (pageHeight <= (contentHeight + height) + marginBottom) {
			// For example, with a page 842 high, contentHeight 800, bottom margin 10 and rows 40
			// high, 850 reaches 842 and a new page starts; rows taller than a whole page are still
			// placed on the fresh page.
			writePage();
			newPage();
		}

		TableBuilder tableBuilder = getTableBuilder();
		for (Row row : rows) {
			tableBuilder.addRow(row);
		}

		// Counted after any page break, so the height lands on the page that holds the rows.
		contentHeight += height;
	}

	/**
	 * PDF coordinates start at the bottom left, so y = pageHeight minus the top margin is where
	 * the title is drawn, and the table is drawn below the title's height.
	 */
	private void writePage() throws IOException {
		PDPageContentStream contentStream = new PDPageContentStream(document,
				page);

		float marginTop = this.marginTop;

		if (pageTitle != null) {
			new TableDrawer(contentStream, pageTitle, marginLeft, pageHeight
					- this.marginTop).draw();

			marginTop = marginTop + titleFontHeight + titleRowHeight;

			// Cleared so continuation pages of the same sheet carry no title.
			pageTitle = null;
			titleRowHeight = 0f;
		}

		// Skips drawing when no rows were added to this page's table.
		if (tableBuilder != null && tableBuilder.getRowSize() > 0) {
			new TableDrawer(contentStream, tableBuilder.build(), marginLeft,
					pageHeight - marginTop).draw();
		}
		contentStream.close();

	}

	private void parseColumn() {
		List<Float> colWidths = new ArrayList<Float>();
		List<Map<String, String>> columnStyles =  dataSource.getColumnStyles();

		float totalWidth = 0f;
		for (Map<String, String> columnStyle : columnStyles) {
			// Only the first run of digits counts, so "120px" gives 120 and "12.5px" gives 12; a
			// value with no digits makes group() throw IllegalStateException.
			String widthStr = columnStyle.get("width");
			Matcher matcher = DIGIT.matcher(widthStr);
			matcher.find();
			String pxWidth = matcher.group();
			float width = Float.parseFloat(pxWidth);
			colWidths.add(width);
			totalWidth += width;
		}

		// scale pixel widths so that all columns fill the printable width
		float contentWidth = pageWidth - marginLeft - marginRight;
		// For example, a printable width of 575.3 and pixel widths 100 and 300 give a ratio of
		// about 1.438, so the columns become about 143.8 and 431.5 points.
		this.pointRatio = contentWidth / totalWidth;

		for (int i = 0; i < colWidths.size(); i++) {
			float width = colWidths.get(i);
			width = px2point(width);
			colWidths.set(i, width);
		}

		this.colWidths = colWidths;
	}

	private float px2point(float px) {
		return px * pointRatio;
	}

	private void setFont(TableBuilder tableBuilder) throws IOException {
		if (ttf != null) {
			// The font is loaded into this document for every builder and embedded as a subset.
			PDFont font = PDType0Font.load(document, ttf, true);
			tableBuilder.setFont(font);
		} else {
			tableBuilder.setFont(DEFAILTFONT);
		}
	}

	/**
	 * Only when no page size was set: the source's print orientation picks portrait or landscape
	 * A4, and portrait is used when there is no metadata or orientation.
	 */
	private void setPage() {
		if (pageSize == null) {
			Metadata metadata = dataSource.getMetadata();
			
			Metadata.PageOrientation pageOrientation = null;
			if(metadata != null){
				pageOrientation = metadata.getPrintPageOrientation();
			}
			if(pageOrientation == null){
				pageOrientation = Metadata.PageOrientation.PORTRAIT;
			}

			switch (pageOrientation) {
			case PORTRAIT:
				setPageSize(A4_PORTRAIT);
				break;
			case LANDSCAPE:
				setPageSize(A4_LANDSCAPE);
				break;
			default:
				setPageSize(A4_PORTRAIT);
				break;
			}
		}
	}

}
