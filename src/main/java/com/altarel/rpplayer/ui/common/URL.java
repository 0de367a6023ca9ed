package com.altarel.rpplayer.ui.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class URL provides a simple DOM for various types of Uniform Resource Locators.
 * 
	<scheme>://<host>[:<port>]<path>?<query>#<fragment>
	<scheme>:<scheme-specific-part>

	Example:

	   foo://example.com:8042/o/oo.html?id=4&for=v#history

	   	scheme      = foo
	   	host        = example.com
	   	port        = 8042
	       path         = /o/oo.html
	       query       = id=4&for=v
	       fragment    = history

	The query is a sequence of "<name>=<value>" pairs separated by '&'.

	File URLs are somewhat special URLs.  A file: URL looks like: file://localhost/path/to/file

	In file URLs, the query and fragment parts are not split off, so the filename may contain
	'?' and '#' characters; they stay part of the path.
 */
public final class URL implements Serializable
{
	private static final long serialVersionUID = 0L;

	public static final String SCHEME_FILE = "file";
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";
	public static final String SCHEME_RTSP = "rtsp";
	public static final String SCHEME_RES = "res";
	public static final String SCHEME_VERIZON = "vzw";
	public static final String SCHEME_VIVO = "viv";
	public static final String SCHEME_GENERIC_REMOTE = "gendev";
	public static final String SCHEME_CLOUD_MEDIA = "cloudmedia";
	public static final String SCHEME_RPCLOUD = "rpcloud";
	public static final String SCHEME_RTA = "rta";

	public static final String SCHEME_EXTERNAL = "ext";

	public static final String SCHEME_REALTIMES = "realtimes";

	// device storage
	public static final String SCHEME_MEDIA_STORE = "media-store";

	// android asset
	public static final String SCHEME_ASSET = "asset";

	// story poster image support
	public static final String SCHEME_STORY_POSTER_IMAGE = "spi";

	// dropbox
	public static final String SCHEME_DROPBOX = "dbx";

	// timed thumbnail
	public static final String SCHEME_TIMED_THUMBNAIL = "tth";

	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;
	public static final int DEFAULT_RTSP_PORT = 554;

	private String m_scheme = "";
	private String m_host;
	private String m_path = "";

	// The query portion of the URL without the leading '?', a sequence of parameters:
	//
	//     name=value[&name=value]*
	private String m_query = "";

	// Index of the fragment (the part after '#') within m_spec, or -1 if there is none.
	private int m_fragmentIndex = -1;

	private String m_spec;
	private int m_port = -1;	// -1 if absent or malformed

	/**
	 * Constructs a URL from another URL.
	 * 
	 * @param url URL value to copy
	 */
	public URL(java.net.URL url)
	{
		this(url.toExternalForm());
	}

	/**
	 * Constructs a file URL from a file, using its absolute path.
	 * 
	 * @param file the file
	 */
	public URL(File file)
	{
		String path = file.getAbsolutePath();
		m_spec = new StringBuilder(17 + path.length()).append("file://localhost").append(path).toString();
		m_scheme = SCHEME_FILE;
		m_host = "localhost";
		m_path = path;
	}

	/**
	 * Constructs a URL from its parts.
	 * 
	 * @param scheme the scheme portion of a URL (e.g. 'http')
	 * @param host the host portion (name)
	 * @param path a path portion of a URL (e.g. '/some/path')
	 */
	public URL(String scheme, String host, String path)
	{
		this(scheme, host, -1, path, null, null);
	}

