package com.meldedor.jmeter.plugin.gwt.request;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.impl.AbstractSerializationStream;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.SerializationPolicyProvider;
import com.google.gwt.user.server.rpc.impl.StandardSerializationPolicy;
import com.meldedor.jmeter.plugin.gwt.cjw.ClassNameMapper;
import com.meldedor.jmeter.plugin.gwt.xml.GwtXmlConverter;
import com.meldedor.jmeter.plugin.gwt.xml.NoCheckSerializationPolicy;
import com.meldedor.jmeter.plugin.gwt.xml.SerializationUtilFactory;
import com.meldedor.jmeter.plugin.gwt.xml.SyncClientSerializationStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.jorphan.util.JOrphanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Transforms a client side request which is string type
 * into a more readable XML.<p>
 *
 */
public class GwtRequestToXmlTransformerXStream implements Serializable {

    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "" },
            new int[] {5, 6, 126, 61, 65});

    private static Boolean xsrfTokenAvailable = null;
    private static final Map<Class<?>, Class<?>> primitiveWrappers = new HashMap<Class<?>, Class<?>>();
    static {
        primitiveWrappers.put(boolean.class, Boolean.class);
        primitiveWrappers.put(byte.class, Byte.class);
        primitiveWrappers.put(char.class, Character.class);
        primitiveWrappers.put(double.class, Double.class);
        primitiveWrappers.put(float.class, Float.class);
        primitiveWrappers.put(int.class, Integer.class);
        primitiveWrappers.put(long.class, Long.class);
        primitiveWrappers.put(short.class, Short.class);
        primitiveWrappers.put(void.class, Void.class);
    }

    /**
     * Decodes a table of XOR-encoded strings with a cycling key.
     */
    private static String[] decodeAll(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Maps a primitive class to its wrapper class.
     */
    private static <T> Class<T> primitiveToWrapper(Class<T> cls) {
        Class<T> convertedClass = cls;
        if (cls.isPrimitive()) {
            convertedClass = (Class<T>) primitiveWrappers.get(cls);
        }
        return convertedClass;
    }

    private static final long serialVersionUID = -4434981217214671077L;

    private static final Logger log = LoggerFactory.getLogger(GwtRequestToXmlTransformerXStream.class);

    private static final ULPSerializationPolicyProvider policyProvider = new ULPSerializationPolicyProvider();

    public static final class ULPSerializationPolicyProvider implements
            SerializationPolicyProvider {

        private static final String[] POLICY_STRINGS = decodeAll(new String[] {"", "", ""},
                new int[] {98, 5, 96, 119, 78});

        private final static Map<String, SerializationPolicy> policyCache = new LRUMap(50);

        @Override
        public SerializationPolicy getSerializationPolicy(
                String moduleBaseURL,
                String strongName){

            SerializationPolicy result;
            // Avoid synchronizing during file IO
            //
            synchronized (policyCache) {
                result = policyCache.get(moduleBaseURL + "" + strongName);
            }
            if (result == null) {
                InputStream input = null;
                try {
                    String path = "" + strongName + POLICY_STRINGS[0];
                    input = this.getClass().getResourceAsStream(path);

                    // Could not find the serialization policy file
                    // we'll use the NoCheckSerializationPolicy
                    if (input == null) {
                        if (log.isWarnEnabled()) {
                            log.warn(POLICY_STRINGS[2], strongName);
                        }
                        result = new NoCheckSerializationPolicy();
                    } else {
                        List<ClassNotFoundException> errors = new ArrayList<ClassNotFoundException>();
                        result = SerializationPolicyLoader.loadFromStream(input,
                                errors);
                        if (!errors.isEmpty()) {
                            if (log.isWarnEnabled()) {
                                log.warn(POLICY_STRINGS[1], errors);
                            }
                        }
                    }
                    // Add synchronized for thread visibility. Don't
                    // synchronize while reading the file
                    synchronized (policyCache) {
                        policyCache.put(moduleBaseURL + "" + strongName, result);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                finally {
                    JOrphanUtils.closeQuietly(input);
                }
            }
            return result;
        }
    }

    /**
     * Turns a client side request into a readable XML.
     *
     * @param str Client side String request
     * @param writer destination of the XML representation
     * @param prettyPrint whether the XML is indented
     * @throws Exception exception
     */
    public void writeXml(String str, Writer writer, boolean prettyPrint) throws Exception{

        // Remap incoming request if relocated
        //
        String[] parts = str.split(STRINGS[9]);
        String type = parts[5];
        if ("".equals(type)) {
            String moduleBaseURL = parts[3];
            String remappedReference = lookupClassName(moduleBaseURL, parts[4], type);
            if (remappedReference != null ) {
                str = str.replaceFirst(STRINGS[7], "" + remappedReference + "");
            }
        }

        GwtRequest gwtRequest = parseRequest(str);
        GwtXmlConverter converter = new GwtXmlConverter();
        ByteArrayOutputStream bOS = new ByteArrayOutputStream();
        converter.toXml(gwtRequest, bOS, prettyPrint);
        writer.write(bOS.toString(STRINGS[8]));
        writer.flush();
    }

    /**
     * <p>
     * Extract information from client side String representation. This method
     * decodes the request with GWT RPC.
     * </p>
     * <p>
     * GWT client/server protocol typically looks like: 1|0|5|http://host/
     * context/|29FD1E52DF7699AF2DC33E60C1E71485|org.juilp.ctl
     * .UlpController|isAuth|2|3|4|1|5|xxx
     * </p>
     * <p>
     * With :
     * </p>
     * <ol>
     * <li>1 : GWT protocol version</li>
     * <li>0 : unused (or removed param ?)</li>
     * <li>2 : parameters number(can be 0)</li>
     * <li>http://host/context/ : module base URL</li>
     * <li>4087909723BB6333DCBDD9C7EBA34835 : module hash</li>
     * <li>com.ubik...controller.Controller : server's RPC service class name
     * <li>serviceMethodName : server's RPC method name
     * <li>parameter types</li>
     * <li>parameters values</li>
     * </ol>
     *
     * @param message string representation from client requesting server
     * 'through' RPC
     *
     * @return Data object matching WSDL style needs.
     *
     * @throws IllegalArgumentException on error parsing the request.
     */
    public GwtRequest parseRequest(String message){
        String[] parts = message.split(STRINGS[9]);
        String moduleBaseURL = parts[3];
        String policyName = parts[4];

        RPCRequest rpcRequest = RPC.decodeRequest(message, null, policyProvider);
        GwtRequest request = new GwtRequest();
        request.setReturnType(rpcRequest.getMethod().getReturnType().getName());
        request.setMethod(rpcRequest.getMethod().getName());
        if (SerializationUtilFactory.getInstance().getSerializationUtil().getFlags(rpcRequest) >= AbstractSerializationStream.FLAG_RPC_TOKEN_INCLUDED) {
            request.setClassName(extractClassName(message, rpcRequest));
        }
        else {
            request.setClassName(parts[5]);
        }

        request.setParameters(rpcRequest.getParameters());
        request.setGwtVersion(parts[0]);
        request.setSerializationPolicy(policyName);
        request.setModuleBaseUrl(moduleBaseURL);

        applyXsrfToken(message, rpcRequest, request);
        return request;
    }

    /**
     * This method extract the class name in an ugly way.
     * @param message message
     * @param rpcRequest RPC Request
     * @return entity class name
     */
    private String extractClassName(String message, RPCRequest rpcRequest) {
        String method = rpcRequest.getMethod().getName();
        int methodPos = message.indexOf("" + method + "");
        if (methodPos > 0) {
            int pos = message.substring(0, methodPos).lastIndexOf('|');

            if (pos > 0 && methodPos >= pos) {
                return message.substring(pos + 1, methodPos);
            }
        }
        throw new IllegalArgumentException(STRINGS[3] + message +
                STRINGS[4] + method);
    }

    private static void applyXsrfToken(String message, RPCRequest rpcRequest, GwtRequest request) {
        if (xsrfTokenAvailable != null && !xsrfTokenAvailable) {
            return;
        }
        if (rpcRequest == null) {
            return;
        }
        Object rpcToken;
        try {
            rpcToken = MethodUtils.invokeMethod(
                    rpcRequest,
                    STRINGS[10],
                    new Object[0],
                    new Class<?>[0]);
            xsrfTokenAvailable = xsrfTokenAvailable == null ? Boolean.TRUE : xsrfTokenAvailable;
        } catch (Exception e) {
            xsrfTokenAvailable = Boolean.FALSE;
            if (log.isDebugEnabled()) {
                log.debug(STRINGS[12], e.getMessage(), e);
            }
            return;
        }
        if (rpcToken == null) {
            return;
        }
        try {
            request.setXsrfToken((String) MethodUtils.invokeMethod(rpcToken, STRINGS[11], new Object[0], new Class<?>[0]));
        } catch (final Exception e) {
            log.error(STRINGS[13], message, e.getMessage(), e);
        }
    }

    /**
     * <p>
     * Encode request in GWT format.
     * </p>
     *
     * @param xml GwtRequest XML element
     * @param moduleRelativeURL client module relative URL override or empty
     * @param strongName client module hash override or empty
     * @return string formatted as specified by GWT protocol
     * @throws SerializationException exception from the serialization code
     */
    public String encodeRequest(String xml, String moduleRelativeURL, String strongName) throws Throwable {
        GwtXmlConverter converter = new GwtXmlConverter();
        GwtRequest request = (GwtRequest) converter.fromXml(xml);
        remapRequestClassName(moduleRelativeURL, strongName, request);

        // Rebuild parameters list
        Object[] args = request.getParameters();
        Class<?>[] argsClasses = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                argsClasses[i] = args[i].getClass();
            }
            else {
                // null param
                argsClasses[i] = null;
            }
        }

        Method invokedMethod = findMethod(request, argsClasses);

        String serviceIntfName = Class.forName( ClassNameMapper.mapClassName( request.getClassName() )).getCanonicalName();

        Class<?>[] parameterTypes = invokedMethod.getParameterTypes();
        int paramCount = parameterTypes.length;
        if (invokedMethod.getDeclaringClass().getCanonicalName()
                .endsWith(STRINGS[6])) {
            // drop the service interface suffix
            serviceIntfName = serviceIntfName.substring(0, serviceIntfName.length() - 5);
            // and ignore the last parameter
            paramCount--;
            Class<?>[] reducedParameterTypes = new Class<?>[paramCount];
            System.arraycopy(
                    parameterTypes,
                    0,
                    reducedParameterTypes,
                    0,
                    paramCount);
            parameterTypes = reducedParameterTypes;
        }

        if (StringUtils.isEmpty(moduleRelativeURL)) {
            moduleRelativeURL = request.getModuleBaseUrl();
        }

        SyncClientSerializationStreamWriter ssw =
                new SyncClientSerializationStreamWriter(
                        request.getGwtVersion(),
                        moduleRelativeURL,
                        StringUtils.isEmpty(strongName) ? request.getSerializationPolicy() : strongName,
                                new NoCheckSerializationPolicy(),
                                request.getXsrfToken());
        if (request.getXsrfToken() != null) {
            MethodUtils.invokeMethod(
                    ssw,
                    STRINGS[5],
                    new Object[] {Integer.valueOf(AbstractSerializationStream.FLAG_RPC_TOKEN_INCLUDED)},
                    new Class<?>[] {int.class});
        }
        ssw.prepareToWrite();
        ssw.writeString(serviceIntfName);
        ssw.writeString(invokedMethod.getName());

        // Parameters types descriptions
        ssw.writeInt(paramCount);
        for (int i = 0; i < paramCount; i++) {
            ssw.writeTypeDescription(parameterTypes[i]);
        }
        // Actual parameters dump now
        for (int i = 0; i < paramCount; i++) {
            ssw.writeValue(parameterTypes[i], args[i]);
        }

        return ssw.toString();
    }


    private static final void remapRequestClassName(String moduleRelativeURL, String strongName, GwtRequest request)
            throws SerializationException {
        String remap = lookupClassName(moduleRelativeURL, strongName, request.getClassName());
        if (remap != null) {
            request.setClassName(remap);
        }
    }

    private static String lookupClassName(String moduleRelativeURL,
            String strongName, String className)
                    throws SerializationException {
        String remap = null;
        SerializationPolicy serializationPolicy = policyProvider.getSerializationPolicy(moduleRelativeURL, strongName);
        if (serializationPolicy instanceof StandardSerializationPolicy) {
            StandardSerializationPolicy standardSerializationPolicy = (StandardSerializationPolicy) serializationPolicy;
            remap = SerializationUtilFactory.getInstance().getSerializationUtil().getClassNameForTypeId(standardSerializationPolicy, className);
            if (remap != null) {
                log.debug(STRINGS[0], className, remap, strongName);
            }
            else {
                log.debug(STRINGS[1], className, strongName);
            }
        }
        else {
            log.debug(STRINGS[2], serializationPolicy, strongName);
        }
        return remap;

    }

    /**
     * <p>
     * Search for appropriate method on the request's class. Direct lookups are
     * tried when no argument is null, then public methods are scanned by name,
     * argument count and assignable argument types.
     * </p>
     *
     * @param request request naming the class and method
     * @param parameterClasses argument classes.
     * @return Appropriate method if found
     * @throws ClassNotFoundException on matching method failure
     */
    private Method findMethod(GwtRequest request, Class<?>[] parameterClasses) throws ClassNotFoundException {
        Class<?> targetClass = Class.forName( ClassNameMapper.mapClassName(request.getClassName()));
        String methodName = request.getMethod();

        // Check presence of 'null' parameter
        // then use signature with parameters types or signature only.
        boolean withNull = false;
        for (Class<?> pCls : parameterClasses) {
            if (pCls == null) {
                withNull = true;
                break;
            }
        }
        if (!withNull) {
            Method method = MethodUtils.getAccessibleMethod(targetClass, methodName, parameterClasses);
            if (method != null) {
                if(log.isDebugEnabled()) {
                    String signature = describeMethod(request, method);
                    log.debug(STRINGS[20], signature);
                    return method;
                } else {
                    return method;
                }
            }

            if(log.isDebugEnabled()) {
                String signature = describeMethod(request, method);
                log.debug(STRINGS[17], signature);
            }

            method = MethodUtils.getMatchingAccessibleMethod(targetClass, methodName, parameterClasses);
            if (method != null) {
                if (log.isDebugEnabled()) {
                    String signature = describeMethod(request, method);
                    log.debug(STRINGS[24], signature);
                    return method;

                } else {
                    return method;
                }
            }

            if(log.isDebugEnabled()) {
                String signature = describeMethod(request, method);
                log.debug(STRINGS[23], signature);
            }
        }

        // Scan public methods by name, argument count and assignable argument types
        List<Method> foundMethods = new ArrayList<Method>(5);
        for (Method m : targetClass.getMethods()) {
            if (!m.getName().equals(methodName)) {
                continue;
            }
            if (m.getParameterTypes().length != parameterClasses.length) {
                continue;
            }
            boolean assignableArgs = true;
            for (int i = 0; i < parameterClasses.length; i++) {
                if (parameterClasses[i] == null) {
                    continue;
                }
                if (!isAssignable(parameterClasses[i], m.getParameterTypes()[i])) {
                    assignableArgs = false;
                    break;
                }
            }
            if (!assignableArgs) {
                continue;
            }
            foundMethods.add(m);
        }
        if (foundMethods.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug(STRINGS[18]
                        + request.getClassName() + "" + request.getMethod()
                        + ""
                        + (request.getParameters() == null ? "" : Arrays.asList(request.getParameters()))
                        + "");
            }
            throw new IllegalArgumentException(
                    STRINGS[18]
                            + request.getClassName() + "" + request.getMethod()
                            + "" + request.getParameters() + "");
        } else if (foundMethods.size() > 1) {
            if (log.isDebugEnabled()) {
                log.debug(STRINGS[16]
                        + foundMethods.size()
                        + STRINGS[21]
                        + request.getClassName() + "" + request.getMethod()
                        + "" + request.getParameters() + ""
                        + STRINGS[19]
                        + foundMethods);
            }
            throw new IllegalArgumentException(STRINGS[16]
                    + foundMethods.size()
                    + STRINGS[22]
                    + request.getClassName()
                    + ""
                    + request.getMethod()
                    + ""
                    + (request.getParameters() != null
                    ? Arrays.asList(request
                            .getParameters())
                            : "")
                            + "");
        } else {
            return foundMethods.get(0);
        }
    }

    /**
     * Describes the request and the method resolved for it, for logging.
     * @param request request naming the class, method and parameters
     * @param method resolved method, may be null
     * @return description
     */
    private String describeMethod(GwtRequest request, Method method) {
        StringBuilder signature = new StringBuilder();
        signature.append(request.getClassName())
        .append("")
        .append(request.getMethod())
        .append("")
        .append(request.getParameters() == null ? "" : Arrays.asList(request.getParameters()))
        .append(STRINGS[15])
        .append(method == null ? STRINGS[14] : method.toString());
        return signature.toString();
    }

    /**
     * <p>
     * Check if cls is assignable from from. Allows for primitive
     * (non-Javadoc). Allows to check primitive against their object counterpart.
     * </p>
     *
     * @param from parameter type as provided through request
     * @param to target class argument
     * @return similar to
     *         {@link Class#isAssignableFrom(Class) MethodUtils#isAssignable}
     */
    private static boolean isAssignable(Class<?> from, Class<?> to) {
        boolean result = to.isPrimitive() ? isAssignable(from, primitiveToWrapper(to))
                : from.equals(to);
        if (!result) {
            result = to.isAssignableFrom(from);
            if (!result) {
                result = false;
            }
            else {
                result = true;
            }
        }
        return result;
    }
}
