/*
 * Tests page generation for the web app in src/test/resources/webapp. startWebApp boots
 * XBInitializer with the config location, as web.xml would, and SpringTest reuses it. Each test
 * serves a page through ViewServlet or UIView into a mock response and checks the HTML, with
 * assertInOrder checking that fragments appear in sequence. The PageGenerator singleton keeps its
 * runtime library filter between tests, so clearFilter resets it after each one.
 */
package com.syrabex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.syrabex.XBConfig;
import com.syrabex.XBInitializer;
import com.syrabex.servlet.ViewServlet;
import com.syrabex.spring.UIView;

public class PageGeneratorTest {

	private MockServletContext context;

	/**
	 * Starts the test web app as web.xml does: XBInitializer with the config location parameter.
	 */
	public static MockServletContext startWebApp() {
		// FileSystemResourceLoader lets the mock context resolve resource paths against that
		// directory on disk.
		MockServletContext context = new MockServletContext("src/test/resources/webapp", new FileSystemResourceLoader());
		context.addInitParameter(XBInitializer.EXBUILDER_CONFIG_LOCATION_PARAM, "/WEB-INF/exbuilder.json");
		// Running the initializer loads the config that XBConfig.getInstance returns;
		// startUpLoadsConfigAndEnvOnFirstUse checks its deploy path /app.
		new XBInitializer().contextInitialized(new ServletContextEvent(context));
		return context;
	}

	@BeforeEach
	void start() throws Exception {
		context = startWebApp();
		MockServletConfig config = new MockServletConfig(context);
		// The servlet configured here with a .clx suffix is not the one get uses; get initializes
		// a fresh ViewServlet with no init parameters.
		config.addInitParameter("urlsuffix", ".clx");
		new ViewServlet().init(config);
	}

	@AfterEach
	void clearFilter() {
		// This removes the filter that libFilterGetsAndKeepsConfiguredOrder installs on the shared
		// singleton.
		PageGenerator.getInstance().setRuntimeLibFilter(null);
	}

	private MockHttpServletResponse get(String uri) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", uri);
		MockHttpServletResponse response = new MockHttpServletResponse();
		ViewServlet servlet = new ViewServlet();
		servlet.init(new MockServletConfig(context));
		servlet.service(request, response);
		return response;
	}

	/**
	 * Each part is searched from just after the previous match, so only a missing or out-of-order
	 * part gives -1 and fails. In "ba", "a" is found at 1, then "b" is searched from 2 and is not
	 * found.
	 */
	private static void assertInOrder(String page, String... parts) {
		int last = -1;
		for (String part : parts) {
			int index = page.indexOf(part, last + 1);
			assertTrue(index > last, part + " after index " + last + " in " + page);
			last = index;
		}
	}

	@Test
	void startUpLoadsConfigAndEnvOnFirstUse() {
		XBConfig config = XBConfig.getInstance();
		assertEquals(Collections.singletonList("/app"), config.getDeployPath());
		// The runtime libraries keep their configured order, with y.js before x.js, rather than
		// being sorted.
		assertEquals(Arrays.asList("app-lib", "y.js", "x.js"), config.getClxConfig("/app/").getRuntimeLib());
		assertTrue(config.getPageLoadingImageConfig().isValid());
	}

	@Test
	void printsAppPage() throws Exception {
		String page = get("/app/main.clx").getContentAsString(StandardCharsets.UTF_8);
		// Global CSS and JS are reached through ../ while app files stay relative. The page is
		// looked up by its name without .clx. The 40x30 loading image is centered by subtracting
		// half its size: 15.0px from the top and 20.0px from the left.
		assertInOrder(page, "<title>main</title>", "href=\"../css/global.css\"", "media=\"screen\" href=\"css/app.css\"",
				"<script src=\"../lib/global.js\" defer>", "src=\"app-lib\"", "src=\"y.js\"", "src=\"x.js\"",
				"src=\"main.clx.js\"", "cpr.core.Platform.INSTANCE.lookup(\"main\").createNewInstance().run();",
				"<img id=\"pageLoadingImage\" style=\"position:absolute;top:calc(50% - 15.0px);left:calc(50% - 20.0px);width:40px;height:30px\" src=\"images/loading.svg\"");
	}

	@Test
	void pathsOutsideDeployPathsOrSuffixAreNotFound() throws Exception {
		// /other is not a deploy path, and .jsp does not match the page suffix; both give 404.
		assertEquals(404, get("/other/main.clx").getStatus());
		assertEquals(404, get("/app/main.jsp").getStatus());
	}

	@Test
	void uiViewPrintsAppPageWithParameters() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/page.do");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Script and lookup names are relative to the deploy path /app, so they become
		// "sub/main.clx.js" and "sub/main"; the parameter map is emitted as JSON to initParameter.
		UIView view = new UIView("/app/sub/main.clx", Collections.singletonMap("user", "kim"));
		// The quotes in meta content are expected to be escaped as &quot;.
		view.getPageConfig().setMetaTag("description", "say \"hi\"");
		// The model is null; the page comes from the view's own path and parameters.
		view.render(null, request, response);
		String page = response.getContentAsString(StandardCharsets.UTF_8);
		assertInOrder(page, "<meta name=\"description\" content=\"say &quot;hi&quot;\" />", "src=\"sub/main.clx.js\"", "cpr.core.Platform.INSTANCE.initParameter({\"user\":\"kim\"});",
				"lookup(\"sub/main\")");
	}

	@Test
	void firstConfiguredDeployPathWins() throws Exception {
		String config = "{\"deploy-path\": [\"/biz/admin\", \"/biz\"]}";
		// Both deploy paths match /biz/admin/x.clx; the first one listed wins, which gives base
		// href /biz/admin/ and module name "x" rather than "admin/x".
		XBConfig.init(context, new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
		assertEquals(Arrays.asList("/biz/admin", "/biz"), XBConfig.getInstance().getDeployPath());
		String page = get("/biz/admin/x.clx").getContentAsString(StandardCharsets.UTF_8);
		assertTrue(page.contains("<base href=\"/biz/admin/\" />"), page);
		assertTrue(page.contains("lookup(\"x\")"), page);
	}

	@Test
	void libFilterGetsAndKeepsConfiguredOrder() throws Exception {
		final List<List<String>> seen = new java.util.ArrayList<>();
		// The filter records the list it receives; returning null leaves the configured libraries
		// in the page, as the assertions below show.
		PageGenerator.getInstance().setRuntimeLibFilter((servletContext, request, runtimeLib, categorizedLib) -> {
			seen.add(runtimeLib);
			return null;
		});
		String page = get("/app/main.clx").getContentAsString(StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("app-lib", "y.js", "x.js"), seen.get(0));
		assertInOrder(page, "src=\"app-lib\"", "src=\"y.js\"", "src=\"x.js\"");
	}
}
