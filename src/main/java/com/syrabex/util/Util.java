/*
 * Static helpers for servlet request handling: they extract the media type from Content-Type,
 * parse URL-encoded text into multi-valued parameter maps, turn grouped lists into arrays, join
 * repeated headers and load classes by name. The parameter helpers all produce maps from a key to
 * an array of values, and no state is shared between calls.
 */
package com.syrabex.util;

import com.syrabex.protocol.data.UploadFile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class Util
{
	private Util()
	{
	}

	/**
	 * Adds the same reference size times, so every slot holds one shared object; a size of zero or
	 * less gives an empty list.
	 */
	public static <T> List<T> fillList(T data, int size)
	{
		List<T> storage = new ArrayList<T>();
		for (int i = 0; i < size; i++)
		{
			storage.add(data);
		}
		return storage;
	}

	public static String getContentType(HttpServletRequest request)
	{
		String contentType = request.getHeader("Content-Type");
		if (contentType == null) {
			return null;
		}
		// Drops anything after the first semicolon, so "Text/HTML; charset=UTF-8" becomes
		// "text/html".
		int semicolon = contentType.indexOf(";");
		if (semicolon > -1) {
			contentType = contentType.substring(0, semicolon);
		}
		contentType = contentType.toLowerCase().trim();
		return contentType;
	}

	public static Map<String, String[]> decodeURLEncodedString(String data)
	{
		Map<String, String[]> newParams = new HashMap<String, String[]>();
		if (data != null)
		{
			String[] parameters = data.split("&");
			try
			{
				for (String parameter : parameters)
				{
					// Splits at the first "=" only, so "a=b=c" gives key "a" and value "b=c".
					String[] param = parameter.split("=", 2);
					String key = null;
					String value = null;
					switch (param.length)
					{
						case 0:
							continue;
						case 1: // key has no value
							key = URLDecoder.decode(param[0], "utf-8");
							value = "";
							break;
						case 2:
							key = URLDecoder.decode(param[0], "utf-8");
							value = URLDecoder.decode(param[1], "utf-8");
							break;
					}
					// Repeated keys collect their values in arrival order, so "x=1&x=2" maps x to
					// ["1","2"]; each repeat copies the array one slot larger.
					String[] values = newParams.get(key);
					String[] newValues = null;
					if (values == null)
					{
						newValues = new String[]{value};
					}
					else
					{
						// append to existing array
						newValues = new String[values.length + 1];
						System.arraycopy(values, 0, newValues, 0, values.length);
						newValues[values.length] = value;
					}
					newParams.put(key, newValues);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				System.err.println(e.getMessage());
				// UTF-8 is a charset every Java platform must support, so this checked exception
				// is rethrown unchecked rather than declared.
				throw new RuntimeException(e);
			}
		}
		return newParams;
	}

	/**
	 * Each key gathers its values in row order, so a key missing from some rows gets a shorter
	 * array, and positions across keys only line up when every row has every key.
	 */
	public static Map<String, String[]> convertStringParamMap(List<Map<String, String>> data)
	{
		Map<String, List<String>> parameterGroup = new HashMap<String, List<String>>();
		for (Map<String, String> row : data)
		{
			Set<String> keys = row.keySet();
			for (String key : keys)
			{
				String value = row.get(key);
				List<String> values = parameterGroup.get(key);
				if (values == null)
				{
					values = new ArrayList<String>();
					parameterGroup.put(key, values);
				}
				values.add(value);
			}
		}
		return convertStringParamMap(parameterGroup);
	}

	public static Map<String, String[]> convertStringParamMap(Map<String, List<String>> data)
	{
		Map<String, String[]> parameterGroup = new HashMap<String, String[]>();
		Set<String> datasetColNames = data.keySet();
		for (String colName : datasetColNames)
		{
			// The zero-length array only fixes the element type; toArray allocates one sized to
			// the list.
			parameterGroup.put(colName, data.get(colName).toArray(new String[0]));
		}
		return parameterGroup;
	}

	public static Map<String, UploadFile[]> convertFileParamMap(Map<String, List<UploadFile>> data)
	{
		Map<String, UploadFile[]> parameterGroup = new HashMap<String, UploadFile[]>();
		Set<String> datasetColNames = data.keySet();
		for (String colName : datasetColNames)
		{
			parameterGroup.put(colName, data.get(colName).toArray(new UploadFile[0]));
		}
		return parameterGroup;
	}

	public static <T> T newInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// Loading through the thread's context class loader finds classes visible to the calling
		// application; the class needs an accessible no-argument constructor, and the unchecked
		// cast means a wrong T fails only where the caller uses the result.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		Class<T> clazz = (Class<T>) classLoader.loadClass(className);
		return clazz.newInstance();
	}

	public static String getAllHeaderString(HttpServletRequest request, String headerName, String separator)
	{
		Enumeration<String> headerEnum = request.getHeaders(headerName);
		if (headerEnum != null)
		{
			String headerValue = null;
			// With values "a" and "b" and separator ", " the result is "a, b"; no values gives
			// null.
			if (headerEnum.hasMoreElements())
			{
				headerValue = headerEnum.nextElement();
				while (headerEnum.hasMoreElements())
				{
					headerValue += separator + headerEnum.nextElement();
				}
			}
			return headerValue;
		}
		return null;
	}
}
