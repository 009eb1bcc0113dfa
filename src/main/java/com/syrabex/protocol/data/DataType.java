/*
 * Fixed set of named type tokens that can be looked up by their short string. The private
 * constructor registers each instance in a static map, so only the three constants exist and
 * findDataType can turn a string back into one of them.
 */
package com.syrabex.protocol.data;

import java.util.HashMap;
import java.util.Map;

public class DataType {
    /**
     * Declared before the constants so the map already exists when their constructors register
     * themselves during class initialization.
     */
    private final static Map<String,DataType> dataTypes=new HashMap<String,DataType>();
    
    /**
     * Null or unregistered strings give the supplied default, e.g. "ds" gives DATASET while "xx"
     * gives defaultType.
     */
    public static DataType findDataType(String tp,DataType defaultType){
        if(tp==null){
            return defaultType;
        }
        DataType dataType=dataTypes.get(tp);
        if(dataType==null){
            return defaultType;
        }else{
            return dataType;
        }
    }
    
    public final static DataType UNKNOWN  = new DataType("unknown");
    public final static DataType DATASET  = new DataType("ds");
    public final static DataType DATAMAP  = new DataType("dm");
    private final String tp;
    private DataType(String tp){
        this.tp=tp;
        dataTypes.put(tp,this);
    }
    
    public int hashCode(){
        final int prime=31;
        int result=1;
        result=prime*result+ (tp==null?0:tp.hashCode());
        return result;
    }
    
    public boolean equals(Object obj){
        if(this==obj){
            return true;
        }
        if(obj==null){
            return false;
        }
        if(getClass()!=obj.getClass()){
            return false;
        }
        DataType other=(DataType) obj;
        if(tp==null){
            if(other.tp!=null){
                return false;
            }
        }else if(!tp.equals(other.tp)){
            return false;
        }
        return true;
    }
    
    /**
     * Case-sensitive comparison with the raw token, e.g. DATAMAP.equals("dm") is true,
     * DATAMAP.equals("DM") is false.
     */
    public boolean equals(String tp){
        return this.tp.equals(tp);
    }
    
    public String toString(){
        return "DataType [dataType="+tp+"]";
    }
}
