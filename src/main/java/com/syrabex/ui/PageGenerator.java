/*
 * Builds and streams the HTML bootstrap page for a client application. print checks the request
 * URI against the configured deploy paths and the optional URL suffix, and answers 404 when any
 * check fails. Otherwise it derives the app ID and the app's .clx.js path, then writes the cache
 * headers, custom headers and a head whose base href is the deploy path. The head also carries
 * meta and title tags, link and script tags for global and deploy-path resources, and an inline
 * doload function that the body's onload calls to pass parameters and run the app. One shared
 * instance keeps the lang, title mode, URL suffix and resource filters, and each setter changes
 * them for every later print.
 */
package com.syrabex.ui;

import com.syrabex.ClxConfig;
import com.syrabex.DefaultPageTitleType;
import com.syrabex.PageLoadingImageConfig;
import com.syrabex.SubresourceConfig;
import com.syrabex.XBConfig;
import org.json.JSONObject;
import com.syrabex.util.DataConverter;
import com.syrabex.util.MessageNameFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 리소스를 바인딩하는 기능을 제공하는 클래스
 *
 */
public class PageGenerator {
  private static PageGenerator instance;

  public static PageGenerator getInstance() {
    if (instance == null) {
      instance = new PageGenerator();
    }
    return instance;
  }

  /**
   * Fallback for the html lang attribute, used only when the PageConfig gives none; the empty
   * default writes lang="".
   */
  private String htmlLang = "";

  /**
   * Chooses the title when the PageConfig has none: NONE writes no title tag, EMPTY writes an
   * empty one, and any other value writes the app ID.
   */
  private DefaultPageTitleType titleType = DefaultPageTitleType.APPID;

  /**
   * When null, the whole path after the deploy path is the app ID; when set, request URIs must end
   * with it and it is cut off, so with .clx and deploy path /ctx/app/ a request for
   * /ctx/app/main.clx gives the ID main.
   */
  private String urlsuffix = null;

  /**
   * Optional; while null every runtime lib configured for the deploy path is loaded.
   */
  private RuntimeLibFilter runtimeLibFilter = null;

  /**
   * Optional; while null every runtime CSS configured for the deploy path is linked.
   */
  private RuntimeCSSFilter runtimeCSSFilter = null;

  /**
   * The {name} placeholders match the keys that createLinkTag puts into its map; {other} takes the
   * extra attributes from buildAttr, each with its own leading space.
   */
  private static final String LINK_PATTERN =
      "<link rel=\"{rel}\" media=\"{media}\" href=\"{href}\"{other}/>";

  /**
   * Filled from createScriptTag's map; {defer} carries the word defer only when the page loading
   * image is in use.
   */
  private static final String SCRIPT_PATTERN =
      "<script src=\"{src}\"{other} {defer}></script>";

  private PageGenerator() {
  }

  /**
   * html Lang Attribute
   * @param defaultLang  lang value
   */
  public void setHtmlLang(String defaultLang) {
    this.htmlLang = defaultLang;
  }

  /**
   * html Lang Attribute
   * @param defaultLang  locale
   */
  public void setHtmlLang(Locale defaultLang) {
    // Only the language part of the locale is kept, so a Korean locale for Korea becomes ko.
    this.htmlLang = defaultLang.getLanguage();
  }

  /**
   * 기본 타이틀 사용 방식을 설정한다.
   * @param titleType 기본 타이틀 사용 방식
   */
  public void setDefaultPageTitle(DefaultPageTitleType titleType) {
    this.titleType = titleType;
  }

  public void setURLSuffix(String urlsuffix) {
    this.urlsuffix = urlsuffix;
  }

  public void setRuntimeLibFilter(RuntimeLibFilter runtimeLibFilter) {
    this.runtimeLibFilter = runtimeLibFilter;
  }

  public void setRuntimeCSSFilter(RuntimeCSSFilter runtimeCSSFilter) {
    this.runtimeCSSFilter = runtimeCSSFilter;
  }

  /**
   * Used for the app script; with an empty context path nothing is stripped, so the result keeps
   * the context path and can be made relative to the deploy path, which also includes it.
   */
  private String getAppJSPath(String requestURI) {
    return getAppJSPath("", requestURI);
  }

