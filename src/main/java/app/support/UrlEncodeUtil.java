/*
 * Form-encodes text as UTF-8, for example "a b&c" becomes "a+b%26c"; any exception is logged and
 * yields "".
 */
package app.support;

import java.net.URLEncoder;

import app.util2.Logger;

public class UrlEncodeUtil
{
	public static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			Logger.logErrorWithThrowable("UrlEncodeUtil", "Failed to url encode", e);
		}
		return "";
	}
}
