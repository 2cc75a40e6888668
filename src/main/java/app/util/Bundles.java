/*
 * Converts between URI query strings and Bundles of string values.
 */
package app.util;

import android.net.Uri;
import android.os.Bundle;

import java.net.URLDecoder;
import java.net.URLEncoder;

public final class Bundles {
	
	public static final Bundle fromUri(Uri uri) {
		
		if (uri != null) {
			Bundle b = parseQuery(uri.getQuery());
			// Fragment pairs are added after the query pairs, so a key present in both keeps the
			// fragment value.
			b.putAll(parseQuery(uri.getFragment()));
			return b;
		}
		
		return new Bundle();
	}
	
	public static final Bundle fromUrl(String url) {
		return fromUri(Uri.parse(url.replaceFirst(".*:\\/\\/", "http://")));
	}
	
	public static Bundle parseQuery(String query) {
		Bundle params = new Bundle();
		if (query != null) {
			for (String keyValue: query.split("&")) {
				String[] vals = keyValue.split("=");
				// Only exact key=value pairs are kept: a=, a and a=b=c are all skipped.
				if (vals.length == 2) {
					params.putString(URLDecoder.decode(vals[0]), URLDecoder.decode(vals[1]));
				}
			}
		}
		return params;
	}
	
	public static String toQuery(Bundle b) {
		if (b == null) {
			return "";
		}
		
		boolean first = true;
		StringBuilder sb = new StringBuilder();
		
		for (String key: b.keySet()) {
			// Non-string values are left out of the query.
			if (!(b.get(key) instanceof String)) {
				continue;
			}
			
			if (first) {
				first = false;
			}
			else {
				sb.append("&");
			}
			
			sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(b.getString(key)));
		}
		
		return sb.toString();
	}
}