  /**
   * Returns null when the URI lacks the URL suffix, which print turns into a 404. Example: context
   * /ctx, URI /ctx/app/main.clx and suffix .clx give /app/main.clx.js; with no suffix,
   * /ctx/app/main gives /app/main.clx.js.
   */
  private String getAppJSPath(String contextPath, String requestURI) {
    if (requestURI == null) {// requestURI 값이 null
      return null;
    }

    // An empty or root context path has nothing to strip.
    if (contextPath != null && !"".equals(contextPath) && !"/".equals(contextPath)) {
      if (requestURI.startsWith(contextPath)) {
        requestURI = requestURI.substring(contextPath.length());
      }
    }

    if (this.urlsuffix == null) {
      return requestURI + ".clx.js";
    } else {
      if (!requestURI.endsWith(this.urlsuffix)) {
        return null;
      }
      String appjspath =
          requestURI.substring(0, requestURI.length() - this.urlsuffix.length());
      return appjspath + ".clx.js";
    }
  }

  /**
   * Returns null when either input is null or the suffix does not match. Example: deploy path
   * /ctx/app (a trailing slash is added), URI /ctx/app/sub/main.clx and suffix .clx give sub/main.
   */
  private String getAppID(String deployPath, String requestURI) throws UnsupportedEncodingException {
    if (requestURI == null) {// requestURI 값이 null
      return null;
    }
    
    if (deployPath == null) {
      return null;
    }
    
    if (!deployPath.endsWith("/")) {
      deployPath += "/";
    }
    if (requestURI.startsWith(deployPath)) {
      requestURI = requestURI.substring(deployPath.length());
    }
    String appid = null;
    if (this.urlsuffix != null) {
      if (!requestURI.endsWith(this.urlsuffix)) {
        return null;
      }
      appid = requestURI.substring(0, requestURI.length() - this.urlsuffix.length());
    } else {
      appid = requestURI;
    }
    // Drops one leading dot or slash, so /main and .main both become main.
    if (appid.startsWith(".") || appid.startsWith("/")) {
      appid = appid.substring(1);
    }
    // Each segment is URL-decoded on its own, so an encoded slash (%2F) inside a segment becomes a
    // literal slash in the ID. A plus sign in a path stays a plus sign.
    String[] paths = appid.split("[/]");
    // Replacing + with %2B before decoding is what stops URLDecoder from turning it into a space.
    StringBuilder decodedAppId = new StringBuilder(URLDecoder.decode(paths[0].replace("+", "%2B"), "UTF-8"));
    for(int i=1; i < paths.length; i++) {
      decodedAppId.append("/").append(URLDecoder.decode(paths[i].replace("+", "%2B"), "UTF-8"));
    }
    return decodedAppId.toString();
  }

  /**
   * Cleopatra 어플리케이션을 배포한다.
   */
  public void print(
    HttpServletRequest request,
    HttpServletResponse response) throws IOException {
    String requestURI = request.getRequestURI();
    // The cast selects the Map overload, since a bare null would match both the Map and the
    // PageConfig overloads.
    this.print(request, response, requestURI, (Map<String, ?>) null);
  }

  /**
   * Cleopatra 어플리케이션을 배포한다.
   */
  public void print(
    HttpServletRequest request,
    HttpServletResponse response,
    PageConfig config) throws IOException {
    String requestURI = request.getRequestURI();
    this.print(request, response, requestURI, (Map<String, ?>) null, config);
  }

  /**
   * Cleopatra 어플리케이션을 배포한다.
   */
  public void print(
    HttpServletRequest request,
    HttpServletResponse response,
    Map<String, ?> params) throws IOException {
    String requestURI = request.getRequestURI();
    this.print(request, response, requestURI, params);
  }

  /**
   * Cleopatra 어플리케이션을 배포한다.
   */
  public void print(
    HttpServletRequest request,
    HttpServletResponse response,
    Map<String, ?> params,
    PageConfig config) throws IOException {
    String requestURI = request.getRequestURI();
    this.print(request, response, requestURI, params, config);
  }

  /**
   * Cleopatra 어플리케이션을 배포한다.
   *
   * @param request app.jsp를 요청하였을 때 전달되는 request
   * @param response app.jsp 를 요청하였을 때 응답하는 response
   * @param requestURI 어플리케이션 URL
   * @throws IOException
   */
  public void print(
    HttpServletRequest request,
    HttpServletResponse response,
    String requestURI) throws IOException {
    this.print(request, response, requestURI, (Map<String, ?>) null);
  }

