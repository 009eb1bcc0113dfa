/*
 * Loads the application-wide exbuilder.json into one static instance and resolves per-deploy-path
 * env.json files on demand. init must run, normally from XBInitializer, before getInstance, which
 * otherwise throws; each init replaces the instance and stores the ServletContext statically.
 * initConfig parses every section into locals and assigns the fields only at the end, also pushing
 * html-lang and the page title into PageGenerator. getClxConfig normalizes a request path, and
 * searchClxConfig looks for env.json under each deploy-config-base and then at the path itself,
 * caching what it finds in a synchronized map.
 */
package com.syrabex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.syrabex.ui.PageGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

public class XBConfig {

	/**
	 * Key names for exbuilder.json; ClxConfig also uses RUNTIME_LIB, CATEGORIZED_LIB, RUNTIME_CSS,
	 * SRC and HREF to read env.json.
	 */
	public interface PropertyName {
		/*
		 * exbuilder.json properties
		 */
		// top properties
		String DEPLOY_PATH = "deploy-path";
		String DEPLOY_CONFIG_BASE = "deploy-config-base";
		String CACHE_CONTROL = "cache-control";
		String HTML_LANG = "html-lang";
		String DEFAULT_PAGE_TITLE = "default-page-title";

		String RUNTIME_LIB = "runtime-lib";
		String CATEGORIZED_LIB = "categorized-lib";
		String RUNTIME_CSS = "runtime-css";
		String PAGE_LOADING_IMAGE = "page-loading-image";

		String SRC = "src";
		String HREF = "href";

		String WIDTH = "width";
		String HEIGHT = "height";

		// fileupload properties
		String FILEUPLOAD = "fileupload";

		String MAXBODYSIZE = "maxbodysize";
		String MAXFILESIZE = "maxfilesize";
		String TEMPDIRPATH = "tempdirpath";
		String THRESHOLDSIZE = "thresholdsize";

		String FILEUPLOADHANDLER = "fileuploadhandler";
		String FILECONVERTOR = "fileconvertor";

		// type-handler properties
		String TYPE_HANDLER = "type-handler";

		String DATE_FORMAT = "dateformat";

		// data properties
		String DATA_COMPRESSION = "data-compression";
	}

	public final static String DEFAULTCHARSET = "utf-8";
	public final static String XB_CONFIGFILE = "exbuilder.json";
	public final static String CLX_CONFIGFILE = "env.json";

	/**
	 * Set by init before the instance is built, so initConfig can log through it.
	 */
	private static ServletContext servletContext;

	private static XBConfig instance;

	/**
	 * Keys start as the configured deploy paths in file order, with null values until loaded.
	 * searchClxConfig also adds any unlisted path whose env.json it finds, so getDeployPath can
	 * later include such paths.
	 */
	private Map<String, ClxConfig> deployPath;


	/** the list of the constructed runtime-lib */
	private List<SubresourceConfig> runtimeLib;

	/** the list of the constructed runtime-css */
	private List<SubresourceConfig> runtimeCss;

	private PageLoadingImageConfig pageLoadingImage;

	private List<String> deployConfigBase;
	private boolean cacheControl;

	private String htmlLang;
	private DefaultPageTitleType titleType;

	private FileUploadConfig fileupload;

	private TypeHandlerConfig typeHandler;

	private boolean dataCompression;
	
	public static XBConfig getInstance() {

		if (instance == null) {
			throw new RuntimeException("XBConfig is not initialized");
		}

		return instance;
	}

