package com.syrerio.xtela.stm.stmp.cookie;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.util.StringCompare;
import com.syrerio.xtela.stm.stmp.util.DateConverter;

import java.net.URL;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Retains attributes of the cookie.
 * 
 * HTTP State Management Mechanism => http://www.ietf.org/rfc/rfc2965.txt
 * The Set-Cookie attributes processed here are:
 *    Version=1
 *    Comment=""                      definition
 *    Domain=www.example              includes host-name of request
 *    Max-Age=9999                    time frame
 *    Expires=<date>                  expiration date
 *    Path=                           path hierarchy defined
 *    Secure                          restricts cookie usage
 *    CookieElement="data"            name=value pair
 *    
 */

public class Cookie {
	private static final String CLASS_NAME = "Cookie";
	private static final String UNIVERSAL_DATETIME_FORMAT = "EEEE, dd-MMM-yyyy hh:m:s z";  // See RFC 2109
	private static final String ALTERNATE_UNIVERSAL_DATETIME_FORMAT = "EEEE, dd-MM-yyyy hh:m:s z";
    /**
     * These converters are static but rebuilt by every constructor, so all Cookie instances share
     * the ones from the latest construction.
     */
    private static DateConverter dateConverter;    
    private static DateConverter alternateDateConverter;    
    
	private TraceLogger trcLogger;

	private boolean defaultPath = true;
	private boolean defaultDomain = true;
	
	/* Name component of the name-value pair */
	private String nameComponent;
	/* Value component of the name-value pair */
	private String valueComponent;
	
	/* Default value of -1 mandates that cookie will persist until session
	 * ends or time-expires, whichever occurs first.
	 */
	private long expiresTime = -1;  // in millisecs
	
	private String version = "0";
	private String nameValuePair;   // name-value pair
	private String path;            // path in uri to matching directory
	private String domain;          // host or host with prefix "."
	private String requestHost;     // host of the request that received the cookie
	private String maxAge;
	private String expires;
	
	private String secure;
	private String comment;
	
	
	/**
	 * Constructor
	 * @param nv        String
	 * @param url       URL
	 * @param trcLogger TraceLogger
	 */
	public Cookie(String nv, URL url, TraceLogger trcLogger) {

		this.trcLogger = trcLogger;
		if (trcLogger.isLogging) trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
		
		/* Setup default values for Cookie attributes path and domain... May be 
		 * overridden during processing by init(...).
		 */
		
		nameValuePair = nv;
		
		/* Separate name and value based on checking for '=' */
		parseNameValuePair(nameValuePair);
		

		dateConverter = new DateConverter(UNIVERSAL_DATETIME_FORMAT, trcLogger);
		alternateDateConverter = new DateConverter(ALTERNATE_UNIVERSAL_DATETIME_FORMAT, trcLogger);
		
	    String pathKey = CookieJar.getPath(url);
	    pathKey = pathKey.trim();
	    // Drops the trailing "/" of CookieJar.getPath(url), except for the root path "/" itself.
	    path = (pathKey.length() > 1) ? pathKey.substring(0,pathKey.length() - 1) : pathKey;  // drop the last character of the path
	    domain = url.getHost().trim();	    
	    requestHost = domain;

	}


	/**
	 * Extracts cookie attribute information for set of all cookies.
	 * The cookie attributes retained are:
	 *    version
	 *    path
	 *    domain
	 *    secure
	 *    maxAge
	 *    expires
	 *    comment
	 *    
	 * @param st StringTokenizer
	 * @return String             the first unrecognized attribute, or null
	 */
	public String init(StringTokenizer st) {
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, "init");
		