	/**
	 * Constructs a URL from its parts
	 * 
	 * @param scheme the scheme portion of a URL (e.g. 'http')
	 * @param host the host portion (name)
	 * @param port the port to use (host:port), or -1 for none
	 * @param path a path portion of a URL (e.g. '/some/path')
	 * @param parameters optional query parameters; entries with a null value are skipped
	 * @param fragment optional fragment identifier
	 */
	public URL(String scheme, String host, int port, String path, Map<String, String> parameters, String fragment)
	{
		// Both part-based constructors require a non-empty scheme, host and path and a port in
		// -1..65535. A "mailto"-style URL without a host must use URL(String, String).
		if (scheme == null || scheme.length() == 0 || host == null || host.length() == 0
				|| port < -1 || port > 65535 || path == null || path.length() == 0)
		{
			throw new IllegalArgumentException();
		}

		m_scheme = scheme.toLowerCase();
		m_host = host;
		m_port = port;
		m_path = path;

		if (parameters != null)
		{
			StringBuilder q = new StringBuilder(256);
			int count = 0;
			// Only names are appended raw and values are UTF-8 encoded. Entries are written in the
			// map's iteration order.
			for (String name : parameters.keySet())
			{
				String value = parameters.get(name);
				if (value != null)
				{
					if (count != 0)
						q.append('&');
					q.append(name);
					q.append('=');
					// count only grows for entries that are written, so '&' goes only between kept
					// pairs. m_query stays "" when every value is null.
					try { q.append(URLEncoder.encode(value, "UTF-8")); count++; }
					catch (UnsupportedEncodingException x) { throw new AssertionError(x); }
				}
			}

			if (count > 0)
				m_query = q.toString();
		}

		StringBuilder b = new StringBuilder(128);
		b.append(m_scheme);
		b.append("://");
		b.append(m_host);

		if (m_port != -1)
		{
			b.append(':');
			b.append(m_port);
		}

		// all URLs has a path including '/'
		if (m_path.charAt(0) != '/')
			b.append('/');
		b.append(m_path);

		if (parameters != null && parameters.size() > 0 && b.charAt(b.length() - 1) != '?')
			b.append('?');
		b.append(m_query);

		int fragmentIndex = -1;
		if (fragment != null && fragment.length() > 0)
		{
			// the fragment starts right after the '#'
			fragmentIndex = b.length() + 1;
			b.append('#');
			b.append(fragment);
		}

		m_spec = b.toString();
		m_fragmentIndex = fragmentIndex;
	}

	/**
	 * Constructs a URL from its parts
	 * 
	 * @param scheme the scheme portion of a URL (e.g. 'http')
	 * @param host the host portion (name)
	 * @param port the port to use (host:port)
	 * @param path a path portion of a URL (e.g. '/some/path')
	 * @param parameters optional list of query setters (e.g. { 'var1', 'value1', 'var2', 'value2' })
	 */
	public URL(String scheme, String host, int port, String path, String... parameters)
	{
		if (scheme == null || scheme.length() == 0 || host == null || host.length() == 0
				|| port < -1 || port > 65535 || path == null || path.length() == 0)
		{
			throw new IllegalArgumentException();
		}

		m_scheme = scheme.toLowerCase();
		m_host = host;
		m_port = port;
		m_path = path;
		m_fragmentIndex = -1;

		StringBuilder b = new StringBuilder(128);

		if (parameters.length>0)
		{
			// Parameters are read as name/value pairs. { "a", "1 2" } gives the query "a=1+2".
			for (int i = 0; i < parameters.length; i += 2)
			{
				if (i != 0)
					b.append('&');
				b.append(parameters[i]);
				b.append('=');
				try { b.append(URLEncoder.encode(parameters[i + 1], "UTF-8")); }
				catch (UnsupportedEncodingException x) { throw new AssertionError(x); }
			}

			m_query = b.toString();
			b.setLength(0);
		}

		b.append(m_scheme);
		b.append("://");
		b.append(m_host);

		if (m_port != -1)
		{
			b.append(':');
			b.append(m_port);
		}

		// all URLs has a path including '/'
		if (m_path.charAt(0) != '/')
			b.append('/');
		b.append(m_path);

		// m_query comes from the pairs built above, so it never starts with '?' and the separator
		// is always added.
		if (parameters.length>0 && m_query.charAt(0) != '?')
			b.append('?');

		m_spec = b.append(m_query).toString();
	}

	/**
	 * Constructs an URL object from a string organized into the canonical format described above.
	 * 
	 * @param url a URL represented as a String
	 */
	public URL(String url) 
	{
		m_spec = url;
		parseUrl(url);
	}

	/**
	 * Constructs a URL object from a scheme and a resource specifier.  A common use for this
	 * constructor is to add parameters to a URL (e.g. http://path?name=value&...)
	 * 
	 * @param scheme the scheme portion of a URL (e.g. 'http')
	 * @param spec the scheme specific part
	 */
	public URL(String scheme, String spec)
	{
		// Only the scheme and spec are kept. The host stays null and path, query and fragment stay
		// empty, so the getters do not parse spec.
		if (scheme == null || scheme.length() == 0 || spec == null || spec.length() == 0)
			throw new IllegalArgumentException();

		m_scheme = scheme.toLowerCase();
		// The scheme is lower-cased before it is joined, so "HTTP", "x" gives "http:x".
		m_spec = m_scheme + ":" + spec;
	}