  /**
   * Cleopatra 어플리케이션을 배포한다.
   *
   * @param request app.jsp를 요청하였을 때 전달되는 request
   * @param response app.jsp 를 요청하였을 때 응답하는 response
   * @param requestURI 어플리케이션 URL
   * @throws IOException
   */
  public void print(
    HttpServletRequest request,
    HttpServletResponse response,
    String requestURI,
    PageConfig config) throws IOException {
    this.print(request, response, requestURI, (Map<String, ?>) null, config);
  }

  /**
   * Cleopatra 어플리케이션을 배포한다.
   * 
   * @param request app.jsp를 요청하였을 때 전달되는 request
   * @param response app.jsp 를 요청하였을 때 응답하는 response
   * @param requestURI 어플리케이션 URL
   * @param params 어플리케이션 파라미터
   * @throws IOException
   */
  public void print(
    HttpServletRequest request,
    HttpServletResponse response,
    String requestURI,
    Map<String, ?> params) throws IOException {
    // A null config is replaced by a default PageConfig in the full overload.
    this.print(request, response, requestURI, params, null);
  }

  /**
   * Cleopatra 어플리케이션을 배포한다.
   * 
   * @param request app.jsp를 요청하였을 때 전달되는 request
   * @param response app.jsp 를 요청하였을 때 응답하는 response
   * @param requestURI 어플리케이션 URL
   * @param params 어플리케이션 파라미터
   * @throws IOException
   */
  public void print(
    HttpServletRequest request,
    HttpServletResponse response,
    String requestURI,
    Map<String, ?> params,
    PageConfig config) throws IOException {
    // After this the config is never null, so the code below reads it without checks.
    if (config == null) {
      config = new PageConfig();
    }

    String contextPath = request.getContextPath();
    // An empty context path, for an application at the server root, is treated as / so the prefix
    // check and deploy-path search have a slash to match.
    if (contextPath == null || "".equals(contextPath)) {
      contextPath = "/";
    }

    // A URI given without the context path, such as /app/main with context /ctx, becomes
    // /ctx//app/main and then /ctx/app/main once the next line collapses repeated slashes.
    if (!requestURI.startsWith(contextPath)) {
      requestURI = contextPath + "/" + requestURI;
    }
    requestURI = requestURI.replaceAll("[/]+", "/");
    // All three lookups return before any header or body is written, so a 404 leaves the response
    // otherwise untouched.
    String deployPath = searchDeployPath(contextPath, requestURI);
    if (deployPath == null) {// 배포 경로에 속하지 않음
      response.sendError(404);
      return;
    }
    String appjspath = getAppJSPath(contextPath, requestURI);
    if (appjspath == null) {// URL 접미사가 일치하지 않음
      response.sendError(404);
      return;
    }
    String appID = getAppID(deployPath, requestURI);
    if (appID == null) {
      response.sendError(404);
      return;
    }
  
    ServletContext context = XBConfig.getServletContext();
    XBConfig xbConfig = XBConfig.getInstance();
    
    PageLoadingImageConfig pageLoadingImage = xbConfig.getPageLoadingImageConfig();
    // The loading image is drawn, and every script tag gets defer, only when the configured image
    // is valid; addResource reads the same flag again.
    boolean deferLoad = pageLoadingImage.isValid();

    request.setCharacterEncoding("utf-8");

    response.setContentType("text/html;charset=utf-8");
    response.setCharacterEncoding("utf-8");

    boolean cacheAllowed = xbConfig.isAllowCache();
    // With caching off these headers ask the browser not to reuse the page, and addResource also
    // appends a random p= parameter to every resource URL.
    if (!cacheAllowed) {
      // force expires.
      response.setHeader("Cache-Control", "no-cache");
      response.setHeader("Pragma", "no-cache, no-store, must-revalidate");
      response.setHeader("Expires", "-1");
    }

    response.setHeader("X-UA-Compatible", "IE=edge");

    // Runs after the built-in headers and uses addHeader, so a custom header adds values beside
    // any default of the same name instead of replacing it; headers must all be set before the
    // output stream is written.
    Iterator<PageConfig.ResponseHeader> customHeader = config.getAllHeaders();
    while (customHeader.hasNext()) {
      PageConfig.ResponseHeader header = customHeader.next();
      String headerName = header.getName();

      Iterator<String> headerValues = header.getValues();
      while (headerValues.hasNext()) {
        String headerValue = headerValues.next();
        response.addHeader(headerName, headerValue);
      }
    }

    ServletOutputStream out = response.getOutputStream();

    out.print("<!DOCTYPE html>");
    out.print("<html lang=\"");
    // A lang from the PageConfig wins over the instance default.
    if(config.getHtmlLang() != null) {
      out.print(config.getHtmlLang());
    } else {
      out.print(this.htmlLang);
    }
    out.print("\" style=\"width:100%;height:100%;\">");

    out.print("<head>");

    // The base href is the deploy path, so every relative URL written later resolves from the
    // deploy directory.
    out.print("<base href=\"" + deployPath + "\" />");
    out.print("<meta charset=\"utf-8\"/>");

    // The default viewport is written only when the config supplies no viewport meta of its own.
    if (!config.hasMeta("viewport")) {
      out.print("<meta name=\"viewport\" content=\"user-scalable=1, initial-scale=1.0, width=device-width\" />");
    }

    Iterator<PageConfig.MetaTag> metaTags = config.getAllMetas();
    while (metaTags.hasNext()) {
      PageConfig.MetaTag metaTag = metaTags.next();
      // Names and properties are written as given; only content has its double quotes escaped,
      // as &quot;.
      String meta = "<meta ";
      if (metaTag.getName() != null) {
        meta += "name=\"" + metaTag.getName() + "\" ";
      }
      if (metaTag.getProperty() != null) {
        meta += "property=\"" + metaTag.getProperty() + "\" ";
      }
      if (metaTag.getContent() != null) {
        meta += "content=\"" + metaTag.getContent().replaceAll("[\"]", "&quot;") + "\" ";
      }
      meta += "/>";
      // Text that may hold non-Latin characters is written as UTF-8 bytes, because
      // ServletOutputStream.print(String) handles only single-byte characters; fixed markup uses
      // print.
      out.write(meta.getBytes("UTF-8"));
    }
    out.print("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />");

    String title = config.getTitle();
    // A non-empty title from the config wins; only a null or empty one falls back to titleType.
    if (title == null || "".equals(title)) {
      switch (this.titleType) {
        case NONE:
          break;
        case EMPTY:
          out.print("<title></title>");
          break;
        // Covers APPID, the default, and any other type: the decoded app ID is used, escaped for
        // HTML.
        default:
          out.print("<title>");
          out.write(encodeForHTML(appID).getBytes("UTF-8"));
          out.print("</title>");
          break;
      }
    } else {
      out.print("<title>");
      out.write(encodeForHTML(title).getBytes("UTF-8"));
      out.print("</title>");
    }

    // Resource tags go inside the head, so styles and libraries are requested before the body and
    // its onload handler.
    addResource(context, request, out, params, deployPath, requestURI, appID, cacheAllowed);

    out.print("</head>");

    // doload is defined by the inline script that addResource writes into the head.
    out.print("<body onload=\"javascript:doload();\" style=\"width:100%;height:100%;\">");
    
    // The image is centred by moving it up and left by half its size from the middle; Math.floor
    // returns a double, so a 64-pixel height yields calc(50% - 32.0px).
    if (deferLoad) {
      out.print(new StringBuilder()
          .append("<img id=\"pageLoadingImage\" style=\"position:absolute;top:calc(50% - ")
          .append(Math.floor(pageLoadingImage.getHeight() / 2))
          .append("px);left:calc(50% - ")
          .append(Math.floor(pageLoadingImage.getWidth() / 2))
          .append("px);width:")
          .append(pageLoadingImage.getWidth())
          .append("px;height:")
          .append(pageLoadingImage.getHeight())
          .append("px\" src=\"")
          .append(pageLoadingImage.getSrc())
          .append("\"")
          .append(" alt=\"Loading Image\"/>")
          .toString());
    }

    out.print("</body>");

    out.print("</html>");
  }

