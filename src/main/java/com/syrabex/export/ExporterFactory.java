/*
 * Singleton factory that maps each export type to an exporter: getInstance returns the one shared
 * factory, and getExporter builds a new, unconfigured exporter on every call.
 */
package com.syrabex.export;

public class ExporterFactory {

	public enum EXPORTTYPE {
		CSV, XLS, XLSX, SXLSX, PDF
	}

	private static final ExporterFactory factory = new ExporterFactory();

	public static ExporterFactory getInstance() {
		return ExporterFactory.factory;
	}

	private ExporterFactory() {
	}

	public Exporter getExporter(EXPORTTYPE type) {

		// Every enum constant has its own case, so the default branch is reached by none of them;
		// a null type throws NullPointerException at the switch.
		switch (type) {
		case XLS:
			return new XLSExporter();
		case XLSX:
			return new XLSXExporter();
		case SXLSX:
			return new SXLSXExporter();
		case CSV:
			return new CSVExporter();
		case PDF:
			return new PDFExporter();
		default:
			return null;
		}

	}
}
