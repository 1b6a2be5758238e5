package com.meldedor.jmeter.plugin.gwt;

import com.meldedor.jmeter.plugin.gwt.request.GwtRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;

/**
 * GWT-RPC helpers shared by the processors, the recorder and the screens.
 */
public final class Utils {
	/** Content type of GWT-RPC posts (as GWT's RemoteServiceServlet expects it) */
	public static final String[] GWT_RPC_CONTENT_TYPES = { "text/x-gwt-rpc" };

	/** version|flags|string table size|string table and payload */
	private static final Pattern RPC_PAYLOAD = Pattern.compile("\\d+\\|\\d+\\|\\d+\\|.*", Pattern.DOTALL);

	private Utils() {
	}

	/**
	 * @return whether a sampler body is a GWT-RPC request in the XML form the recorder gives it
	 */
	public static boolean isGwtRpcBody(String body) {
		return body != null && body.trim().startsWith("<" + GwtRequest.class.getName());
	}

	public static boolean isGwtContentType(String contentType) {
		if (contentType != null) {
			for (String type : GWT_RPC_CONTENT_TYPES) {
				if (contentType.trim().toLowerCase(Locale.ROOT).startsWith(type)) {
					return true;
				}
			}
		}
		return false;
	}

	public static Throwable getRootCause(Throwable t) {
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}

	/**
	 * @return module base URL and serialization policy strong name, the first two entries
	 *         of the string table of a GWT-RPC request (null when the body is none)
	 */
	public static ModuleAndSerpol parseModuleAndSerpol(String requestBody) {
		if (requestBody == null || !RPC_PAYLOAD.matcher(requestBody).matches()) {
			return new ModuleAndSerpol(null, null);
		}
		String[] fields = requestBody.split("\\|", 6);
		return new ModuleAndSerpol(fields[3], fields.length > 4 ? fields[4] : null);
	}

	/**
	 * Logs a failed conversion and returns its stack trace, HTML-escaped.
	 */
	public static String logAndDescribeError(Logger log, String text, Throwable t) {
		log.error("Cannot convert GWT-RPC data: {}", text, t);
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return StringEscapeUtils.escapeHtml4(sw.toString());
	}

	public static final class ModuleAndSerpol {
		private final String module;
		private final String serpol;

		ModuleAndSerpol(String module, String serpol) {
			this.module = module;
			this.serpol = serpol;
		}

		public String getModule() {
			return module;
		}

		public String getSerpol() {
			return serpol;
		}
	}
}