  /**
   * Returns the first configured deploy path that prefixes the URI, with the context path and a
   * trailing slash, so configuration order decides between overlapping paths. Example: context /
   * and deploy path app give //app/, collapsed to /app/.
   */
  private String searchDeployPath(String contextPath, String requestURI) {
    XBConfig xbConfig = XBConfig.getInstance();
    List<String> deployPaths = xbConfig.getDeployPath();

    for (int i = 0; i < deployPaths.size(); i++) {
      String uri = contextPath + "/" + deployPaths.get(i) + "/";
      uri = uri.replaceAll("[/]+", "/");
      if (uri != null && requestURI.startsWith(uri)) {
        return uri;
      }
    }
    return null;
  }

  //======================================================================
  // Subresource 관련 로직
  //======================================================================
  private static final Set<String> RES_BOOL_ATTRS = new HashSet<>();

  static {
    // Boolean attributes, matched case-insensitively by buildAttr, are written as a bare name when
    // their value converts to true and left out otherwise.
    RES_BOOL_ATTRS.add("async");
    RES_BOOL_ATTRS.add("defer");
    RES_BOOL_ATTRS.add("nomodule");
    RES_BOOL_ATTRS.add("disabled");
  }

  /**
   * Matches ${name} where the name is letters, digits, underscores or hyphens in any case; an
   * empty ${} also matches.
   */
  private static final Pattern ENV_PATTERN = Pattern.compile("[$][{][a-z0-9_-]*[}]", Pattern.CASE_INSENSITIVE);