	/**
	 * Reads exbuilder.json from the root of the context class loader. A missing resource gives a
	 * null stream, which initConfig treats as an empty configuration and logs as an error. The
	 * stream is closed here after parsing.
	 */
	public static void init(ServletContext servletContext) {

		ClassLoader contextClassLoader = Thread.currentThread()
				.getContextClassLoader();

		InputStream in = null;
		try {
			in = contextClassLoader.getResourceAsStream(XB_CONFIGFILE);
			init(servletContext, in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException e) {
					// ignore
				}
			}
		}

	}

	/**
	 * The context is stored before the constructor runs because initConfig logs through it. This
	 * overload does not close the stream.
	 */
	public static void init(ServletContext servletContext, InputStream in)
			throws IOException {

		if (servletContext == null) {
			throw new RuntimeException("ServletContext must be not null");
		}

		XBConfig.servletContext = servletContext;
		instance = new XBConfig(in);
	}

	public static ServletContext getServletContext() {
		return servletContext;
	}

	public List<String> getDeployPath() {
		return new ArrayList<String>(deployPath.keySet());
	}

	/**
	 * Normalization example with context path "/app": "/app/sub/" becomes "/sub", and "/app/"
	 * becomes "/", then "", then "/". If the context path is "" or "/", only one trailing slash is
	 * removed.
	 */
	public ClxConfig getClxConfig(String deployPath) {

		if (deployPath == null) {
			return null;
		}

		ServletContext context = getServletContext();
		if (context == null) {
			return null;
		}

		// exclude contextpath and slush
		String contextPath = context.getContextPath();
		if (contextPath != null && !contextPath.equals("")
				&& !contextPath.equals("/") && deployPath.startsWith(contextPath)) {
			deployPath = deployPath.substring(contextPath.length());
		}
		if (deployPath.endsWith("/")) {
			deployPath = deployPath.substring(0, (deployPath.length() - 1));
		}

		if ("".equals(deployPath)) {
			deployPath = "/";
		}

		return searchClxConfig(context, deployPath);
	}

	public boolean isAllowCache() {
		return cacheControl;
	}

	public String getHtmlLang() {
		return htmlLang;
	}

	public DefaultPageTitleType getDefaultPageTitle() {
		return titleType;
	}

	public List<String> getRuntimeLib() {
		return ClxConfig.getSrcStrings(runtimeLib);
	}

	public List<SubresourceConfig> getRuntimeLibConfig() {
		return new ArrayList<SubresourceConfig>(runtimeLib);
	}

	public List<String> getRuntimeCSS() {
		return ClxConfig.getSrcStrings(runtimeCss);
	}

	public List<SubresourceConfig> getRuntimeCSSConfig() {
		return new ArrayList<SubresourceConfig>(runtimeCss);
	}

	public PageLoadingImageConfig getPageLoadingImageConfig() {
		return pageLoadingImage;
	}

	public FileUploadConfig getFileUploadConfig() {
		return fileupload;
	}

	public TypeHandlerConfig getTypeHandlerConfig() {
		return typeHandler;
	}

	public boolean isDataCompression() {
		return dataCompression;
	}

	/**
	 * Reachable only through init; if parsing throws, instance keeps its previous value.
	 */
	private XBConfig(InputStream configin) throws IOException {
		initConfig(configin);
	}

	/**
	 * Everything is parsed into locals and the fields are assigned together at the end, so a
	 * failure in any section leaves no half-filled object installed.
	 */
	private void initConfig(InputStream configin) throws IOException {

		ArrayList<String> deployPath = new ArrayList<String>();
		ArrayList<String> deployConfigBase = new ArrayList<String>();

		ArrayList<SubresourceConfig> runtimeLib = new ArrayList<SubresourceConfig>();
		ArrayList<SubresourceConfig> runtimeCss = new ArrayList<SubresourceConfig>();
		PageLoadingImageConfig pageLoadingImage = new PageLoadingImageConfig();
		FileUploadConfig fileupload = new FileUploadConfig();
		TypeHandlerConfig typeHandler = new TypeHandlerConfig();

		JSONObject config = null;
		// A missing file becomes an empty object, so every section below takes its default.
		if (configin == null) {
			config = new JSONObject();
			String message = "[error] exbuilder.json file not found.";
			if (servletContext == null) {
				System.err.println(message);
			} else {
				servletContext.log(message);
			}
		} else {
			JSONTokener tokener = new JSONTokener(new InputStreamReader(configin, DEFAULTCHARSET));
			config = new JSONObject(tokener);
		}

		/**** config.deploy-path ****/
		JSONArray deployPathConfig = config
				.optJSONArray(PropertyName.DEPLOY_PATH);
		parseStringArrayType(deployPathConfig, deployPath);

		/**** config.deploy-config-base ****/
		JSONArray deployConfigBaseConfig = config
				.optJSONArray(PropertyName.DEPLOY_CONFIG_BASE);
		parseStringArrayType(deployConfigBaseConfig, deployConfigBase);

		/**** config.cache-control ****/
		boolean cacheControl = config.optBoolean(PropertyName.CACHE_CONTROL,
				true);

		/**** config.html-lang ****/
		String htmlLang = config.optString(
				PropertyName.HTML_LANG, Locale.getDefault().getLanguage());
		// This updates the shared PageGenerator during parsing, so it happens even if a later
		// section throws and this config is never installed.
		PageGenerator instance = PageGenerator.getInstance();
		instance.setHtmlLang(htmlLang);

		/**** config.default-page-title ****/
		String defaultPageTitle = config.optString(
				PropertyName.DEFAULT_PAGE_TITLE, DefaultPageTitleType.APPID.toString());
		DefaultPageTitleType titleType = DefaultPageTitleType.getType(defaultPageTitle);
		instance.setDefaultPageTitle(titleType);

		/**** config.runtime-lib ****/
		JSONArray runtimeLibConfig = config
				.optJSONArray(PropertyName.RUNTIME_LIB);
		ClxConfig.parseRuntimeLib(runtimeLibConfig, runtimeLib);

		/**** config.runtime-css ****/
		JSONArray runtimeCssConfig = config
				.optJSONArray(PropertyName.RUNTIME_CSS);
		ClxConfig.parseRuntimeCss(runtimeCssConfig, runtimeCss);

		/**** config.page-loading-image ****/
		JSONObject pageLoadingImageConfig = config
				.optJSONObject(PropertyName.PAGE_LOADING_IMAGE);
		// The loading image takes effect only with a non-blank src; a missing width or height
		// becomes -1.
		if (pageLoadingImageConfig != null) {
			String src = pageLoadingImageConfig.optString(PropertyName.SRC);
			if (src != null && src.trim().equals("") == false) {
				src = src.trim();
				pageLoadingImage.setSrc(src);
				pageLoadingImage.setWidth(pageLoadingImageConfig.optInt(
						PropertyName.WIDTH, -1));
				pageLoadingImage.setHeight(pageLoadingImageConfig.optInt(
						PropertyName.HEIGHT, -1));
			}
		}

		/**** config.fileupload ****/
		JSONObject fileuploadConfig = config
				.optJSONObject(PropertyName.FILEUPLOAD);
		// Without this section, FileUploadConfig keeps its constructor defaults, threshold -1
		// included. With it, a missing threshold becomes 10240, a missing limit becomes -1, and a
		// missing tempdirpath passes null, which keeps the default directory.
		if (fileuploadConfig != null) {
			fileupload.setMaxBodySize(fileuploadConfig.optLong(
					PropertyName.MAXBODYSIZE, -1));
			fileupload.setMaxFileSize(fileuploadConfig.optLong(
					PropertyName.MAXFILESIZE, -1));
			fileupload.setTempDir(fileuploadConfig.optString(
					PropertyName.TEMPDIRPATH, null));
			fileupload.setThresholdSize(fileuploadConfig.optInt(
					PropertyName.THRESHOLDSIZE, 10240));
			fileupload.setFileUploadHandler(fileuploadConfig.optString(
					PropertyName.FILEUPLOADHANDLER, null));
			fileupload.setFileConvertor(fileuploadConfig.optString(
					PropertyName.FILECONVERTOR, null));
		}

		JSONObject typeHandlerConfig = config
				.optJSONObject(PropertyName.TYPE_HANDLER);
		// A missing dateformat key falls back to the default pattern, so setDateformat never
		// receives null from here.
		if (typeHandlerConfig != null) {
			typeHandler.setDateformat(typeHandlerConfig.optString(
					PropertyName.DATE_FORMAT,
					TypeHandlerConfig.DEFAULT_DATEFORMAT));
		}

		/**** config.data-compression ****/
		boolean dataCompression = config.optBoolean(
				PropertyName.DATA_COMPRESSION, false);

		// Each listed path starts mapped to null, in configured order; searchClxConfig fills the
		// entry in lazily when the path is first looked up.
		Map<String, ClxConfig> deployPathMap = new LinkedHashMap<String, ClxConfig>();
		for (String path : deployPath) {
			deployPathMap.put(path, null);
		}

		this.deployPath = Collections.synchronizedMap(deployPathMap);
		this.deployConfigBase = deployConfigBase;
		this.cacheControl = cacheControl;
		this.htmlLang = htmlLang;
		this.titleType = titleType;
		this.runtimeLib = runtimeLib;
		this.runtimeCss = runtimeCss;
		this.pageLoadingImage = pageLoadingImage;
		this.fileupload = fileupload;
		this.typeHandler = typeHandler;
		this.dataCompression = dataCompression;
	}

	/**
	 * Empty strings are dropped, and duplicates are dropped keeping the first occurrence:
	 * ["/a","","/a","/b"] gives ["/a","/b"].
	 */
	private void parseStringArrayType(JSONArray jsonarr,
			ArrayList<String> stringarr) {

		if (jsonarr == null) {
			return;
		}

		for (int i = 0; i < jsonarr.length(); i++) {
			String value = jsonarr.getString(i);

			if (value != null && !"".equals(value)) {
				if (!stringarr.contains(value)) {
					stringarr.add(value);
				}
			}
		}
	}

	/**
	 * A null map value means not yet loaded, so a path whose env.json is never found is searched
	 * again on every call. Bases are tried in configured order, each on servlet resources before
	 * the class loader, and the first hit wins.
	 */
	private ClxConfig searchClxConfig(ServletContext context, String deployPath) {

		ClxConfig clxConfig = this.deployPath.get(deployPath);
		if (clxConfig != null) {
			return clxConfig;
		}

		String envFilePath = deployPath + "/" + CLX_CONFIGFILE;
		// Runs of slashes are collapsed, so deploy path "/" gives "/env.json" rather than
		// "//env.json".
		envFilePath = envFilePath.replaceAll("[/]+", "/");
		InputStream in = null;

		try {

			for (String basePath : this.deployConfigBase) {
				if (basePath == null) {
					continue;
				}

				// Example: base "/WEB-INF/cfg/" with "/sub/env.json" becomes
				// "/WEB-INF/cfg//sub/env.json", then "/WEB-INF/cfg/sub/env.json".
				String configFile = basePath + "/" + envFilePath;
				configFile = configFile.replaceAll("[/]+", "/");

				context.log("look for " + CLX_CONFIGFILE + " of " + deployPath
						+ " at " + configFile);
				in = context.getResourceAsStream(configFile);
				if (in == null) {
					in = getClassLoaderResourceStream(configFile);
				}

				if (in != null) {
					context.log("found " + CLX_CONFIGFILE + " of " + deployPath
							+ " at " + configFile);
					clxConfig = new ClxConfig(deployPath, in);

					this.deployPath.put(deployPath, clxConfig);
					return clxConfig;
				}
			}

			// Fallback when no base has the file: the path relative to the web application root.
			context.log("look for " + CLX_CONFIGFILE + " of " + deployPath
					+ " at " + envFilePath);
			in = context.getResourceAsStream(envFilePath);
			if (in == null) {
				in = getClassLoaderResourceStream(envFilePath);
			}

			if (in != null) {
				context.log("found " + CLX_CONFIGFILE + " of " + deployPath
						+ " at " + envFilePath);
				clxConfig = new ClxConfig(deployPath, in);
				this.deployPath.put(deployPath, clxConfig);

			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Closes the last stream opened, including one whose contents ClxConfig has already
			// parsed.
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException e) {
					// ignore
				}
			}
		}

		// Null when no env.json was found at any candidate.
		return clxConfig;
	}

	/**
	 * A leading slash is stripped because class loader resource names are resolved from the class
	 * path root without one.
	 */
	private InputStream getClassLoaderResourceStream(String envFilePath) {

		if (envFilePath.startsWith("/")) {
			envFilePath = envFilePath.substring(1);
		}

		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		return classLoader.getResourceAsStream(envFilePath);
	}
}
