/*
 * Serializable bean holding one GWT-RPC call. It stores the GWT version, the module base URL and
 * serialization policy name, the service class and method names, the return type, the argument
 * values and an optional XSRF token. Utils.isGwtRpcBody recognizes the recorder's XML form of a
 * request by this class's name as the root element. Its plain getters and setters let that form be
 * written from and read into it.
 */
package com.meldedor.jmeter.plugin.gwt.request;

import java.io.Serializable;

/**
 * A GWT-RPC request as shown and edited in XML: service, method, arguments and the module it comes from.
 */
public class GwtRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String gwtVersion;
	private String moduleBaseUrl;
	private String serializationPolicy;
	private String className;
	private String method;
	private String returnType;
	private Object[] parameters;
	private String xsrfToken;

	public String getGwtVersion() {
		return gwtVersion;
	}

	public void setGwtVersion(String gwtVersion) {
		this.gwtVersion = gwtVersion;
	}

	public String getModuleBaseUrl() {
		return moduleBaseUrl;
	}

	public void setModuleBaseUrl(String moduleBaseUrl) {
		this.moduleBaseUrl = moduleBaseUrl;
	}

	public String getSerializationPolicy() {
		return serializationPolicy;
	}

	public void setSerializationPolicy(String serializationPolicy) {
		this.serializationPolicy = serializationPolicy;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * There is no matching getter, so this value travels only through field-based serialization of
	 * the object.
	 */
	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
	}

	public String getXsrfToken() {
		return xsrfToken;
	}

	public void setXsrfToken(String xsrfToken) {
		this.xsrfToken = xsrfToken;
	}
}
