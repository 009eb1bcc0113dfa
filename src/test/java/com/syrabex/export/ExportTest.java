/*
 * Exercises every export format against a JSON report resource and small inline JSON sheets. Each
 * export is written into a byte array, then read back with POI, with PDFBox's text stripper, or as
 * UTF-8 text. The export helpers accept either an exporter from the factory or a directly
 * constructed one, combined with an in-memory, request-built or streaming source. Workbooks are
 * opened with the password the encrypted exports need. assertSalesSheet holds the expected content
 * of the report for all three workbook formats.
 */
package com.syrabex.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.syrabex.export.ExporterFactory.EXPORTTYPE;
import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.JSONDataSource;
import com.syrabex.export.source.JSONDataSourceBuilder;
import com.syrabex.export.source.stream.JSONStreamDataSource;
import com.syrabex.export.target.StreamOutputTarget;

class ExportTest {

	static InputStream report() {
		// Each call opens a fresh stream, because every source reads its input once.
		return ExportTest.class.getResourceAsStream("/export/report.json");
	}

	static byte[] export(Exporter exporter, DataSource source) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// StreamOutputTarget over a byte array keeps the whole exported file in memory for the
		// assertions.
		exporter.export(source, new StreamOutputTarget(out));
		return out.toByteArray();
	}

	static byte[] export(EXPORTTYPE type) throws IOException {
		return export(ExporterFactory.getInstance().getExporter(type), new JSONDataSource("report", report()));
	}

	static Workbook open(byte[] file) throws IOException {
		// The password-taking WorkbookFactory call decrypts the output;
		// encryptedWorkbookNeedsItsPassword shows that a wrong password fails.
		return WorkbookFactory.create(new ByteArrayInputStream(file), "secret");
	}

	static void assertSalesSheet(Workbook workbook) {
		assertEquals("Sales", workbook.getSheetName(0));
		assertEquals("Notes", workbook.getSheetName(1));
		Sheet sales = workbook.getSheetAt(0);
		DataFormatter formatter = new DataFormatter();
		assertEquals("Sales report", sales.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Apple", sales.getRow(1).getCell(0).getStringCellValue());
		// DataFormatter applies the cell's number format, so the stored 1234.5 shows as
		// "1,234.50", while CSV writes the raw 1234.5.
		assertEquals("1,234.50", formatter.formatCellValue(sales.getRow(1).getCell(1)));
		assertEquals(2, sales.getRow(1).getCell(2).getNumericCellValue());
		// Formula text references the sheet's own 1-based rows, so the Apple row (index 1)
		// multiplies B2 by C2.
		assertEquals("B2*C2", sales.getRow(1).getCell(3).getCellFormula());
		assertEquals("fresh", sales.getRow(2).getCell(1).getStringCellValue());
		assertEquals("Pear", sales.getRow(3).getCell(0).getStringCellValue());
		assertEquals("B4*C4", sales.getRow(3).getCell(3).getCellFormula());
		// The merged ranges are matched against the list's printed form, which shows them as
		// A1-style references.
		assertTrue(sales.getMergedRegions().toString().contains("A1:D1"));
		assertTrue(sales.getMergedRegions().toString().contains("A2:A3"));
		assertTrue(sales.getMergedRegions().toString().contains("B3:D3"));
		// The first column is expected to be wider than the second, so column widths from the
		// source reach the sheet.
		assertTrue(sales.getColumnWidth(0) > sales.getColumnWidth(1));
		assertEquals("second, with comma", workbook.getSheetAt(1).getRow(1).getCell(0).getStringCellValue());
	}

	@Test
	void exportsCsv() throws IOException {
		String csv = new String(export(EXPORTTYPE.CSV), StandardCharsets.UTF_8);
		// Expected CSV: a byte-order mark, CRLF line ends, and the field with a comma in quotes.
		// Without layout, each source data row is one line, so "fresh" stays on Apple's line and
		// the formula column's field is empty.
		assertEquals("\ufeffSales report\r\nApple,1234.5,2,,fresh\r\nPear,3,0.5,,ripe\r\nfirst\r\n\"second, with comma\"\r\n", csv);
	}

	@Test
	void exportsCsvWithLayout() throws IOException {
		CSVExporter exporter = (CSVExporter) ExporterFactory.getInstance().getExporter(EXPORTTYPE.CSV);
		exporter.setApplyLayout(true);
		String csv = new String(export(exporter, new JSONDataSource("report", report())), StandardCharsets.UTF_8);
		// With layout, every sheet row spans all four columns: the merged title is padded with
		// commas, and "fresh" gets its own line in column B.
		assertTrue(csv.startsWith("\ufeffSales report,,,\r\nApple,1234.5,2,\r\n,fresh,,\r\nPear,"), csv);
	}

	@Test
	void exportsXls() throws IOException {
		assertSalesSheet(open(export(EXPORTTYPE.XLS)));
	}

	@Test
	void exportsXlsx() throws IOException {
		assertSalesSheet(open(export(EXPORTTYPE.XLSX)));
	}

	@Test
	void exportsSxlsx() throws IOException {
		assertSalesSheet(open(export(EXPORTTYPE.SXLSX)));
	}

	@Test
	void encryptedWorkbookNeedsItsPassword() throws IOException {
		byte[] xlsx = export(EXPORTTYPE.XLSX);
		// Opening the workbook with the wrong password must throw.
		assertThrows(Exception.class, () -> WorkbookFactory.create(new ByteArrayInputStream(xlsx), "wrong"));
	}

	@Test
	void exportsPdf() throws IOException {
		try (PDDocument pdf = PDDocument.load(export(EXPORTTYPE.PDF))) {
			// The two-sheet report is expected to produce two pages.
			assertEquals(2, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.contains("Sales"), text);
			assertTrue(text.contains("Sales report"), text);
			assertTrue(text.contains("1,234.50"), text);
			assertTrue(text.contains("fresh"), text);
			assertTrue(text.contains("second, with comma"), text);
		}
	}

	@Test
	void unnamedSheetsTakeSourceNameAndNumber() throws IOException {
		// Neither sheet has a "name", so the names must come from the source.
		String json = "{\"sheets\":[{\"rowgroups\":[{\"style\":[{}],\"data\":[[\"a\"]]}]},"
				+ "{\"rowgroups\":[{\"style\":[{}],\"data\":[[\"b\"]]}]}]}";
		byte[] xlsx = export(new XLSXExporter(), new JSONDataSource("list", json));
		Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xlsx));
		// Unnamed sheets are named after the source followed by their 1-based position, here
		// "list1" and "list2".
		assertEquals("list1", workbook.getSheetName(0));
		assertEquals("list2", workbook.getSheetName(1));
	}

	@Test
	void exportsFromHttpRequest() throws IOException {
		// The body wraps the report in "reqObj", the way export.do expects it.
		String body = "{\"name\":\"sales\",\"reqObj\":" + new String(readAll(report()), StandardCharsets.UTF_8) + "}";
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/export.do");
		request.addHeader("Content-Type", "application/json");
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		assertSalesSheet(open(export(new XLSExporter(), JSONDataSourceBuilder.build(request, "report"))));

		// The body is set again so that the streaming build reads it from the start.
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		String csv = new String(export(new CSVExporter(), JSONDataSourceBuilder.buildStream(request, "report")), StandardCharsets.UTF_8);
		assertTrue(csv.startsWith("\ufeffSales report\r\nApple,1234.5,2,,fresh\r\n"), csv);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	void exportsFromStreamSource() throws IOException {
		DataSource source = new JSONStreamDataSource("report", report());
		assertSalesSheet(open(export(ExporterFactory.getInstance().getExporter(EXPORTTYPE.SXLSX), source)));
	}

	@Test
	void onlyBoldWeightsMakeBoldFonts() throws IOException {
		// Three cells with font-weight 400, 300 and 700; only 700 must give a bold font, in each
		// of the three workbook formats.
		String json = "{\"rowgroups\":[{\"style\":[{\"style\":{\"font-weight\":\"400\"}},"
				+ "{\"style\":{\"font-weight\":\"300\"}},{\"style\":{\"font-weight\":\"700\"}}],\"data\":[[\"a\",\"b\",\"c\"]]}]}";
		for (Exporter exporter : new Exporter[] { new XLSExporter(), new XLSXExporter(), new SXLSXExporter() }) {
			Workbook workbook = open(export(exporter, new JSONDataSource("w", json)));
			org.apache.poi.ss.usermodel.Row row = workbook.getSheetAt(0).getRow(0);
			Font[] fonts = new Font[3];
			for (int i = 0; i < 3; i++) {
				fonts[i] = workbook.getFontAt(row.getCell(i).getCellStyle().getFontIndexAsInt());
			}
			assertEquals(false, fonts[0].getBold(), exporter.getClass().getSimpleName());
			assertEquals(false, fonts[1].getBold(), exporter.getClass().getSimpleName());
			assertEquals(true, fonts[2].getBold(), exporter.getClass().getSimpleName());
		}
	}

	@Test
	void nullValuesAndRowsExportAsEmpty() throws IOException {
		// The first row has a null value and the second row is null altogether; the two columns
		// are declared in "cols".
		String json = "{\"cols\":[{\"width\":\"50px\"},{\"width\":\"50px\"}],\"rowgroups\":[{\"style\":[{},{}],\"data\":[[\"a\",null],null,[\"c\",\"d\"]]}]}";
		String csv = new String(export(new CSVExporter(), new JSONDataSource("n", json)), StandardCharsets.UTF_8);
		// Without layout, a null row becomes an empty line and a null value an empty field.
		assertEquals("\ufeffa,\r\n\r\nc,d\r\n", csv);
		CSVExporter layout = new CSVExporter();
		layout.setApplyLayout(true);
		csv = new String(export(layout, new JSONDataSource("n", json)), StandardCharsets.UTF_8);
		// With layout, the null row is written as empty fields for both declared columns.
		assertEquals("\ufeffa,\r\n,\r\nc,d\r\n", csv);
		Sheet sheet = open(export(new XLSXExporter(), new JSONDataSource("n", json))).getSheetAt(0);
		assertEquals("c", sheet.getRow(2).getCell(0).getStringCellValue());
		try (PDDocument pdf = PDDocument.load(export(new PDFExporter(), new JSONDataSource("n", json)))) {
			String text = new PDFTextStripper().getText(pdf);
			// In the PDF, nulls leave blank cells rather than the word "null".
			assertTrue(text.contains("c d") && !text.contains("null"), text);
		}
	}

	@Test
	void streamSourceSkipsUnknownKeysAndTakesGroupsWithoutStyle() throws IOException {
		// The keys "title", "note" and "extra" are not sheet content and must be skipped; the
		// second row group has no "style".
		String json = "{\"title\":{\"x\":[1]},\"sheets\":[{\"note\":\"n\",\"name\":\"S\",\"rowgroups\":["
				+ "{\"extra\":[2],\"style\":[{}],\"data\":[[\"a\"]]},{\"data\":[[\"b\"]]}]}]}";
		DataSource source = new JSONStreamDataSource("s", new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		Sheet sheet = open(export(new SXLSXExporter(), source)).getSheet("S");
		assertEquals("a", sheet.getRow(0).getCell(0).getStringCellValue());
	}

	@Test
	void csvWriteFailureIsReported() {
		// Every write fails, so the CSV exporter cannot write even its first byte.
		OutputStream broken = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		// The write failure must reach the caller as an IOException rather than be swallowed.
		assertThrows(IOException.class, () -> new CSVExporter().export(new JSONDataSource("report", report()), new StreamOutputTarget(broken)));
	}
}