  /**
   * The unchecked cast only widens the map's value type so it can be handed to MessageNameFormat.
   */
  @SuppressWarnings("unchecked")
  private String bindResource(String pattern, Map<String, ? extends Object> data) {
    MessageNameFormat format = new MessageNameFormat(pattern);
    return format.format((Map<String, Object>) data);
  }

  /**
   * Removes rel and media from data so buildAttr does not write them a second time, defaulting
   * them to stylesheet and all; data is changed in place. Example: rel=preload plus
   * crossorigin=anonymous gives rel="preload" media="all" followed by crossorigin="anonymous".
   */
  @SuppressWarnings("unchecked")
  private String createLinkTag(String href, Map<String, ? extends Object> data) {
    Map<String, Object> param = new HashMap<>();
    param.put("rel", data.containsKey("rel") ? data.remove("rel") : "stylesheet");
    param.put("media", data.containsKey("media") ? data.remove("media") : "all");
    param.put("href", href);

    param.put("other", buildAttr((Set<Map.Entry<String, String>>) (Set<?>) data.entrySet()));
    return bindResource(LINK_PATTERN, param);
  }

  /**
   * defer comes only from deferLoad; a configured defer entry is removed so it is neither written
   * twice nor able to turn deferral on by itself, and the other entries go into {other}.
   */
  @SuppressWarnings("unchecked")
  private String createScriptTag(String src, Map<String, ? extends Object> data, boolean deferLoad) {
    Map<String, Object> param = new HashMap<>();
    param.put("src", src);
    if (deferLoad) {
      param.put("defer", "defer");
    }
    data.remove("defer");

    param.put("other", buildAttr((Set<Map.Entry<String, String>>) (Set<?>) data.entrySet()));
    return bindResource(SCRIPT_PATTERN, param);
  }

