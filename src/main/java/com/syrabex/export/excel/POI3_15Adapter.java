/*
 * Builds XSSF colors for POI 3.x, where the XSSFColor constructor takes a java.awt.Color directly;
 * one shared instance serves all callers.
 */
package com.syrabex.export.excel;

import java.awt.Color;
import java.lang.reflect.Constructor;

import org.apache.poi.xssf.usermodel.XSSFColor;

public class POI3_15Adapter implements POIVersionAdapter {
    private static final POIVersionAdapter instance=new POI3_15Adapter();
    
    public static POIVersionAdapter getInstance() {
        return instance;
    }
    
    
    
    private POI3_15Adapter() {
        super();
    }



    @Override
    public XSSFColor createXSSFColor(Color clr) {
        try {
            // The constructor is looked up by reflection, so this class compiles even against a
            // POI that lacks it.
            Constructor<XSSFColor> constructor=XSSFColor.class.getConstructor(Color.class);
            return constructor.newInstance(clr);
        }catch (RuntimeException e) {
            throw e;
        }catch (Exception e) {
            throw (new RuntimeException(e));
        }
    }

}
