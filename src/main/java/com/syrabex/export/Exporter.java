/*
 * Contract for writing a DataSource to an OutputTarget in some output format, reporting failures
 * as IOException.
 */
package com.syrabex.export;

import com.syrabex.export.source.DataSource;
import com.syrabex.export.target.OutputTarget;

import java.io.IOException;

public interface Exporter {
	
	public void export(DataSource dataSource, OutputTarget target)
			throws IOException;
	
	
}