  /**
   * Writes, in this order, global CSS, deploy-path CSS, global libs, deploy-path libs, the app
   * script and the inline doload script; scripts run in document order with or without defer, so
   * libraries are ready before the app script runs.
   */
  private void addResource(
    ServletContext servletContext,
    HttpServletRequest request,
    ServletOutputStream out,
    Map<String, ?> params,
    String deploypath,
    String requestURI,
    String appID,
    boolean cacheAllowed) throws IOException {
    XBConfig xbConfig = XBConfig.getInstance();
    
    PageLoadingImageConfig pageLoadingImage = xbConfig.getPageLoadingImageConfig();
    boolean deferLoad = pageLoadingImage.isValid();

    // Math.random gives each page a new value, so with caching off every resource URL differs from
    // the previous load.
    String cacheParam = cacheAllowed ? "" : "p=" + Math.random();

    List<SubresourceConfig> globalcss = xbConfig.getRuntimeCSSConfig();
    List<SubresourceConfig> globallib = xbConfig.getRuntimeLibConfig();
    // Global resources are resolved against the servlet context path, deploy-path resources
    // against the deploy path itself.
    String contextPath = servletContext.getContextPath();
    // When this is null only the global resources, the app script and doload are written.
    ClxConfig clxConfig = xbConfig.getClxConfig(deploypath);
    for (int i = 0; i < globalcss.size(); i++) {
      SubresourceConfig subres = globalcss.get(i);
      String relativePath =
        createRelativePath(deploypath, contextPath, subres.getSrc(), servletContext, request);
      out.print(createLinkTag(addURLParam(relativePath, cacheParam), subres.getAttrMap()));
    }

    if (clxConfig != null) {
      List<SubresourceConfig> filteredCSS = null;
      List<SubresourceConfig> runtimeCSS = clxConfig.getRuntimeCSSConfig();    
      if (this.runtimeCSSFilter == null) {
        filteredCSS = runtimeCSS;
      } else {
        // Keyed by src, so duplicate srcs keep only the last config; the configured order is
        // kept.
        Map<String, SubresourceConfig> resourceMap = getSrcMap(runtimeCSS);
        List<String> localCSS = new ArrayList<String>(resourceMap.keySet());
  
        // The filter may drop, reorder or add srcs; a src it adds that has no config gets a new
        // SubresourceConfig built from the src alone.
        localCSS = this.runtimeCSSFilter.filterRuntimeCSS(servletContext, request, localCSS);
        filteredCSS = new ArrayList<SubresourceConfig>();
        for (String src : localCSS) {
          SubresourceConfig srcConfig = resourceMap.get(src);
          if (srcConfig == null) {
            srcConfig = new SubresourceConfig(src);
          }
          filteredCSS.add(srcConfig);
        }
      }
      
      for (int i = 0; i < filteredCSS.size(); i++) {
        SubresourceConfig subres = filteredCSS.get(i);
        String relativePath =
          createRelativePath(deploypath, deploypath, subres.getSrc(), servletContext, request);
  
        out.print(createLinkTag(addURLParam(relativePath, cacheParam), subres.getAttrMap()));
      }
    }

    for (int i = 0; i < globallib.size(); i++) {
      SubresourceConfig subres = globallib.get(i);
      String relativePath =
        createRelativePath(deploypath, contextPath, subres.getSrc(), servletContext, request);
      out.print(createScriptTag(
        addURLParam(relativePath, cacheParam),
        subres.getAttrMap(),
        deferLoad));
    }

    if (clxConfig != null) {
      List<SubresourceConfig> filteredLib = null;
      List<SubresourceConfig> runtimeLib = clxConfig.getRuntimeLibConfig();      
      if (this.runtimeLibFilter == null) {
        filteredLib = runtimeLib;
      } else {
        // Categorized libs are offered to the filter but are loaded only when it returns their
        // srcs.
        List<SubresourceConfig> categorizedLib = clxConfig.getCategorizedLibConfig();
        Map<String, SubresourceConfig> runtimeLibMap = getSrcMap(runtimeLib);
        Map<String, SubresourceConfig> categorizedLibMap = getSrcMap(categorizedLib);
  
        List<String> localLib =
          this.runtimeLibFilter.filterRuntimeLib(
            servletContext,
            request,
            new ArrayList<String>(runtimeLibMap.keySet()),
            new ArrayList<String>(categorizedLibMap.keySet()));
        
        // A null result means no filtering: every runtime lib is loaded in configured order.
        if (localLib == null) {
          localLib = new ArrayList<String>(runtimeLibMap.keySet());
        }
        
        filteredLib = new ArrayList<SubresourceConfig>();
        for (String src : localLib) {
          // A src is looked up in the runtime libs first and then in the categorized ones, so a
          // src found in both uses the runtime config.
          if (runtimeLibMap.containsKey(src)) {
            filteredLib.add(runtimeLibMap.get(src));
          } else {
            if (categorizedLibMap.containsKey(src)) {
              filteredLib.add(categorizedLibMap.get(src));
            } else {
              filteredLib.add(new SubresourceConfig(src));
            }
          }
        }
      }
      
      for (int i = 0; i < filteredLib.size(); i++) {
        SubresourceConfig subres = filteredLib.get(i);
        String relativePath =
          createRelativePath(deploypath, deploypath, subres.getSrc(), servletContext, request);
  
        out.print(createScriptTag(
          addURLParam(relativePath, cacheParam),
          subres.getAttrMap(),
          deferLoad));
      }
    }

    // The app script path is absolute, so it takes the overload without a base path and is made
    // relative to the deploy directory like the other resources.
    String appjspath = getAppJSPath(requestURI);
    appjspath = createRelativePath(deploypath, appjspath, servletContext, request);
    // The empty map gives the app script no extra attributes; it is deferred together with the
    // libraries when deferLoad is set.
    out.print(createScriptTag(
      addURLParam(appjspath, cacheParam),
      Collections.<String, String>emptyMap(),
      deferLoad));

    out.print("<script>");
    out.print("function doload() {");
    // The loading image is removed first, before parameters are passed and the app starts.
    if (deferLoad) {
      out.print("var pli = document.getElementById(\"pageLoadingImage\");");
      out.print("if(pli) {");
      out.print("pli.parentNode.removeChild(pli);");
      out.print("}");
    }
    addParameters(out, params);
    out.print("cpr.core.Platform.INSTANCE.lookup(\"");
    // The app ID comes from the URL, so it is escaped for a double-quoted JavaScript string before
    // being placed in the script.
    out.write(encodeForJSString(appID).getBytes("UTF-8"));
    out.print("\").createNewInstance().run();");
    out.print("}");
    out.print("</script>");
  }

