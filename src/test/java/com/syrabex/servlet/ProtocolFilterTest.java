/*
 * Runs ProtocolFilter over mock POST requests with url-encoded, JSON and multipart bodies. The
 * chain ends in an inner servlet that copies the parameters and every parameter group into the
 * response model. Each test then checks the DataRequest the filter stored as a request attribute,
 * and the JSON or gzipped TSV answer the filter wrote after the servlet returned. Further tests
 * call the TSV response builder, the url-encoded parser and bean mapping from a parameter group
 * directly, without the filter. A new web-app context is started before each test.
 */
package com.syrabex.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.syrabex.protocol.builder.TSVResponseBuilder;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataResponse;
import com.syrabex.protocol.data.ParameterGroup;
import com.syrabex.protocol.data.ResponseModel;
import com.syrabex.protocol.data.RowState;
import com.syrabex.protocol.data.TSVMetadata;
import com.syrabex.protocol.parser.RequestParserFactory;
import com.syrabex.protocol.parser.UrlEncodedRequestParser;
import com.syrabex.ui.PageGeneratorTest;

class ProtocolFilterTest {

	/**
	 * The context is shared by the request and the filter config, so both see the same web-app
	 * settings.
	 */
	private MockServletContext context;

	/** The servlet behind the filter: answers with what it received, in TSV when asked. */
	private final HttpServlet echo = new HttpServlet() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) {
			// The filter stores the parsed DataRequest under this attribute before calling the
			// chain.
			DataRequest data = (DataRequest) request.getAttribute(DataRequest.DATAREQUEST_ATTRNM);
			if ("tsv".equals(data.getParameter("format"))) {
				// Setting this content type is what makes the filter answer in TSV once the
				// servlet returns.
				response.setContentType("text/tab-separated-values; charset=utf-8");
			}
			data.setResponse("params", data.getSingleValueMap());
			for (ParameterGroup group : data.getParameterGroups()) {
				data.setResponse(group.getId(), group.getAllRowList());
			}
		}
	};

	@BeforeEach
	void start() {
		context = PageGeneratorTest.startWebApp();
	}

	/**
	 * The content type is set both as the property and as a header, so code reading either one
	 * sees it.
	 */
	private MockHttpServletRequest post(String contentType, String body) {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/echo");
		request.setContentType(contentType);
		request.addHeader("Content-Type", contentType);
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		return request;
	}

	private MockHttpServletResponse filter(MockHttpServletRequest request) throws IOException, ServletException {
		// A new filter is initialised for each request; init must run before doFilter.
		ProtocolFilter filter = new ProtocolFilter();
		filter.init(new MockFilterConfig(context));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// MockFilterChain calls the echo servlet once the filter passes the request on.
		filter.doFilter(request, response, new MockFilterChain(echo));
		return response;
	}

	private static DataRequest dataRequest(MockHttpServletRequest request) {
		return (DataRequest) request.getAttribute(DataRequest.DATAREQUEST_ATTRNM);
	}

	@Test
	void urlEncodedPostIsParsedAndAnsweredInJson() throws Exception {
		MockHttpServletRequest request = post(UrlEncodedRequestParser.CONTENT_TYPE, "");
		request.addParameter("name", "kim");
		// "@d#" names the groups, here "ds1". The "ds1" prefix then gives the group id ("list"),
		// its type ("ds", a data set), one id value per row and one state per row.
		request.addParameter("@d#", "ds1");
		request.addParameter("ds1", "list");
		request.addParameter("ds1tp", "ds");
		request.addParameter("ds1id", "1", "2");
		request.addParameter("ds1sts", "i", "u");
		request.addParameter("_JSONOBJ_", "{\"a\":1}");
		MockHttpServletResponse response = filter(request);

		DataRequest data = dataRequest(request);
		ParameterGroup group = data.getParameterGroup("list");
		assertTrue(group.isDataSet());
		// The state letters map to row states: "i" gives INSERTED and "u" gives UPDATED.
		assertEquals(RowState.INSERTED, group.getRowState(0));
		assertEquals(RowState.UPDATED, group.getRowState(1));
		assertEquals(1, data.getRequestObject().getInt("a"));

		assertTrue(response.getContentType().startsWith("application/json"));
		JSONObject json = new JSONObject(response.getContentAsString(StandardCharsets.UTF_8));
		assertEquals("kim", json.getJSONObject("params").getString("name"));
		// Row values come back as strings, so the second row's id is "2".
		assertEquals("2", json.getJSONArray("list").getJSONObject(1).getString("id"));
	}

	@Test
	void jsonPostIsParsedAndAnsweredInJson() throws Exception {
		// A JSON request holds "reqObj" as the request object, "param" as name-to-array
		// parameters, and "data" with groups given as an array of rows or as a single object.
		MockHttpServletRequest request = post("application/json",
				"{\"reqObj\":{\"a\":1},\"param\":{\"name\":[\"kim\"],\"none\":[]},"
						+ "\"data\":{\"list\":[{\"id\":1,\"sts\":\"d\"},{\"id\":2}],\"map\":{\"k\":\"v\"},"
						+ "\"ragged\":[{\"id\":1},{\"id\":2,\"nm\":\"b\",\"sts\":\"u\"},{\"id\":null}]}}");
		MockHttpServletResponse response = filter(request);

		DataRequest data = dataRequest(request);
		assertEquals(1, data.getRequestObject().getInt("a"));
		// An empty array yields a parameter with no values.
		assertEquals(0, data.getParameters("none").length);
		assertEquals(RowState.DELETED, data.getParameterGroup("list").getRowState(0));
		assertTrue(data.getParameterGroup("map").isDataMap());
		ParameterGroup ragged = data.getParameterGroup("ragged");
		// A row without "sts" is EMPTY and "d" means DELETED; keys missing from a row, or
		// explicitly null, read as null.
		assertEquals(RowState.EMPTY, ragged.getRowState(0));
		assertEquals(RowState.UPDATED, ragged.getRowState(1));
		assertEquals(null, ragged.getValue(0, "nm"));
		assertEquals("b", ragged.getValue(1, "nm"));
		assertEquals(null, ragged.getValue(2, "id"));

		JSONObject json = new JSONObject(response.getContentAsString(StandardCharsets.UTF_8));
		assertEquals("kim", json.getJSONObject("params").getString("name"));
		assertEquals("2", json.getJSONArray("list").getJSONObject(1).getString("id"));
		// A group given as an object becomes a data map and is echoed as an array holding one row.
		assertEquals("v", json.getJSONArray("map").getJSONObject(0).getString("k"));
	}

	@Test
	void jsonParamThatIsNotAnArrayIsRejected() {
		// A parameter value that is not an array makes parsing throw JSONException, which leaves
		// the filter unhandled.
		MockHttpServletRequest request = post("application/json", "{\"param\":{\"name\":\"kim\"}}");
		assertThrows(JSONException.class, () -> filter(request));
	}

	@Test
	void multipartFileIsStoredInTempDirAndListed() throws Exception {
		// The boundary XyZ separates a text field from a file part whose filename carries a
		// Windows path.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nnotes\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"C:\\docs\\report.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nhello file\r\n--XyZ--\r\n";
		MockHttpServletRequest request = post("multipart/form-data; boundary=XyZ", body);
		MockHttpServletResponse response = filter(request);

		DataRequest data = dataRequest(request);
		assertEquals("notes", data.getParameter("title"));
		// Only the last path segment is kept as the file name.
		assertEquals("report.txt", data.getUploadFiles().get("upload")[0].getFileName());
		File stored = data.getFiles().get("upload")[0];
		// The upload is written into target/test-upload, and its content is kept byte for byte.
		assertEquals(new File("target/test-upload").getAbsoluteFile(), stored.getAbsoluteFile().getParentFile());
		assertEquals("hello file", new String(java.nio.file.Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
		assertTrue(response.getContentAsString().contains("report.txt"));
	}

	@Test
	void answerInTsvIsGzippedWhenAccepted() throws Exception {
		MockHttpServletRequest request = post(UrlEncodedRequestParser.CONTENT_TYPE, "");
		request.addParameter("format", "tsv");
		// Since the request accepts gzip, the TSV answer is expected to be compressed with a
		// Content-Encoding header.
		request.addHeader("Accept-Encoding", "gzip, deflate");
		MockHttpServletResponse response = filter(request);

		assertEquals("gzip", response.getHeader("Content-Encoding"));
		assertTrue(response.getContentType().startsWith(TSVResponseBuilder.CONTENT_TYPE));
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		// A TSV section is "@d#" plus the name, then a header line, then a value line. With no
		// parameter groups, only "params" is written.
		assertEquals("@d#params\nformat\ntsv\n", body.toString("utf-8"));
	}

	@Test
	void tsvEscapesSeparatorsAndFormatsDates() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The content type picks the TSV builder, which writes into the byte array.
		DataResponse response = DataResponse.getInstance(TSVResponseBuilder.CONTENT_TYPE, out);
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("text", "a\tb\nc\\d");
		// Month 0 is January, so this is the 31st of January, expected back as 2024-01-31.
		row.put("day", new GregorianCalendar(2024, 0, 31).getTime());
		Map<String, Object> second = new HashMap<>();
		second.put("day", null);
		ResponseModel model = new ResponseModel();
		model.setResponse("rows", Arrays.asList(row, second));
		response.send(model);
		response.send(new TSVMetadata(false));
		response.flush();
		// Tab, newline and backslash are written as \t, \n and \\. The header comes from the first
		// row, and a null becomes an empty field. The metadata follows as its own section with
		// JSON content.
		assertEquals("@d#rows\ntext\tday\na\\tb\\nc\\\\d\t2024-01-31\n\t\n"
				+ "@d#_METADATA_;CONTENT-TYPE=JSON\n{\"success\":false}\n", out.toString("utf-8"));
	}

	@Test
	void urlEncodedValuesKeepTheirEqualsSigns() {
		// The parser is called on the raw body string, without a servlet request.
		DataRequest data = RequestParserFactory.getInstance().getRequestParser(UrlEncodedRequestParser.CONTENT_TYPE)
				.parse("y=YQ%3D%3D&y=YQ==&z=a=b&flag");
		// "%3D" decodes to "="; a raw "=" after the first one stays part of the value, and "flag"
		// with no "=" reads as "".
		assertArrayEquals(new String[] { "YQ==", "YQ==" }, data.getParameters("y"));
		assertEquals("a=b", data.getParameter("z"));
		assertEquals("", data.getParameter("flag"));
	}

	/**
	 * The bean has setters only; the test reads its private fields directly, since it is nested in
	 * this class.
	 */
	public static class Item {
		private String userId;
		private Integer qty;
		private Date day;
		private BigDecimal price;

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public void setQty(Integer qty) {
			this.qty = qty;
		}

		public void setDay(Date day) {
			this.day = day;
		}

		public void setPrice(BigDecimal price) {
			this.price = price;
		}
	}

	@Test
	void beansFromParameterGroup() {
		DataRequest data = RequestParserFactory.getInstance().getRequestParser("application/json").parse(
				"{\"data\":{\"list\":[{\"USER_ID\":\"kim\",\"qty\":\"3\",\"day\":\"2024-01-31\",\"price\":\"1.50\"},{\"USER_ID\":\"lee\",\"qty\":\"\",\"day\":\"\",\"price\":\"\"}]}}");
		// The column USER_ID fills userId, and text values are converted to Integer, Date and
		// BigDecimal.
		List<Item> items = data.getParameterGroup("list").getAllBeanList(Item.class);
		assertEquals("kim", items.get(0).userId);
		assertEquals(Integer.valueOf(3), items.get(0).qty);
		// The date text is read as local midnight.
		assertEquals(new GregorianCalendar(2024, 0, 31).getTime(), items.get(0).day);
		assertEquals(new BigDecimal("1.50"), items.get(0).price);
		// An empty string becomes null for an Integer property.
		assertEquals(null, items.get(1).qty);
	}
}
