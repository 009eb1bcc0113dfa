/*
 * Holds one request's decoded input: a JSON request object, named parameters that each map to an
 * array of string values, parameter groups keyed by their id, and uploaded files keyed by
 * parameter name, plus a ResponseModel that collects the reply. Subclasses fill it through the
 * protected setters; callers then read parameters as single or multiple values, read files as File
 * or raw objects, and write results through setResponse and setMetadata. Every map is a plain
 * HashMap, so the order of names and groups is not defined and nothing here is synchronized.
 */
package com.syrabex.protocol.data;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DataRequest {
    public static final String DATAREQUEST_ATTRNM = "com.syrabex.data_request";
    private JSONObject reqObject;
    /**
     * Each name maps to an array; a null or empty array counts as "no value" for getParameter and
     * getSingleValueMap.
     */
    private Map<String,String[]> parameters = new HashMap<String,String[]>();
    private Map<String,ParameterGroup> parameterGroups = new HashMap<String,ParameterGroup>();
    private Map<String,UploadFile[]> files = new HashMap<String,UploadFile[]>();
    private ResponseModel responseModel = new ResponseModel();

    protected void setRequestObject(JSONObject reqObject){
        this.reqObject=reqObject;
    }
    
    protected void putParameters(String parameterName,String[] values){
        parameters.put(parameterName,values);
    }

    protected void putFile(String parameterName,UploadFile[] values){
        files.put(parameterName,values);
    }

    /**
     * A null group is ignored here, while putParameterGroup throws on null; a group whose id is
     * already present replaces the stored one.
     */
    protected void addParameterGroup(ParameterGroup paramGroup) {
        if(paramGroup == null) {
            return;
        }
        parameterGroups.put(paramGroup.getId(), paramGroup);
    }

    /**
     * Returns the group that was stored under the same id before, or null if there was none.
     */
    public ParameterGroup putParameterGroup(ParameterGroup paramGroup) {
        if(paramGroup == null) {
            throw new NullPointerException("paramGroup must be not null");
        }
        return parameterGroups.put(paramGroup.getId(), paramGroup);
    }
    
    public JSONObject getRequestObject(){
        return reqObject;
    }
    
    public String[] getParameterNames(){
        Set<String> parameterNames = parameters.keySet();
        if(parameterNames == null){
            return new String[0];
        }
        return parameterNames.toArray(new String[0]);
    }

    /**
     * Only the first value is returned, e.g. {"a","b"} gives "a"; null comes back both for an
     * unknown name and for an empty array.
     */
    public String getParameter(String name){
        String[] values=parameters.get(name);
        if(values==null||values.length==0){
            return null;
        }
        return values[0];
    }

    public void setParameter(String name,String value){
        // A null value is stored as an empty array, so the name still appears in getParameterNames
        // while getParameter returns null for it.
        parameters.put(name,(value==null?new String[0]:new String[]{value}));
    }

    public void setParameter(String name,String[] values){
        parameters.put(name,values);
    }
    
    /**
     * Hands back the stored array itself, so writing into it changes this request's parameter.
     */
    public String[] getParameters(String name){
        return parameters.get(name);
    }

    /**
     * Read-only view over the live map, so later setParameter calls show through it; the value
     * arrays inside are the stored ones.
     */
    public Map<String,String[]> getMultiValueMap(){
        return Collections.unmodifiableMap(parameters);
    }

    /**
     * Builds a new map on each call holding the first value per name; names with a null or empty
     * array map to null.
     */
    public Map<String,String> getSingleValueMap(){
        Map<String,String> result=new HashMap<String,String>();
        String[] paramNames = getParameterNames();
        String paramName = null;
        String[] values = null;
        for(int i=0;i<paramNames.length;i++){
            paramName = paramNames[i];
            values = getParameters(paramName);
            if(values==null||values.length==0){
                result.put(paramName,null);
            }else{
                result.put(paramName,values[0]);    
            }
        }
        return result;
    }

    /**
     * Builds a new map on each call by taking getFile from every UploadFile; a key whose array is
     * null keeps a null value in the result.
     */
    public Map<String,File[]> getFiles(){
        Map<String,File[]> files=new HashMap<String,File[]>();
        Set<Map.Entry<String,UploadFile[]>> fileEntry = this.files.entrySet();
        for(Map.Entry<String,UploadFile[]> entry : fileEntry){
            String key=entry.getKey();
            UploadFile[] values=entry.getValue();
            File[] fileValues = null;
            if(values!=null){
                fileValues=new File[values.length];
                for(int i=0;i<fileValues.length;i++){
                    fileValues[i]=values[i].getFile();
                }
            }
            files.put(key,fileValues);
        } 
        return files;
    }

    /**
     * Same walk as getFiles, but collects each UploadFile's getFileObj instead of its File.
     */
    public Map<String,Object[]> getFileObjects(){
        Map<String,Object[]> files=new HashMap<String,Object[]>();
        Set<Map.Entry<String,UploadFile[]>> fileEntry = this.files.entrySet();
        for(Map.Entry<String,UploadFile[]> entry : fileEntry){
            String key=entry.getKey();
            UploadFile[] values=entry.getValue();
            Object[] fileValues = null;
            if(values!=null){
                fileValues=new Object[values.length];
                for(int i=0;i<fileValues.length;i++){
                    fileValues[i]=values[i].getFileObj();
                }
            }
            files.put(key,fileValues);
        } 
        return files;
    }
    
    public Map<String,UploadFile[]> getUploadFiles(){
        return Collections.unmodifiableMap(files);
    }
    
    /**
     * Returns a copy of the group ids, so changing the list does not touch the stored groups.
     */
    public List<String> getParameterGroupNames(){
        Set<String> paramGroupNames = parameterGroups.keySet();
        return new ArrayList<String>(paramGroupNames);
    }
    
    public ParameterGroup getParameterGroup(String id){
        return parameterGroups.get(id);
    }
    
    /**
     * Snapshot array of the stored groups in map order.
     */
    public ParameterGroup[] getParameterGroups(){
        Collection<ParameterGroup> parameterGroups = this.parameterGroups.values();
        return parameterGroups.toArray(new ParameterGroup[0]);
    }

    public void setResponse(String name,Object data){
        responseModel.setResponse(name,data);
    }

    public void setMetadata(boolean success,Map<String,Object> message){
        responseModel.setMetadata(success,message);
    }
    
    public ResponseModel getResponse(){
        return responseModel;
    }
    
    /**
     * Multi-line dump for logging; parameters are formatted by toStringParameters, the other parts
     * by their own toString.
     */
    public String toString(){
        StringBuilder builder=new StringBuilder();
        builder.append("DataRequest [\n");
        builder.append("requestObject=").append(reqObject).append("\n");
        builder.append("parameters=").append(toStringParameters()).append("\n");
        builder.append(", parameterGroups=").append(parameterGroups).append("\n");
        builder.append(", files=").append(files).append("\n");
        builder.append(", resData=").append(responseModel).append("\n");
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Every value is followed by a comma, e.g. key "a" with {"x","y"} prints "a : [x,y,]", and a
     * null array prints "a : null,".
     */
    private String toStringParameters(){
        StringBuilder sb=new StringBuilder();
        sb.append("{");
        String[] values;
        Set<Map.Entry<String,String[]>> mapEntry = parameters.entrySet();
        for(Map.Entry<String,String[]> entry : mapEntry){
            sb.append(entry.getKey()).append(" : ");
            values=entry.getValue();
            if(values==null){
                sb.append("null,\n");
            }else{
                sb.append("[");
                for(int i=0;i<values.length;i++){
                    sb.append(values[i]).append(",");
                }
                sb.append("]\n");
            }
        }
        sb.append("}\n");
        return sb.toString();
    }
}
