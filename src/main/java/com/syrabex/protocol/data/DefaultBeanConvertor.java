/*
 * Turns a ParameterRow into a new instance of a bean class by calling its public one-argument
 * setters. init scans the setters once, keys each by its lowercased name without "set", and keeps
 * only those whose parameter type is String, a boxed Boolean, Short, Integer, Long or Double,
 * BigDecimal, Date or Timestamp. convert then creates the bean through its no-argument
 * constructor, normalizes each column name by lowercasing it and removing underscores and hyphens,
 * and passes the parsed column value to the matching setter, skipping columns that have no setter.
 * Date and Timestamp values need a date format, taken from setDateFormat or else from the global
 * type handler configuration.
 */
package com.syrabex.protocol.data;

import com.syrabex.TypeHandlerConfig;
import com.syrabex.XBConfig;
import com.syrabex.util.DataConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DefaultBeanConvertor<B> implements ParameterRowConvertor<B> {
    private Class<B> beanClass;
    private Map<String,MethodInfo> beanField;
    private String dateFormat;
    
    private static class MethodInfo {
        private Method method;
        private Class<?> parameterClass; 
        /**
         * Lower values are preferred: 1 for String, 2 for the boxed numbers, Boolean and
         * BigDecimal, 3 for Date and Timestamp.
         */
        private int convertPriority; 
        
        public MethodInfo(Method method, Class<?> parameterClass, int convertPriority) {
            this.method = method;
            this.parameterClass = parameterClass;
            this.convertPriority = convertPriority;
        }
        
        public Method getSetterMethod() {
            return method;
        }
        
        public Class<?> getParameterClass() {
            return parameterClass;
        }
        
        public int getConvertPriority() {
            return convertPriority;
        }
    }
    
    /**
     * Only public, concrete classes are accepted, since convert must instantiate the class
     * reflectively.
     */
    public DefaultBeanConvertor(Class<B> beanClass) {
        if (beanClass == null) {
            throw new NullPointerException("BeanClass must be not null");
        }
        int classModifier = beanClass.getModifiers();
        if (Modifier.isInterface(classModifier) || Modifier.isAbstract(classModifier)) {
            throw new IllegalArgumentException("BeanClass can not be abstract class");
        }
        if (!Modifier.isPublic(classModifier)) {
            throw new IllegalArgumentException("BeanClass must be public class");
        }
        this.beanClass = beanClass;
        init();
    }
    
    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    private void init() {
        Map<String,MethodInfo> field = new HashMap<String,MethodInfo>();
        // Classes from the bootstrap loader (null class loader) get only their declared methods;
        // any other class gets every public method, inherited ones included.
        boolean includeSuperClass = (beanClass.getClassLoader()!=null);
        Method[] methods = (includeSuperClass?beanClass.getMethods():beanClass.getDeclaredMethods());
        Method method = null;
        String name = null;
        for(int i=0;i<methods.length;i++) {
            method = methods[i];
            if(Modifier.isPublic(method.getModifiers())) {
                name = method.getName();
                name = name.toLowerCase();
                if(name.startsWith("set")){
                    Class<?>[] paramTypes = method.getParameterTypes();
                    if(paramTypes!=null&&paramTypes.length==1) {
                        int priority = getConvertPriority(paramTypes[0]);
                        // Primitive parameter types such as int give -1, so setters like
                        // setAge(int) are never used.
                        if(priority != -1) {
                            // among overloaded setters the one with the lowest priority value wins
                            MethodInfo oldInfo = field.get(name.substring(3));
                            // The key is the name without "set", e.g. "setUserName" becomes
                            // "username"; setAge(String) with priority 1 beats setAge(Integer)
                            // with 2 whatever the reflection order, while equal priorities let the
                            // later method replace the earlier.
                            if (oldInfo == null || oldInfo.getConvertPriority() >= priority) {
                                name = name.substring(3);
                                field.put(name, new MethodInfo(method, paramTypes[0], priority));
                            }
                        }
                    }
                }
            }
        }
        beanField = field;
    }
    
    /**
     * Each call returns a fresh bean; reflection failures, including a setter that throws, surface
     * wrapped in RuntimeException.
     */
    public B convert(ParameterRow row) {
        B beanInstance = null;
        try {
            beanInstance = beanClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        
        try {
            String[] columnNames = row.getColumnNames();
            for(String columnName : columnNames) {
                // Makes column names match setter keys, e.g. "user_name" and "User-Name" both
                // become "username" and hit setUserName.
                String key = columnName.toLowerCase().replaceAll("[_-]","");
                MethodInfo methodInfo = beanField.get(key);
                if(methodInfo != null){
                    String data = row.getValue(columnName);
                    Method method = methodInfo.getSetterMethod();
                    Class<?> parameterType = methodInfo.getParameterClass();
                    Object value = convertValue(data,parameterType);
                    method.invoke(beanInstance,new Object[]{value});
                }
            }
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return beanInstance;
    }
    
    private int getConvertPriority(Class<?> parameterType){
        if (parameterType == String.class) {
            return 1;
        } else if (parameterType == Boolean.class || parameterType == Short.class || parameterType == Integer.class ||
                   parameterType == Long.class || parameterType == Double.class || parameterType == BigDecimal.class){
            return 2;
        } else if (parameterType == Date.class||parameterType == Timestamp.class) {
            return 3;
        } else {
            return -1;
        }
    }
    
    /**
     * A null or empty string always yields null, so the setter is still called and receives null;
     * parsing of non-empty text is delegated to DataConverter.
     */
    private Object convertValue(String data,Class<?> parameterType) {
        if(data==null||"".equals(data)) {
            return null;
        }
        if (parameterType == String.class) {
            return data;
        } else if (parameterType == Boolean.class) {
            return Boolean.valueOf(DataConverter.toBoolean(data));
        } else if (parameterType == Short.class) {
            return Short.valueOf(DataConverter.toShort(data));
        } else if (parameterType == Integer.class) {
            return Integer.valueOf(DataConverter.toInt(data));
        } else if (parameterType == Long.class) {
            return Long.valueOf(DataConverter.toLong(data));
        } else if (parameterType == Double.class) {
            return Double.valueOf(DataConverter.toDouble(data));
        } else if (parameterType == BigDecimal.class) {
            return DataConverter.toBigDecimal(data);
        } else {
            // The convertor's own format takes precedence; the global config is read only when
            // none was set, and a missing format makes Date and Timestamp conversion throw
            // UnsupportedOperationException.
            String dateFormat = getDateFormat();
            if(dateFormat==null){
                XBConfig config = XBConfig.getInstance();
                TypeHandlerConfig typeHandlerConfig = config.getTypeHandlerConfig();
                if(typeHandlerConfig != null) {
                    dateFormat = typeHandlerConfig.getDateformat();    
                }
            }
            if (parameterType == Date.class) {
                if(dateFormat==null){
                    throw new UnsupportedOperationException("date format is not defined");
                }
                return DataConverter.toDate(data,dateFormat);
            } else if (parameterType == Timestamp.class) {
                if(dateFormat==null){
                    throw new UnsupportedOperationException("date format is not defined");
                }
                return DataConverter.toTimestamp(data,dateFormat);
            } else {
                return null;
            }    
        }
    }
}
