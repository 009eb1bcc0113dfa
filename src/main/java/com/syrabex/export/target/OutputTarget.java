/*
 * Supplies the stream that an export writes its bytes into.
 */
package com.syrabex.export.target;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputTarget {

	OutputStream getOutputStream() throws IOException;

}
