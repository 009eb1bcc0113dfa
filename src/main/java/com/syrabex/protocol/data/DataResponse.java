/*
 * Writes response data through a ResponseBuilder chosen by content type, either into a servlet
 * response or into a caller-given OutputStream. The static getInstance factories look the builder
 * up in ResponseBuilderFactory, and each concrete response links the builder back to itself
 * through setDataResponse in its constructor; send and flush delegate to that builder. For servlet
 * responses enableCompression has to be called before the first getOutputStream, because the
 * stream (gzip, deflate or plain) is picked once and cached. finish flushes the builder and then
 * finishes a compressing stream so its trailing data is written.
 */
package com.syrabex.protocol.data;

import com.syrabex.protocol.builder.JSONResponseBuilder;
import com.syrabex.protocol.builder.ResponseBuilder;
import com.syrabex.protocol.builder.ResponseBuilderFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public abstract class DataResponse {
    private boolean compressionEnabled = false;
    private String acceptEncoding=null;

    protected DataResponse(){
    }

    protected boolean enabledCompression(){
        return compressionEnabled;
    }

    protected String getAcceptEncoding(){
        return acceptEncoding;
    }

    /**
     * The value is lowercased and compression turns on when it contains "gzip" or "deflate"
     * anywhere, e.g. "GZIP, br" is stored as "gzip, br"; a null or non-matching value turns
     * compression off without clearing a previously stored encoding.
     */
    public void enableCompression(String acceptEncoding){
        if(acceptEncoding==null){
            compressionEnabled = false;
            return;
        }
        acceptEncoding = acceptEncoding.toLowerCase();
        if(acceptEncoding.indexOf("gzip")==-1&&acceptEncoding.indexOf("deflate")==-1){
            compressionEnabled = false;
        }else{
            compressionEnabled = true;
            this.acceptEncoding=acceptEncoding;
        }
    }

    public abstract OutputStream getOutputStream() throws IOException;
    
    public abstract void send(Object data) throws IOException;
    
    public abstract void flush();

    /**
     * GZIPOutputStream extends DeflaterOutputStream, so both compressed encodings are finished
     * here, writing their remaining data without closing the underlying stream; an IOException is
     * only printed to stderr, not thrown.
     */
    public void finish(){
        flush();
        try{
            OutputStream out = getOutputStream();
            if(out instanceof DeflaterOutputStream){
                ((DeflaterOutputStream)out).finish();
            }
        }catch(IOException ex){
            System.err.println(ex.getMessage());
        }
    }
    
    /**
     * Builder lookup uses the content type already set on the servlet response; when nothing is
     * set, lookup throws, or no builder matches, it falls back to the JSONResponseBuilder content
     * type.
     */
    public static DataResponse getInstance(HttpServletResponse response){
        ResponseBuilderFactory factory = ResponseBuilderFactory.getInstance();
        ResponseBuilder builder = null;
        try{
            String contentType = response.getContentType();
            // Parameters after ";" are dropped, so "text/tab-separated-values; charset=utf-8"
            // finds the TSV builder.
            if (contentType != null && contentType.indexOf(";") > -1) {
                contentType = contentType.substring(0, contentType.indexOf(";")).trim();
            }
            builder = factory.getResponseBuilder(contentType);
        }catch(Exception ex){
            System.err.println(ex.getMessage());
        }
        if(builder == null){
            return getInstance(JSONResponseBuilder.CONTENT_TYPE,response);
        }else{
            return getHttpDataResponse(builder,response);
        }
    }
    
    /**
     * Returns null when the lookup throws or finds no builder for the given content type.
     */
    public static DataResponse getInstance(String contentType,HttpServletResponse response){
        ResponseBuilderFactory factory = ResponseBuilderFactory.getInstance();
        ResponseBuilder builder = null;
        try{
            builder = factory.getResponseBuilder(contentType);
        }catch(Exception ex){
            System.err.println(ex.getMessage());
        }
        if(builder == null){ 
            return null;
        }else{
            return getHttpDataResponse(builder,response);
        }
    }
    
    /**
     * Overwrites the response's content type with the builder's own type plus a UTF-8 charset,
     * e.g. "text/csv" becomes "text/csv; charset=utf-8".
     */
    private static DataResponse getHttpDataResponse(ResponseBuilder builder,HttpServletResponse response){
        response.setContentType(builder.getContentType()+"; charset=utf-8");
        response.setCharacterEncoding("utf-8");
        return new ServletDataResponse(builder,response);
    }

    /**
     * No headers are involved here, and the compression setting has no effect because this
     * response always writes to the stream it was given.
     */
    public static DataResponse getInstance(String contentType,OutputStream out){
        ResponseBuilderFactory factory = ResponseBuilderFactory.getInstance();
        ResponseBuilder builder = null;
        try{
            builder = factory.getResponseBuilder(contentType);
        }catch(Exception ex){
            System.err.println(ex.getMessage());
        }
        if(builder == null){ 
            return null;
        }else{
            return new StreamDataResponse(builder,out);
        }
    }

    private static class ServletDataResponse extends DataResponse{
        private ResponseBuilder builder = null;
        private HttpServletResponse response = null;
        private OutputStream out=null;
        
        protected ServletDataResponse(ResponseBuilder builder,HttpServletResponse response){
            this.builder = builder;
            this.response = response;
            this.builder.setDataResponse(this);
        }
        
        /**
         * The stream is created on the first call and cached, so enabling compression afterwards
         * changes nothing; gzip wins when both encodings are accepted, and the Content-Encoding
         * header is set before the servlet stream is obtained.
         */
        public OutputStream getOutputStream() throws IOException{
            if(this.out==null){
                if(enabledCompression()){
                    OutputStream out=null;
                    String acceptEncoding=getAcceptEncoding();
                    if(acceptEncoding.indexOf("gzip")!=-1){
                        response.setHeader("Content-Encoding","gzip");
                        ServletOutputStream servletOut = response.getOutputStream();
                        out = new GZIPOutputStream(servletOut);
                    }else if(acceptEncoding.indexOf("deflate")!=-1){
                        response.setHeader("Content-Encoding","deflate");
                        ServletOutputStream servletOut = response.getOutputStream();
                        out = new DeflaterOutputStream(servletOut);
                    }else{
                        out = response.getOutputStream();
                    }
                    this.out=out;
                }else{
                    this.out= response.getOutputStream();
                }
            }
            return this.out;
        }
        
        public void send(Object data) throws IOException{
            builder.build(data);
        }
        
        public void flush(){
            builder.flush();
        }
    }

    private static class StreamDataResponse extends DataResponse{
        private ResponseBuilder builder = null;
        private OutputStream out = null;

        private StreamDataResponse(ResponseBuilder builder,OutputStream out){
            this.builder = builder;
            this.out=out;
            this.builder.setDataResponse(this);
        }

        /**
         * Returns the stream passed in at construction, untouched by any compression setting.
         */
        public OutputStream getOutputStream() throws IOException{
            return out;
        }

        public void send(Object data) throws IOException{
            builder.build(data);
        }

        public void flush(){
            builder.flush();
        }
    }
}
