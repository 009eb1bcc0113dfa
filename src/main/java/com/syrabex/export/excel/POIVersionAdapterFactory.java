/*
 * Chooses the color adapter that matches the POI version found at run time.
 */
package com.syrabex.export.excel;

import org.apache.poi.Version;

public class POIVersionAdapterFactory {

    private POIVersionAdapterFactory() {
        super();
    }
    
    public static POIVersionAdapter getAdapter() {
        // Only the leading major number counts: a version starting with 3. or 4. picks an adapter,
        // and any other throws UnsupportedVersionException.
        String poiVersion=Version.getVersion();
        if (poiVersion.startsWith("3.")) {
            return POI3_15Adapter.getInstance();
        }else if (poiVersion.startsWith("4.")) {
            return POI4_0Adapter.getInstance();
        }else {
            throw new UnsupportedVersionException("Unsupport POI Version "+poiVersion);
        }
    }

}
