/*
 * A Spring MVC controller with five demo endpoints. `data` and `tsv` copy what the bound
 * DataRequest received into its response model, then return a view that renders the request as
 * JSON or TSV. `fail` returns a JSON view built with `false` and a one-entry message map instead
 * of echoed data. `page` renders a UI page with the user's name. `export` takes sheets from the
 * request body and writes them straight to the response as a file in the requested format.
 */
package com.syrabex.example;

import com.syrabex.export.ExporterFactory;
import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.JSONDataSourceBuilder;
import com.syrabex.export.target.StreamOutputTarget;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.spring.JSONDataView;
import com.syrabex.spring.TSVDataView;
import com.syrabex.spring.UIView;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;

@Controller
public class DemoController {

	@RequestMapping("/data.do")
	public View data(DataRequest dataRequest) {
		// The echo must run before the view is returned, because it fills the DataRequest's
		// response model with the parameters, request object, group rows and uploaded file names.
		EchoServlet.echo(dataRequest);
		return new JSONDataView();
	}

	@RequestMapping("/tsv.do")
	public View tsv(DataRequest dataRequest) {
		EchoServlet.echo(dataRequest);
		return new TSVDataView();
	}

	@RequestMapping("/fail.do")
	public View fail(DataRequest dataRequest) {
		// The explicit type arguments make this a Map<String, Object> rather than a Map<String,
		// String>; the map is a single-entry, unmodifiable map.
		Map<String, Object> metadata = Collections.<String, Object>singletonMap("message", "nothing to save");
		return new JSONDataView(false, metadata);
	}

	@RequestMapping("/page.do")
	public View page(@RequestParam(value = "user", defaultValue = "guest") String user) {
		// A missing "user" parameter becomes "guest". It is passed to the page as the only model
		// entry.
		return new UIView("/app/main.clx", Collections.singletonMap("user", user));
	}

	/**
	 * Exports the sheets in the request object (the JSON body's "reqObj", or the form field
	 * "_JSONOBJ_") in the format named by "format": CSV, XLS, XLSX, SXLSX or PDF.
	 */
	@RequestMapping("/export.do")
	public void export(@RequestParam("format") String format,
			@RequestParam(value = "stream", defaultValue = "false") boolean stream,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Upper-casing lets "xlsx" match XLSX. A name with no matching constant makes valueOf
		// throw IllegalArgumentException before anything is written.
		ExporterFactory.EXPORTTYPE type = ExporterFactory.EXPORTTYPE.valueOf(format.toUpperCase());
		// Both builders read the same request body under the source name "report"; the "stream"
		// parameter only picks which kind of DataSource reads it.
		DataSource dataSource = stream ? JSONDataSourceBuilder.buildStream(request, "report")
				: JSONDataSourceBuilder.build(request, "report");
		// SXLSX still produces an .xlsx file, so it gets that extension; every other type uses its
		// lower-cased name, e.g. XLS gives "xls".
		String extension = type == ExporterFactory.EXPORTTYPE.SXLSX ? "xlsx" : type.name().toLowerCase();
		// Only PDF and CSV get their own media types; XLS, XLSX and SXLSX are all sent as
		// application/octet-stream.
		response.setContentType(type == ExporterFactory.EXPORTTYPE.PDF ? "application/pdf"
				: type == ExporterFactory.EXPORTTYPE.CSV ? "text/csv; charset=utf-8" : "application/octet-stream");
		// The headers are set before the exporter writes, because they can no longer change once
		// output has committed the response.
		response.setHeader("Content-Disposition", "attachment; filename=\"report." + extension + "\"");
		ExporterFactory.getInstance().getExporter(type).export(dataSource, new StreamOutputTarget(response.getOutputStream()));
	}
}