  /**
   * Writes nothing for a null or empty map, so initParameter is called only when there are
   * parameters; the map is serialized with JSONObject and written as UTF-8 bytes.
   */
  private void addParameters(ServletOutputStream out, Map<String, ?> params) throws IOException {
    if (params == null) return;
    if (params.size() == 0) return;

    JSONObject jsonParameters = new JSONObject(params);
    out.print("cpr.core.Platform.INSTANCE.initParameter(");
    out.write(jsonParameters.toString().getBytes("UTF-8"));
    out.print(");");
  }

  // url 에 파라미터를 추가하는 함수
  private String addURLParam(String url, String paramString) {
    // Examples with p=0.5: a.js gives a.js?p=0.5, a.js?v=1 gives a.js?v=1&p=0.5, and a.js? gives
    // a.js?p=0.5; an empty parameter leaves the URL unchanged.
    if (paramString == null || "".equals(paramString)) {
      return url;
    }
    if (url.endsWith("?") || url.endsWith("&")) {
      return url + paramString;
    } else if (url.indexOf("?") > -1) {
      return url + "&" + paramString;
    } else {
      return url + "?" + paramString;
    }
  }

  /**
   * Makes an already absolute target, such as the app script path, relative to the directory of
   * fromPath.
   */
  private String createRelativePath(
    String fromPath,
    String toPath,
    ServletContext context,
    HttpServletRequest request) {
    // Cuts everything after the last slash, so the deploy path /ctx/app/ becomes the directory
    // /ctx/app.
    fromPath = fromPath.substring(0, fromPath.lastIndexOf("/"));
    toPath = setEnv(toPath, context, request);
    toPath = toPath.replaceAll("[/]+", "/");
    return getRelativePath(fromPath, toPath, "/");
  }

  /**
   * Targets starting with http, which includes https, are returned as they are; others are joined
   * to basePath first. Example: deploy path /ctx/app/, base /ctx and src lib/a.js give
   * /ctx/lib/a.js, returned as ../lib/a.js.
   */
  private String createRelativePath(
    String fromPath,
    String basePath,
    String toPath,
    ServletContext context,
    HttpServletRequest request) {
    fromPath = fromPath.substring(0, fromPath.lastIndexOf("/"));
    // Substitution runs before the http check, so a ${...} that expands to an absolute URL is
    // written unchanged.
    toPath = setEnv(toPath, context, request);
    String relativePath = null;
    if (!toPath.startsWith("http")) {
      toPath = basePath + "/" + toPath;
      toPath = toPath.replaceAll("[/]+", "/");
      relativePath = getRelativePath(fromPath, toPath, "/");
    } else {
      relativePath = toPath;
    }
    return relativePath;
  }

  private String getPath(List<String> pathStack) {
    return getPath(pathStack, '/');
  }

  /**
   * Joins the tokens with the separator; an empty list gives an empty string.
   */
  private String getPath(List<String> pathStack, char separatorChar) {
    StringBuffer buffer = new StringBuffer();
    Iterator<String> iter = pathStack.iterator();
    if (iter.hasNext()) {
      buffer.append(iter.next());
    }
    while (iter.hasNext()) {
      buffer.append(separatorChar);
      buffer.append(iter.next());
    }
    return buffer.toString();
  }

  /**
   * Copies the text between matches and replaces each ${key} with getEnv's value; a null path is
   * returned as null. Example: lib/${ver}/a.js with a request attribute ver of 2 gives lib/2/a.js.
   */
  private String setEnv(
    String path,
    ServletContext context,
    HttpServletRequest request) {
    if (path == null) {
      return path;
    }
    Matcher matcher = ENV_PATTERN.matcher(path);

    if (matcher == null) {
      return path;
    }
    StringBuffer result = new StringBuffer();
    int before = 0;
    while (matcher.find()) {
      String group = matcher.group();
      int start = matcher.start();
      int end = matcher.end();

      if (before < start) {
        result.append(path.substring(before, start));
      }

      // Strips the leading ${ and the closing } to leave the key.
      group = group.substring(2, group.length() - 1);

      String envvalue = getEnv(group, context, request);
      result.append(envvalue);

      before = end;
    }

    // Appends any text after the last match; when nothing matched, this copies the whole path.
    if (before <= (path.length() - 1)) {
      result.append(path.substring(before));
    }

    return result.toString();
  }