		String attribute;
		StringTokenizer pair;
		String token;
		String remainingAttributes = null;
		// Parse remaining arguments of "Set-Cookie" header...
		while (st.hasMoreTokens()) {
			attribute = st.nextToken();
			attribute = attribute.trim();
			/* Process standard attributes; stop at the first unrecognized one */
			pair = new StringTokenizer(attribute, "=");
			// A bare attribute such as "Secure" has no '=', so only names that take a value call
			// pair.nextToken() again; a named attribute without a value throws
			// NoSuchElementException.
			token = pair.nextToken().trim();  // should be attribute name
			
			if(token.equalsIgnoreCase("Version")) {
				/* Version of the cookie specification */
				version = pair.nextToken().trim();
				
			} else if(token.equalsIgnoreCase("Path")) {
				/* Path value specifies the subset of URLs in an origin to which this cookie applies. 
				 */
				path = pair.nextToken().trim();
				int index = path.lastIndexOf("/");
				/* Strip everything back to and including last '/' */
				switch(index) {
				// A path with no '/' or with its only '/' first becomes the root "/". For example,
				// "/a/b" becomes "/a" and "/a" becomes "/".
				case -1:
				case 0:
					path = "/";
					break;
				default:
					/* The portion following the last '/' is a file, so the
					 * cookie applies starting at the last '/'.
					 */
					path = path.substring(0, index);
				}
				defaultPath = false;
				
			} else if(token.equalsIgnoreCase("Domain")) {
				/* A domain matches the target request-host if the two domains for domain string 
				 * match. The server request base host name should match the domain of a cookie
				 * to be sent back to the server.
				 */
				String domainAttribute = pair.nextToken().trim();
				// A Domain attribute that does not domain-match the request host is ignored, and
				// the cookie keeps the request host as its domain.
				if(domainMatches(requestHost, domainAttribute)) {
					domain = domainAttribute;
					defaultDomain = false;
				} else {
					if (trcLogger.isLogging) {
						trcLogger.text(1024L, CLASS_NAME, "init", "Cookie \"Domain\" attribute => " + domainAttribute +
								" does not domain-match request-host => " + requestHost + "; using request-host domain");
					}
				}
				
			} else if(token.equalsIgnoreCase("Secure")) {
				/* Secure is set as independent value */
				secure = "secure";
				
			} else if(token.equalsIgnoreCase("Max-Age")) {
				maxAge = pair.nextToken().trim();

				/* Determine expiration time by adding value (in seconds) to current time */
				expiresTime = new Date().getTime() + Long.parseLong(maxAge) * 1000L;

			} else if(token.equalsIgnoreCase("Expires")) {
				expires = pair.nextToken().trim();
				
				/* Convert string time-stamp representation to milliseconds since
				 * January 1, 1970 00:00:00 GMT.
				 */
				expiresTime = dateConverter.stringToTimestamp(expires);
				// stringToTimestamp signals a parse failure with a negative result, which triggers
				// the alternate format.
				if(expiresTime < 0) {
					if (trcLogger.isLogging) {
						trcLogger.text(1024L, CLASS_NAME, "init", "Cookie \"Expires\" attribute format generated a parsing error!  Expires => " + expires +
								"\nAssumed format => " +UNIVERSAL_DATETIME_FORMAT +
								"\nTrying alternate format => " +ALTERNATE_UNIVERSAL_DATETIME_FORMAT);
					}
					expiresTime = alternateDateConverter.stringToTimestamp(expires);
					
				}
				if(expiresTime < 0) if (trcLogger.isLogging) trcLogger.text(16L, CLASS_NAME, "init", "Failed to process \"Expires\" attribute of cookie!  Assuming cookie has no expiration.  Cookie contents => " + getContents());
				
			} else if(token.equalsIgnoreCase("Comment")) {
				comment = pair.nextToken().trim();
				
			} else {
				// The unrecognized attribute is returned and the rest of the tokenizer is left
				// unread.
				remainingAttributes = attribute;
				break;
			}
		}
	
