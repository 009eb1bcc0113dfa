/*
 * Builds XSSF colors for POI 4.x from the red, green and blue parts of a java.awt.Color, through
 * the constructor that takes a byte array and a color map; one shared instance serves all callers.
 */
package com.syrabex.export.excel;

import java.awt.Color;
import java.lang.reflect.Constructor;

import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;

public class POI4_0Adapter implements POIVersionAdapter {
    private static final POIVersionAdapter instance=new POI4_0Adapter();
    
    public static POIVersionAdapter getInstance() {
        return instance;
    }
    
    
    
    private POI4_0Adapter() {
        super();
    }



    @Override
    public XSSFColor createXSSFColor(Color clr) {
        // Alpha is dropped. Each channel from 0 to 255 is cast to a byte, so 200 is stored as -56
        // with the same bits.
        byte[] color=new byte[] {(byte)clr.getRed(),(byte)clr.getGreen(),(byte)clr.getBlue()};
        // A new default color map is made on each call.
        DefaultIndexedColorMap map=new DefaultIndexedColorMap();
        try {
            // Reflection keeps this class compilable against a POI without this constructor;
            // failures are handled as in the 3.x adapter.
            Constructor<XSSFColor> constructor=XSSFColor.class.getConstructor(byte[].class,IndexedColorMap.class);
            return constructor.newInstance(color,map);
        }catch (RuntimeException e) {
            throw e;
        }catch (Exception e) {
            throw (new RuntimeException(e));
        }
    }

}
