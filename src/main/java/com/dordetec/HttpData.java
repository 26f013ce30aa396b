/*
 * Holds HTTP content plus cookie and header name-value maps, each starting empty rather than null.
 */
package com.dordetec;

import java.util.HashMap;

public class HttpData
{
	public String content;
	public HashMap<String, String> cookies;
	public HashMap<String, String> headers;
	public HttpData()
	{
		content = "";
		cookies = new HashMap<String, String>();
		headers = new HashMap<String, String>();
	}
}