		if (trcLogger.isLogging) trcLogger.exit(256L, CLASS_NAME, "init");
		return remainingAttributes;
	}


	/**
	 * Determines whether the cookie explicitly holds that specified for path
	 * and domain.
	 * A cookie defines a request-host path and request-host domain.
	 * 
	 * @param path     String
	 * @param domain   String
	 * @return boolean 
	 * 
	 */
	public boolean appliesToRequest(String path, String domain) {
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, "appliesToRequest");

		boolean member = false;
		String memberPath;
		
		/* For each element of request host path, determine if it's a match of
		 * cookie host path; if cookie host path is identical but cookie path
		 * is larger, then negative.
		 */

		/* The stack holds the path elements with the deepest one on top; popping
		 * elements walks up the hierarchy until a match is found.
		 */
		Stack elements = createPathElements(path);
		
		if (isExpired()) {
			if (trcLogger.isLogging) {
				trcLogger.text(1024L, CLASS_NAME, "appliesToRequest", "Cookie not included in request; " + getContents());
			}
			return member;
		}

		try {
			// peek() throws EmptyStackException on an empty stack, so a path with no directory
			// elements never matches.
			memberPath = (String) elements.peek();
			
			do {
				/* Popping elements off the stack enables following the hierarchy path. */
				if(isMemberOf((String)elements.pop(), domain)) {
					if (trcLogger.isLogging) {
						trcLogger.text(1024L, CLASS_NAME, "appliesToRequest", "Cookie => " + toString() + " is member of path => " + path +
							" and domain => " + domain);
					}
					member = true;
					break;
				} else {
					if (trcLogger.isLogging) {
						trcLogger.text(32L, CLASS_NAME, "appliesToRequest", "Cookie => " + toString() + " is not a member of path => " + path +
							" and domain => " + domain);
					}
				}			
			} while(elements.empty() == false);
			
		} catch (EmptyStackException ese) {			
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "appliesToRequest", "Exception assessing cookie for applicability to target request");
				trcLogger.exception(512L, CLASS_NAME, "appliesToRequest", ese);
			}
		}	

		if (trcLogger.isLogging) {
			trcLogger.exit(256L, CLASS_NAME, "appliesToRequest");		
		}
		return member;
	}


	/**
	 * Returns true if the cookie has expired and cannot be used.
	 * @return boolean
	 */
	public boolean isExpired() {
		boolean expired = false;
		
		long currentTime = new Date().getTime();  // Milliseconds since January 1, 1970 00:00:00 GMT
		
		/* Compare date to Expires or Max Age to determine if cookie expired */
		if(expiresTime > 0 && expiresTime < currentTime) {
			if (trcLogger.isLogging) {
				trcLogger.text(1024L, CLASS_NAME, "isExpired", "Cookie expired!");
			}
			expired = true;
		} else {
			if (trcLogger.isLogging) {
				trcLogger.text(32L, CLASS_NAME, "isExpired", "Cookie has not expired!");
			}
		}

		return(expired);
	}

	
	/**
	 * The hash code relies on the name, path and domain that equals compares, so equal
	 * cookies hash alike.
	 * @return int
	 */
	public int hashCode() {
		int hashValue = 0;
		hashValue = (13 * String.valueOf(nameComponent).hashCode()) + (17 * String.valueOf(path).hashCode()) + (19 * String.valueOf(domain).hashCode());
		return(hashValue);
	}

	/**
	 * Returns true if the name, path, and domain components of the cookie match.
	 * @return boolean
	 */
	public boolean equals(Object o) {
		boolean result = false;
		// The cast throws ClassCastException for a non-Cookie argument, and a null argument throws
		// NullPointerException.
		Cookie cookie = (Cookie)o;
		/* String utility enables value verification where null indicates not
		 * defined.
		 */
		if(StringCompare.equals(cookie.nameComponent, nameComponent) &&
				StringCompare.equals(cookie.path, path) &&
				StringCompare.equals(cookie.domain, domain)) {
			result = true;
		}
		return(result);
	}


	/**
	 * Overrides display of opaque contents of cookie
	 * @return String
	 */
	public String toString() {
		StringBuffer contents = new StringBuffer();
		contents.append(nameValuePair+";");
		return(contents.toString());
	}
	
	/**
	 * Returns version of cookie
	 * @return String
	 */
	public String getVersion() {
		return(version);
	}
	
	/**
	 * Returns the name-value pair
	 * @return String
	 */
	public String getNameValuePair() {
		return(nameValuePair);
	}

	/**
	 * Returns the path of the cookie
	 * @return String
	 */
	public String getPath() {
		return(path);
	}

	/**
	 * Returns the domain of the cookie
	 * @return String
	 */
	public String getDomain() {
		return(domain);
	}
	
	/**
	 * Returns the optional attribute describing the maximum age of the cookie
	 * @return String
	 */
	public String getMaxAge() {
		return(maxAge);
	}

	/**
	 * Returns the optional attribute describing the expiration date of the cookie
	 * @return String
	 */
	public String getExpires() {
		return(expires);
	}

	/**
	 * Returns the optional secure attribute to impose restrictions on cookie usage
	 * @return String
	 */
	public String getSecure() {
		return(secure);
	}
	
	/**
	 * Returns a readable description of the cookie attributes
	 * @return String
	 */
	public String getContents() {
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, "getContents");
		
		StringBuffer contents = new StringBuffer();
		
		contents.append("Contents of Cookie request header:");
		contents.append("\nVersion = " + version);
		contents.append("\nName-Value pair = " + nameValuePair);
		if(defaultPath == false) {
			contents.append("\nPath = " + path);
		}
		if(defaultDomain == false) {
			contents.append("\nDomain = " + domain);
		}
		
		contents.append("\nOther information - default or from Set-Cookie response header:");
		if(defaultPath == true) {
			contents.append("\nDefault Path = " + path);
		}
		if(defaultDomain == true) {
			contents.append("\nDefault Domain = " + domain);
		}
		if(maxAge != null) {
			contents.append("\nMax-Age = " + maxAge);
			contents.append("; (expressed in millisecs since epoch => " +expiresTime + ")");
		}
		if(expires != null) {
			contents.append("\nExpires = " + expires);
			contents.append("; (expressed in millisecs since epoch => " +expiresTime + ")");
		}
		if(comment != null) {
			contents.append("\nComment = " +comment);
		}
		if(secure != null) {
			contents.append("\nSecure = " +secure);
		}

		if (trcLogger.isLogging) trcLogger.exit(256L, CLASS_NAME, "getContents");
		return(contents.toString());
	}
	

	/**
	 * Determines if the request-host path and domain are a member of 
	 * as described by cookie.
	 * @param path    String
	 * @param domain  String
	 * @return boolean
	 */
	private boolean isMemberOf(String path, String domain) {
		boolean member = false;
		if(isMemberOfDomain(domain) == true) {
			if(isMemberOfPath(path) == true) {
				member = true;
			}
		}
		return(member);
	}
	

	/**
	 * Determines if the request-host path is a member of the path as described
	 * by cookie.
	 * @param path   String
	 * @return boolean
	 */
	private boolean isMemberOfPath(String path) {
		boolean member = true;
		if (trcLogger.isLogging) {
			trcLogger.text(32L, CLASS_NAME, "isMemberOfPath", "Checking path for match; request-host => " +path
					+"  Set-Cookie path => " +this.path);
		}
		
		/* The path element must equal the path from the response
		 * Set-Cookie header; otherwise it is excluded.
		 */
		if(path.equals(this.path) == false) {
			if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "isMemberOfPath", "Path mismatch!!!!");
			member = false;
		} else {
			if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "isMemberOfPath", "Paths match!!!");
		}
		
		return(member);
	}


	/**
	 * Determines if the request-host domain is a member of the domain as described 
	 * by cookie.
	 * 
	 *    When a Set-Cookie2 response header defines a domain attribute, 
	 *    a host name is in that domain if the host name domain-matches the
	      domain attribute.
	 *       
	 *       A string A _domain-matches_ a domain B if and only if
	           both of the following conditions are true.
	 *       
	            1. A is equal to B.
	            OR
	            2. A is in fact a host name, B is in the form ".B'" where B' is a
			 host name, and there exists character string C such that A = C + B'.
	 * 
	 * @param domain  String
	 * @return boolean
	 */
	private boolean isMemberOfDomain(String domain) {
		boolean member = true;
		if (trcLogger.isLogging) {
			trcLogger.text(32L, CLASS_NAME, "isMemberOfDomain", "Checking domain for match; request-host => " +domain + 
				"; Cookie domain => " +this.domain);
		}
		
		if(defaultDomain == false) {
			/* Check domain; compare characters until they no longer match.
			 * Every character of the cookie domain is compared.
			 */

			/* Compare from the end of the host domain string */
			int cookieDomainIndex, hostDomainIndex;
			cookieDomainIndex = this.domain.length() - 1;
			hostDomainIndex = domain.length() - 1;
			boolean keepChecking = true;
			do {
				/* Defined set completely compared: the host ends there or at a "." */
				if(cookieDomainIndex < 0) { member = hostDomainIndex < 0 || domain.charAt(hostDomainIndex) == '.' || this.domain.charAt(0) == '.'; break; }
				/* A leading "." of the cookie domain also matches the host itself */
				if(cookieDomainIndex == 0 && hostDomainIndex < 0 && this.domain.charAt(0) == '.') break;
				try {
					if(this.domain.charAt(cookieDomainIndex) == domain.charAt(hostDomainIndex)) {
						cookieDomainIndex--;
						hostDomainIndex--;
					} else {
						if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "isMemberOfDomain", "Domain mismatch!!!!");
						member = false;
						break;
					}
				} catch (StringIndexOutOfBoundsException e) {
					if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "isMemberOfDomain", "Domain mismatch!!!!");
					member = false;
					break;					
				}
			} while(keepChecking);
				
		} else {
			/* The Set-Cookie header didn't specify the domain, so assume the cookie
			 * applies only to the domain of the host making the request-host.
			 */
			if(domain.equals(this.domain) == false) {
				if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "isMemberOfDomain", "Domain mismatch!!!!");
				member = false;
			}
		}

		if(member) if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "isMemberOfDomain", "Domains match!!!!");
		return(member);
	}


	/**
	 * Determines if the host domain-matches the domain attribute of a cookie.
	 * @param host          String
	 * @param cookieDomain  String
	 * @return boolean
	 */
	private static boolean domainMatches(String host, String cookieDomain) {
		if(host == null || cookieDomain == null) return false;
		String h = host.toLowerCase();
		String d = cookieDomain.toLowerCase();
		// A leading dot is ignored, so ".example.com" matches both "example.com" and any host
		// ending in ".example.com".
		if(d.startsWith(".")) d = d.substring(1);
		if(d.length() == 0) return false;
		return h.equals(d) || h.endsWith("." + d);
	}


	/**
	 * Separates name and value from parameter.
	 * @param nv  String name=value pair where '=' separates name and value strings
	 */
	private void parseNameValuePair(String nv) {
		int pairIndex = nv.indexOf("=");
		// Without '=' indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		nameComponent = nv.substring(0, pairIndex).trim();
		valueComponent = nv.substring(pairIndex+1).trim();
	}
	

	/**
	 * Creates a stack containing each element of the path.
	 * The stack allows easily walking down the path one element at a time.
	 * @param path  String
	 * @return Stack
	 */
	private Stack createPathElements(String path) {
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, "createPathElements");

		// The delimiters are returned as tokens, so "/a/b/" yields "/", "a", "/", "b", "/" and
		// pushes "/", "/a", "/a/b".
		StringTokenizer pathTokens = new StringTokenizer(path, "/", true);
		Stack elements = new Stack();
		String pathVal = "";
		String token = null;
		int count = 0;
		
		
		/* Path format => 
		 * 
		 *    "/" <element> 
		 *    "/" <element> "/" <element>
		 *    "/" <element> "/" <element> "/" <element>
		 * 
		 * Note: A delimiter always prefixes an element, with exception to the first
		 *       path element which uses the path delimiter.
		 */
		while(pathTokens.hasMoreTokens()) {
			token = pathTokens.nextToken();
		
			pathVal += token;
			if(count == 0) {
				if (trcLogger.isLogging) {
					trcLogger.text(32L, CLASS_NAME, "createPathElements", "Path element => " + pathVal);
				}
				count++;
				elements.push(pathVal);
				
			} else {
				/* Skip path separator character */
				if(token.equals("/") == false) {
					if (trcLogger.isLogging) {
						trcLogger.text(32L, CLASS_NAME, "createPathElements", "Path element => " + pathVal );
					}
					count++;
					elements.push(pathVal);
				}
			}
		}

		/* When path element doesn't end with "/", the last value is not a path
		 * element but rather a name, which should be ignored.
		 */
		if(elements.empty() == false) {
			// For "/a/b.html" the pushed "/a/b.html" is popped, leaving "/" and "/a".
			if(token.equals("/") == false) {
				/* When the path ends in "/", the last element represents a
				 * directory child.  Otherwise, the last element represents a
				 * file and should be ignored.
				 */
				elements.pop();
				count--;
				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "createPathElements", "Not a path element; removing => " + pathVal);
				}
			}
		}
		
		if (trcLogger.isLogging) {
			trcLogger.text(1024L, CLASS_NAME, "createPathElements", "Paths created => " + count);
		}
		return(elements);
	}
}