  /**
   * A request attribute wins over a servlet context attribute of the same name; when neither
   * exists the bare key is returned, so an unset ${ver} becomes ver.
   */
  private String getEnv(
    String key,
    ServletContext context,
    HttpServletRequest request) {
    Object value = request.getAttribute(key);
    if (value == null) {
      value = context.getAttribute(key);
    }
    if (value != null) {
      return value.toString();
    } else {
      return key;
    }
  }

  /**
   * Both paths are split on pathSeparator, which String.split treats as a regex. When the first
   * tokens differ, as for one absolute and one relative path, the target is joined back and
   * returned. Otherwise one .. is added per source token after the shared prefix, then the rest of
   * the target: /ctx/app to /ctx/lib/a.js shares the tokens "" and ctx, giving ../lib/a.js.
   */
  public String getRelativePath(
    String fromDir,
    String toFile,
    String pathSeparator) {
    String[] fromPathStack = fromDir.split(pathSeparator);
    String[] toPathStack = toFile.split(pathSeparator);
    if (0 < toPathStack.length && 0 < fromPathStack.length) {
      if (!fromPathStack[0].equals(toPathStack[0]))
        return getPath(Arrays.asList(toPathStack));
    } else {
      return getPath(Arrays.asList(toPathStack));
    }
    int minLength = Math.min(fromPathStack.length, toPathStack.length);
    // Starts at 1 because the first tokens were just found equal.
    int same = 1; // first token is identical
    for (; same < minLength; same++) {
      if (!fromPathStack[same].equals(toPathStack[same]))
        break;
    }
    List<String> relativePathStack = new ArrayList<String>();
    for (int i = same; i < fromPathStack.length; i++) {
      relativePathStack.add("..");
    }
    for (int i = same; i < toPathStack.length; i++) {
      relativePathStack.add(toPathStack[i]);
    }
    return getPath(relativePathStack);
  }

  /**
   * LinkedHashMap keeps each src at its first position while a later duplicate replaces its
   * config.
   */
  private Map<String, SubresourceConfig> getSrcMap(List<SubresourceConfig> subress) {
    Map<String, SubresourceConfig> srcMap = new LinkedHashMap<>();
    for (SubresourceConfig config : subress) {
      srcMap.put(config.getSrc(), config);
    }
    
    return srcMap;
  }
  
  /**
   * Each attribute is written with a leading space; a null value gives a bare attribute name.
   */
  private String buildAttr(Set<Map.Entry<String, String>> attrs) {
    StringBuilder attrSrc = new StringBuilder();
    for (Map.Entry<String, String> attr : attrs) {
      String name = attr.getKey();
      String value = attr.getValue();
      if (RES_BOOL_ATTRS.contains(name.toLowerCase())) {
        if (DataConverter.toBoolean(value, false)) {
          attrSrc.append(" ").append(name);
        }
        continue;
      }
      
      attrSrc.append(" ").append(name);
      if (value != null) {
        attrSrc.append("=\"").append(value).append("\"");
      }
    }
    return attrSrc.toString();
  }
  
  private String encodeForHTML(String text) {
    if(text == null || "".equals(text)) {
      return "";
    }
    
    // The ampersand is replaced first so the ampersands of the &gt; and &lt; entities added next
    // are not escaped again.
    text = text.replaceAll("[&]", "&amp;");
    text = text.replaceAll("[>]", "&gt;");
    text = text.replaceAll("[<]", "&lt;");
    return text;
  }

  // script 태그 안의 자바스크립트 문자열 리터럴에 넣을 값을 이스케이프한다.
  private String encodeForJSString(String text) {
    if(text == null || "".equals(text)) {
      return "";
    }

    text = text.replace("\\", "\\\\");
    text = text.replace("\"", "\\\"");
    text = text.replace("<", "\\u003c");
    text = text.replace("\n", "\\n");
    text = text.replace("\r", "\\r");
    return text;
  }
}
