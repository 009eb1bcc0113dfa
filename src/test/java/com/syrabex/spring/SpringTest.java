/*
 * Tests the Spring integration against a web app started by PageGeneratorTest.startWebApp before
 * each test. A DataRequest handler argument is resolved from a JSON POST body, and the resolved
 * request and model are then rendered through JSONDataView or TSVDataView into mock responses. A
 * Spring multipart request is also read through MultiPartFormDataRequestParser after XBConfig is
 * reinitialized with a Spring upload handler. The handle method supplies the two parameters: index
 * 0 is a DataRequest and index 1 is a String.
 */
package com.syrabex.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

import com.syrabex.XBConfig;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.parser.MultiPartFormDataRequestParser;
import com.syrabex.ui.PageGeneratorTest;

class SpringTest {

	/**
	 * This is replaced before each test, and every mock request here is bound to it.
	 */
	private MockServletContext context;

	@BeforeEach
	void start() {
		context = PageGeneratorTest.startWebApp();
	}

	/** A handler method as a controller declares it. */
	void handle(DataRequest dataRequest, String other) {
	}

	/**
	 * getDeclaredMethod must name handle's exact parameter types, or it throws
	 * NoSuchMethodException; index 0 gives the DataRequest parameter and index 1 the String one.
	 */
	private static MethodParameter parameter(int index) throws NoSuchMethodException {
		return new MethodParameter(SpringTest.class.getDeclaredMethod("handle", DataRequest.class, String.class), index);
	}

	/**
	 * The body's "param" object maps each name to an array of values; the tests read
	 * {"name":["kim"]} back as getParameter("name") equal to "kim".
	 */
	private MockHttpServletRequest jsonPost(String body) {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/data.do");
		request.addHeader("Content-Type", "application/json");
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		return request;
	}

	@Test
	void resolvedRequestIsAnsweredByJsonDataView() throws Exception {
		MockHttpServletRequest request = jsonPost("{\"param\":{\"name\":[\"kim\"]}}");
		MockHttpServletResponse response = new MockHttpServletResponse();
		ModelAndViewContainer container = new ModelAndViewContainer();
		DataRequestResolver resolver = new DataRequestResolver();
		// Only the DataRequest-typed parameter is accepted; the String one is rejected.
		assertTrue(resolver.supportsParameter(parameter(0)));
		assertFalse(resolver.supportsParameter(parameter(1)));

		// Resolving stores the DataRequest as a request attribute and leaves a JSONDataView in the
		// container, and the render call below relies on both.
		DataRequest data = (DataRequest) resolver.resolveArgument(parameter(0), container, new ServletWebRequest(request), null);
		data.setResponse("greeting", "hello " + data.getParameter("name"));
		// A plain model attribute is added beside the response value; the JSON output is expected
		// to carry both greeting and count.
		container.addAttribute("count", 2);
		assertSame(data, request.getAttribute(DataRequest.DATAREQUEST_ATTRNM));
		((JSONDataView) container.getView()).render(container.getModel(), request, response);

		JSONObject json = new JSONObject(response.getContentAsString(StandardCharsets.UTF_8));
		assertEquals("hello kim", json.getString("greeting"));
		assertEquals(2, json.getInt("count"));
		// After a successful resolution and render, no _METADATA_ key is expected in the output.
		assertFalse(json.has("_METADATA_"));
	}

	@Test
	void failureWithMetadataAndTsvView() throws Exception {
		MockHttpServletRequest request = jsonPost("{}");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// DataRequestArgumentResolver takes only the parameter and the web request, with no
		// container, so the view here is built by hand.
		DataRequest data = (DataRequest) new DataRequestArgumentResolver().resolveArgument(parameter(0), new ServletWebRequest(request));
		// The model holds only the DataRequest under its attribute name, and the view is built
		// with false plus a message map; the output is expected to carry _METADATA_ with success
		// false and that message.
		new JSONDataView(false, Collections.<String, Object>singletonMap("message", "no rows")).render(
				Collections.singletonMap(DataRequest.DATAREQUEST_ATTRNM, data), request, response);
		JSONObject metadata = new JSONObject(response.getContentAsString(StandardCharsets.UTF_8)).getJSONObject("_METADATA_");
		assertFalse(metadata.getBoolean("success"));
		assertEquals("no rows", metadata.getString("message"));

		MockHttpServletResponse tsv = new MockHttpServletResponse();
		// A plain model entry name=kim is expected to come out as one tab-separated line after the
		// "@d#" prefix.
		new TSVDataView().render(Collections.singletonMap("name", "kim"), jsonPost("{}"), tsv);
		assertEquals("text/tab-separated-values; charset=utf-8", tsv.getContentType());
		assertTrue(tsv.getContentAsString().contains("@d#name\tkim\n"), tsv.getContentAsString());
	}

	@Test
	void argumentResolverResolvesOnlyDataRequest() throws Exception {
		MockHttpServletRequest request = jsonPost("{\"param\":{\"name\":[\"kim\"]}}");
		DataRequestArgumentResolver resolver = new DataRequestArgumentResolver();
		// For a non-DataRequest parameter the resolver returns the UNRESOLVED sentinel rather than
		// null, which lets Spring try other resolvers.
		assertSame(WebArgumentResolver.UNRESOLVED, resolver.resolveArgument(parameter(1), new ServletWebRequest(request)));
		DataRequest data = (DataRequest) resolver.resolveArgument(parameter(0), new ServletWebRequest(request));
		assertEquals("kim", data.getParameter("name"));
		// A new ServletWebRequest over the same servlet request yields the same DataRequest
		// instance.
		assertSame(data, resolver.resolveArgument(parameter(0), new ServletWebRequest(request)));
	}

	@Test
	void springMultipartRequestIsReadThroughMultipartFileItems() throws Exception {
		// XBConfig is reinitialized with a temp directory and a Spring multipart upload handler
		// before the request is parsed.
		String config = "{\"fileupload\": {\"tempdirpath\": \"target/test-upload\", "
				+ "\"fileuploadhandler\": \"com.syrabex.spring.fileupload.SpringMultipartResolverHandler\"}}";
		XBConfig.init(context, new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest(context);
		request.addFile(new MockMultipartFile("upload", "dir/spring.txt", "text/plain", "from spring".getBytes(StandardCharsets.UTF_8)));
		request.addParameter("title", "notes");

		DataRequest data = new MultiPartFormDataRequestParser().parse(request);
		assertEquals("notes", data.getParameter("title"));
		// The file field's parameter holds the client file name with its directory, while
		// getFileName keeps only the last segment.
		assertEquals("dir/spring.txt", data.getParameter("upload"));
		assertEquals("spring.txt", data.getUploadFiles().get("upload")[0].getFileName());
		// The stored File's content must equal the uploaded bytes.
		File stored = data.getFiles().get("upload")[0];
		assertEquals("from spring", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
	}
}