	/**
	 * Constructs a URL object from a file path.
	 * 
	 * @param pathname the file path
	 */
	public static URL fileURL(String pathname)
	{
		int size = pathname.length();
		StringBuilder b = new StringBuilder(17 + size);
		b.append("file://localhost");
		if (size > 0 && pathname.charAt(0) == '/')
			b.append(pathname);
		else
		{
			b.append('/');
			b.append(pathname);
		}

		return new URL(b.toString());
	}

	/**
	 * Constructs a URL object from a file.
	 * 
	 * @param file the file
	 */
	public static URL fileURL(File file)
	{
		return new URL(file);
	}

	/**
	 * Constructs a URL object from a resource.
	 * 
	 * @param id the ID of the resource
	 */
	public static URL resourceURL(int id)
	{
		StringBuilder b = new StringBuilder(32);
		b.append("res://localhost/rid/");
		b.append(id);
		return new URL(b.toString());
	}

	/**
	 * Constructs a URL object from a named resource.
	 * 
	 * @param name the name of the resource
	 */
	public static URL resourceURL(String name)
	{
		StringBuilder b = new StringBuilder(32);
		b.append("res://localhost/sid/");
		b.append(name);
		return new URL(b.toString());
	}

	/**
	 * Return the scheme portion of this URL.
	 * 
	 * @return the scheme portion.
	 */
	public String getScheme()
	{
		return m_scheme;
	}

	/**
	 * Return the scheme specific portion.
	 * 
	 * @return the scheme specific portion.
	 */
	public String getResourceSpecifier()
	{
		return m_spec.substring(m_scheme.length() + 1); // +1 = ':'
	}

	/**
	 * Return the host name portion of this URL.
	 * 
	 * @return the host name portion or null if there is none (e.g. mailto schemes)
	 * @see getPort
	 * @see getDefaultPort
	 */
	public String getHost()
	{
		return m_host;
	}

	/**
	 * Return the path portion of this URL.
	 * 
	 * @return the path portion or the empty string if there is none
	 */
	public String getPath()
	{
		return m_path;
	}

	/**
	 * Returns the specific port number specified for this URL.
	 * 
	 * @return the port number explicitly specified in the URL, or -1 if no port is specified
	 */
	public int getPort()
	{
		return m_port;
	}

	/**
	 * Determines the default port number used to access a URL, based on internal knowledge about the given URL's scheme.
	 * 
	 * @return the port number, or -1 if no default scheme is known
	 */
	public int getDefaultPort()
	{
		if (m_scheme.equals(SCHEME_HTTP))
			return DEFAULT_HTTP_PORT;

		if (m_scheme.equals(SCHEME_HTTPS))
			return DEFAULT_HTTPS_PORT;

		if (m_scheme.equals(SCHEME_RTSP))
			return DEFAULT_RTSP_PORT;

		return -1;
	}

	/**
	 * Return the query portion of this URL.
	 * 
	 * @return the query portion.
	 */
	public String getQuery()
	{
		return m_query;
	}

	/**
	 * Return the query string parameters as a Map<String, String> object.  The key is the parameter
	 * name, the value is the parameter value.  Both are URL decoded.
	 * 
	 * @return the Map instance
	 */
	public Map<String, String> getParameters()
	{
		if (m_query.length() > 0)
			return parseQueryString(m_query, true);
		else
			return new HashMap<String, String>();
	}

