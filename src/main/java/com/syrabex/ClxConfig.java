/*
 * Parses one env.json-style JSON stream into three lists of SubresourceConfig entries: runtime
 * libraries, categorized libraries and runtime stylesheets. The constructor reads the whole stream
 * at once. The static parse helpers are shared with XBConfig, which feeds its own top-level arrays
 * through them. Getters either turn each entry into its link string or return a copy of the list.
 */
package com.syrabex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.syrabex.util.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ClxConfig {
	private String deployPath;
	private List<SubresourceConfig> runtimelib;
	private List<SubresourceConfig> categorizedLib;
	private List<SubresourceConfig> runtimecss;
	
	public ClxConfig(String deployPath, InputStream in) throws IOException {
		this.deployPath = deployPath;
		init(in);
	}

	/**
	 * The lists are created before the null check, so a null stream yields a config with three
	 * empty lists instead of null fields that the getters would fail on.
	 */
	private void init(InputStream in) throws UnsupportedEncodingException {
		runtimelib = new ArrayList<SubresourceConfig>();
		categorizedLib = new ArrayList<SubresourceConfig>();
		runtimecss = new ArrayList<SubresourceConfig>();

		if (in == null) {
			return;
		}

		// Decoded as UTF-8 whatever the platform default charset is.
		JSONTokener tokener = new JSONTokener(new InputStreamReader(in, "utf-8"));
		JSONObject config = new JSONObject(tokener);

		JSONArray runtimelibconfig = config.optJSONArray(XBConfig.PropertyName.RUNTIME_LIB);
		parseRuntimeLib(runtimelibconfig, runtimelib);
		
		JSONArray categorizedLibConfig = config.optJSONArray(XBConfig.PropertyName.CATEGORIZED_LIB);
		parseRuntimeLib(categorizedLibConfig, categorizedLib);

		JSONArray runtimecssconfig = config.optJSONArray(XBConfig.PropertyName.RUNTIME_CSS);
		parseRuntimeCss(runtimecssconfig, runtimecss);
	}

	/**
	 * Library entries take their link from the "src" key, and stylesheet entries (parseRuntimeCss)
	 * from "href"; apart from that the two parse identically.
	 */
	static void parseRuntimeLib(JSONArray jsonarr,
			List<SubresourceConfig> subresarr) {

		parseSubresource(jsonarr, subresarr, XBConfig.PropertyName.SRC);
	}

	static void parseRuntimeCss(JSONArray jsonarr,
			List<SubresourceConfig> subresarr) {

		parseSubresource(jsonarr, subresarr, XBConfig.PropertyName.HREF);
	}

	/**
	 * Element rules: a null element is skipped. A string element becomes an entry whose src is
	 * that string, with no attributes. For an object element, the key matching linkAttr ignoring
	 * case becomes src, and every other key becomes an attribute with its value run through
	 * DataConverter.toString. Any other element type, such as a number or nested array, is
	 * ignored. Example with linkAttr "src": {"SRC":"a.js","defer":true} gives src "a.js" plus an
	 * attribute named "defer".
	 */
	static void parseSubresource(JSONArray jsonarr,
			List<SubresourceConfig> subresarr, String linkAttr) {

		if (jsonarr == null) {
			return;
		}

		for (int i = 0; i < jsonarr.length(); i++) {
			Object subres = jsonarr.opt(i);

			if (subres == null) {
				continue;
			}

			if (subres instanceof String) {
				SubresourceConfig subresource = new SubresourceConfig();
				subresarr.add(subresource);
				subresource.setSrc((String) subres);

			} else if (subres instanceof JSONObject) {

				SubresourceConfig subresource = new SubresourceConfig();
				subresarr.add(subresource);

				JSONObject subresObj = (JSONObject) subres;
				String[] names = JSONObject.getNames(subresObj);
				for (String name : names) {
					String value = DataConverter.toString(subresObj.get(name));

					if (linkAttr.equalsIgnoreCase(name)) {
						subresource.setSrc(value);
					} else {
						subresource.setAttr(name, value);
					}
				}

				// An object with no link key, or an empty link value, aborts the whole parse with
				// a RuntimeException, which propagates out of the ClxConfig or XBConfig
				// constructor.
				if (subresource.getSrc() == null
						|| "".equals(subresource.getSrc())) {

					throw new RuntimeException(linkAttr
							+ " must be not empty.");
				}
			}
		}
	}


	/**
	 * Output keeps the input order, one link string per entry.
	 */
	static List<String> getSrcStrings(List<SubresourceConfig> subress) {

		List<String> srcs = new ArrayList<String>();

		for (SubresourceConfig config : subress) {
			String src = config.getSrc();
			srcs.add(src);
		}

		return srcs;
	}
	public List<String> getRuntimeLib() {
		return getSrcStrings(runtimelib);
	}
	public List<String> getCategorizedLib() {
		return getSrcStrings(categorizedLib);
	}
	public List<String> getRuntimeCSS() {
		return getSrcStrings(runtimecss);
	}

	/**
	 * Copies the list but shares the SubresourceConfig entries themselves.
	 */
	public List<SubresourceConfig> getRuntimeLibConfig() {
		return new ArrayList<SubresourceConfig>(runtimelib);
	}
	
	public List<SubresourceConfig> getCategorizedLibConfig() {
		return new ArrayList<SubresourceConfig>(categorizedLib);
	}
	
	public List<SubresourceConfig> getRuntimeCSSConfig() {
		return new ArrayList<SubresourceConfig>(runtimecss);
	}

	public String getDeployPath() {
		return deployPath;
	}
}