	private Map<String, String> parseQueryString(String query, boolean decode)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// The emptiness check is on m_query, not the query argument. Callers here always pass
		// m_query.
		if (m_query != null && m_query.length() != 0)
		{
			StringTokenizer tokens = new StringTokenizer(query, "&");
			while (tokens.hasMoreTokens())
			{
				String name = tokens.nextToken();
				// Empty segments such as those in "a=1&&b=2" are skipped.
				if (name.length() == 0)
					continue;

				// A name without '=' maps to "", so "flag" gives flag -> "".
				String value = "";
				int index = name.indexOf('=');
				if (index >= 0)
				{
					value = name.substring(index + 1);
					name = name.substring(0, index);
					if (decode)
					{
						try { value = URLDecoder.decode(value, "UTF-8"); } catch (UnsupportedEncodingException x) { value = null; }
					}
				}
				if (value != null)
				{
					// Names are always decoded. If a name repeats, the last value wins in the
					// HashMap.
					try { map.put(URLDecoder.decode(name, "UTF-8"), value); } catch (UnsupportedEncodingException x) { }
				}
			}
		}
		return map;
	}

	/**
	 * Return the string value of the named parameter.
	 * 
	 * @param name the parameter name
	 * @return the parameter value or null if the parameter is absent
	 */
	public String getStringParameter(String name)
	{
		String prefix = name + '=';
		int index = m_query.indexOf(prefix);
		while (index > 0 && m_query.charAt(index - 1) != '&')
			index = m_query.indexOf(prefix, index + 1);
		if (index < 0)
			return null;

		// Offset is the start of the value. For the query "id=4&for=v" and name "for", index is 5,
		// offset is 9 and the value is "v".
		int offset = index + name.length() + 1;

		index = m_query.indexOf('&', offset);
		if (index < 0)
			index = m_query.length();

		try { return URLDecoder.decode(m_query.substring(offset, index), "UTF-8"); } catch (UnsupportedEncodingException x) { return null; }
	}

	/**
	 * Return the boolean value of the named parameter.
	 * 
	 * @param name the parameter name
	 * @param defaultValue the default value to use if the parameter is absent or malformed
	 * @return the parameter value or default value if it is absent or malformed
	 */
	public boolean getBooleanParameter(String name, boolean defaultValue)
	{
		String value = getStringParameter(name);
		if (value != null)
		{
			// Besides true/false, accept "t"/"f" in any case and "1"/"0". Any other text keeps the
			// default.
			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equals("1"))
				defaultValue = true;
			else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("f") || value.equals("0"))
				defaultValue = false;
		}
		return defaultValue;
	}

	/**
	 * Return the numeric value of the named parameter.
	 * 
	 * @param name the parameter name
	 * @param defaultValue the default value to use if the parameter is absent or malformed
	 * @return the parameter value or default value if it is absent or malformed
	 */
	public int getIntParameter(String name, int defaultValue)
	{
		String value = getStringParameter(name);
		if (value != null)
		{
			// When parsing fails, the caller's default is kept, and the other numeric getters work
			// the same way.
			try { defaultValue = Integer.parseInt(value); } catch (NumberFormatException x) { }
		}
		return defaultValue;
	}

	/**
	 * Return the numeric value of the named parameter.
	 * 
	 * @param name the parameter name
	 * @param defaultValue the default value to use if the parameter is absent or malformed
	 * @return the parameter value or default value if it is absent or malformed
	 */
	public long getLongParameter(String name, long defaultValue)
	{
		String value = getStringParameter(name);
		if (value != null)
		{
			try { defaultValue = Long.parseLong(value); } catch (NumberFormatException x) { }
		}
		return defaultValue;
	}

	/**
	 * Return the numeric value of the named parameter.
	 * 
	 * @param name the parameter name
	 * @param defaultValue the default value to use if the parameter is absent or malformed
	 * @return the parameter value or default value if it is absent or malformed
	 */
	public double getDoubleParameter(String name, double defaultValue)
	{
		String value = getStringParameter(name);
		if (value != null)
		{
			try { defaultValue = Double.parseDouble(value); } catch (NumberFormatException x) { }
		}
		return defaultValue;
	}

	/**
	 * Return the fragment identifier (or '#') portion of this URL.
	 * 
	 * @return the fragment identifier portion or the empty string if there is none
	 */
	public String getFragment()
	{
		// An index of -1 means there is no fragment. Only the map constructor and parseUrl set it.
		if (m_fragmentIndex >= 0)
			return m_spec.substring(m_fragmentIndex);
		else
			return "";
	}

	/**
	 * Return last segment of the URL path
	 * 
	 * @return a string containing the last segment of the URL
	 */
	public String getLastPathSegment()
	{
		return Path.getLastPathSegment(m_path);
	}

	/**
	 * Return a file name based on the URL Path
	 * 
	 * @return a file name
	 */
	public String getFilename()
	{
		return Path.getFilename(m_path);
	}

	/**
	 * Get the path extension from a URL.
	 * 
	 * @return a string containing the path extension
	 */
	public String getPathExtension()
	{
		return Path.getPathExtension(m_path);
	}

	/**
	 * Convert this URL to a File object, if it is a file URL.
	 * 
	 * @return a File object or null if this URL cannot represent a File (i.e. it's not a local file URL)
	 */
	public File toFile()
	{
		if (isFileURL())
			return new File(getPath());
		return null;
	}

	/**
	 * Check if this URL points to a local file.
	 * 
	 * @return true if this is a local file URL, false otherwise.
	 */
	public boolean isFileURL()
	{
		return m_scheme.equals(SCHEME_FILE);
	}

	/**
	 * Check if this URL points to a resource.
	 * 
	 * @return true if this is a resource URL, false otherwise.
	 */
	public boolean isResourceURL()
	{
		return m_scheme.equals(SCHEME_RES);
	}

	/**
	 * Check if this URL points to a local resource or file.
	 * 
	 * @return true if this is a local URL, false otherwise.
	 */
	public boolean isLocalURL()
	{
		// The file, media-store, asset, tth and res schemes count as local.
		return m_scheme.equals(SCHEME_FILE) || m_scheme.equals(SCHEME_MEDIA_STORE) || m_scheme.equals(SCHEME_ASSET)
				|| m_scheme.equals(SCHEME_TIMED_THUMBNAIL)
				|| m_scheme.equals(SCHEME_RES);
	}

	/**
	 * Check this URL points to a network resource.
	 * 
	 * @return true if this is an HTTP, HTTPS, RTSP, Verizon, generic remote or Dropbox URL, false otherwise.
	 */
	public boolean isNetworkURL()
	{
		// Only these schemes count as network URLs. Others such as rta or cloudmedia are neither
		// local nor network.
		return m_scheme.equals(SCHEME_HTTP) || m_scheme.equals(SCHEME_HTTPS) || m_scheme.equals(SCHEME_RTSP)
			|| m_scheme.equals(SCHEME_VERIZON) || m_scheme.equals(SCHEME_GENERIC_REMOTE) || m_scheme.equals(SCHEME_DROPBOX);
	}

	/**
	 * Check if this URL points to a secure resource.
	 * 
	 * @return true if this is an HTTPS URL, false otherwise.
	 */
	public boolean isSecure()
	{
		return m_scheme.equals(SCHEME_HTTPS);
	}

	/**
	 * Open a connection to this URL if it represents a URL that can be opened.
	 * 
	 * @param proxy optional proxy to use for the connection
	 * @return a URL connection object
	 * @throws IOException if the connection fails
	 */
	public URLConnection openConnection(Proxy proxy) throws IOException
	{
		// HTTPS connections get a socket factory from an explicitly requested TLS context;
		// if that fails, the connection keeps its default factory

		URLConnection c = proxy==null ? new java.net.URL(m_spec).openConnection() : new java.net.URL(m_spec).openConnection(proxy);
		if (c instanceof HttpsURLConnection)
		{
			try
			{
				// context.init(null, null, null) uses the platform's default key and trust
				// managers.
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, null, null);
				SSLSocketFactory sslSocketFactory = context.getSocketFactory();
				HttpsURLConnection httpsConn=(HttpsURLConnection)c;
				httpsConn.setSSLSocketFactory(sslSocketFactory);
			}
			catch(Exception e)
			{
				// On failure the connection keeps its default socket factory and is still
				// returned.
				e.printStackTrace();
			}
		}
		return c;
	}

	/**
	 * Open a connection to this URL if it represents a URL that can be opened.
	 * 
	 * @return a URL connection object
	 * @throws IOException if the connection fails
	 * @see openConnection(proxy)
	 */
	public URLConnection openConnection() throws IOException
	{
		return openConnection(null);
	}

	/**
	 * Return an InputStream from this URL for reading.
	 * 
	 * @return an InputStream object.
	 * @throws IOException when the URL cannot be opened for reading.
	 */
	public InputStream openInputStream() throws IOException
	{
		// File URLs are read straight from m_path without going through java.net.URL.
		if (isFileURL())
			return new FileInputStream(m_path);
		else
			return openConnection().getInputStream();
	}

	/**
	 * Return an OutputStream from this URL for writing.
	 * 
	 * @return an OutputStream object, or null if this is not a file URL.
	 * @throws IOException when the file cannot be opened for writing.
	 */
	public OutputStream openOutputStream() throws IOException
	{
		if (isFileURL())
			return new FileOutputStream(m_path);
		else
			return null;
	}

	private void parseUrl(String url)
	{
		int length = url.length();

		// reasonable length, not empty
		if (length > 0x7FFF || length == 0)
			throw new IllegalArgumentException("not an URL");

		// extract scheme
		int i;
		char c;
		int index = 0;
		// The scheme ends at the first ':'. A '/' seen before any ':' means there is no scheme, so
		// m_scheme stays "" and the check below throws.
		for (i = 0; i < length; i++)
		{
			c = url.charAt(i);
			if (c == ':')
			{
				m_scheme = url.substring(0, i).toLowerCase();
				index = i + 1;
				break;
			}
			else if (c == '/')
				break;
		}

		// m_scheme starts as "", so an empty scheme such as ":foo" also fails here.
		if (m_scheme == null || m_scheme.length() == 0)
			throw new IllegalArgumentException("missing URL scheme: " + url);

		// file URLs keep '?' and '#' as part of the path
		boolean isFileUrl = m_scheme.equals(SCHEME_FILE);

		// scan through the first few chars, where the 2 forward slash indicate the authority portion

		int numSlashes = 0;

		i = index;
		while (i < length && numSlashes < 2 && url.charAt(i) == '/')
		{
			i++;
			numSlashes++;
		}
		if (!isFileUrl && i < length && url.charAt(i) == '/')
			numSlashes++;

		// if there is an 'authority' portion, extract host and port
		if (numSlashes == 2)
		{
			// remember host and port for later.  we store just the host/port and not the
			// 'authority' portion because we don't support the 'userinfo' portion
			index = i;
			i = index;

			// parse the rest of the URL from the end first,
			int end = length;

			// check for a fragment portion
			if (!isFileUrl)
			{
				// A trailing '#' with nothing after it is not treated as a fragment and stays in
				// the path.
				int pos = url.indexOf('#', i);
				if (pos >= 0 && pos + 1 < length)
				{
					m_fragmentIndex = pos + 1;
					end = pos;
				}
			}

			// check for a query portion
			if (!isFileUrl)
			{
				// The query runs up to the fragment or the end, and never includes the '#'.
				int pos = url.indexOf('?', i);
				if (pos > 0 && pos < end)
				{
					m_query = url.substring(pos + 1, end);
					end = pos;
				}
			}

			// find the next slash after the authority portion; the host ends at the last ':' before it
			int portIndex = index;
			for (i = index; i < end; i++)
			{
				c = url.charAt(i);
				if (c == ':')
				{
					m_host = url.substring(index, i);
					portIndex = i;
				}
				else if (c == '/')
					break;
			}

			if (m_host != null)
			{
				// A port that is empty or not numeric, as in "h:" or "h:x", becomes -1 while the
				// host is kept.
				try { m_port = Integer.parseInt(url.substring(portIndex + 1, i)); } catch (NumberFormatException x) { m_port = -1; }
			}
			else
				m_host = url.substring(index, i);
			m_path = url.substring(i, end);
		}
		else if (isFileUrl)
			m_path = url.substring(index);
	}

	/**
	 * Return a string representation significant to embedded clients.  This is the same
	 * as calling <code>toString()</code>.
	 * 
	 * @return a string representation of this URL.
	 */
	public String toExternalForm()
	{
		return m_spec;
	}

	/**
	 * Return a string representation of this URL.
	 * 
	 * @return a string representation of this.
	 */
	@Override
	public String toString()
	{
		return m_spec;
	}

	/**
	 * Tests for equality with another URL object.
	 * 
	 * @param obj object to compare against
	 * @return true if they are equal, otherwise false
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof URL)
		{
			URL u = (URL) obj;
			return m_spec.equals(u.m_spec);
		}
		return false;
	}

	/**
	 * Calculate a hash code.  May be used to speed up object compares.
	 * 
	 * @return a hash code for this object.
	 */
	@Override
	public int hashCode()
	{
		return m_spec.hashCode();
	}

	/**
	 * Get a URI pointing to a resource embedded in this URL's path.  The component is appended
	 * as a path segment to the existing URL.
	 * 
	 * @param component the path component to append
	 * @return a URL object with the component included in the path
	 */
	public URL URLByAppendingPathComponent(String component)
	{
		// This rebuilds the URL through the map constructor. Parameters are decoded and encoded
		// again and may change order, and a null or empty host throws IllegalArgumentException.
		URL url = new URL(m_scheme, m_host, m_port,
				Path.pathByAppendingPathComponent(m_path, component),
				getParameters(), getFragment());
		return url;
	}
}
