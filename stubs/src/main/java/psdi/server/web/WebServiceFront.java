/*
 * Stand-in for the host's web-service front of the services registered in maxservice (MXServer.lookup):
 * SOAP 1.1 at <mxe.int.webappurl>/services/<SERVICE> and JSON at <mxe.oslc.webappurl>/service/<service>
 * ?action=wsmethod:<operation>. The operations are the service's public @WebMethod methods (operationName,
 * else the method's name). SOAP: the body's element is <service><operation> (e.g. notifylogin) in any
 * namespace, its child elements the values (repeated ones a list); the reply holds <max:return> in
 * <max:<element>Response>, a failure is a SOAP Fault with faultstring (HTTP 500; 401 for credentials).
 * JSON: a body {"name": value, ...} (arrays for lists); the reply {"return": "..."}, a failure
 * {"Error":{"message": "..."}} with 401 for credentials, 404 for an unknown service or operation, else 500.
 * A value goes to the Java parameter of its name (compiled with -parameters), the values left over fill the
 * parameters left over in order; text becomes String, long, int, boolean or List<String>. A UserInfo
 * parameter is the user of the HTTP Basic or MAXAUTH (base64 "user:password") credentials, checked
 * against maxuser by SecurityService; without credentials the default integration user mxe.int.dfltuser
 * when set, else 401. Methods without a UserInfo parameter take anonymous calls; sent credentials are
 * always checked. The returned value is the return text (void or null: empty). Not rebuilt: WSDL and
 * schemas, SOAP headers, SOAP 1.2, WS-Security, MTOM, the integration framework (object structures,
 * enterprise services), OSLC resources and queries.
 */
package psdi.server.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class WebServiceFront extends HttpServlet {
    private static final MXLogger LOG = MXLoggerFactory.getLogger("maximo.webservice");
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String MAX_NS = "http://www.ibm.com/maximo";

    private final MXServer mxServer;
    private final SecurityService security;
    private final boolean soap;

    public WebServiceFront(MXServer mxServer, SecurityService security, boolean soap) {
        this.mxServer = mxServer;
        this.security = security;
        this.soap = soap;
    }

    /** A failed call: the HTTP status and the message sent back. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Only POST is handled here, so a GET such as the ?wsdl request that the host's services
     * answer with their WSDL falls through to HttpServlet's default doGet and gets an error status
     * (405 over HTTP/1.1) instead of a WSDL document.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String service = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        String element = null;
        try {
            String op;
            Map<String, List<String>> values = new LinkedHashMap<>();
            if (soap) {
                Element call = soapCall(req.getInputStream());
                element = call.getLocalName();
                op = element.regionMatches(true, 0, service, 0, service.length()) ? element.substring(service.length()) : element;
                for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        values.computeIfAbsent(n.getLocalName(), k -> new ArrayList<>()).add(n.getTextContent());
                    }
                }
            } else {
                String action = req.getParameter("action");
                if (action == null || !action.startsWith("wsmethod:")) throw new Failure(400, "action=wsmethod:<method> is required");
                op = action.substring("wsmethod:".length());
                for (Map.Entry<String, JsonElement> e : jsonBody(req.getInputStream()).entrySet()) {
                    values.put(e.getKey(), jsonValues(e.getValue()));
                }
            }
            Object svc;
            try {
                svc = mxServer.lookup(service);
            } catch (MXException e) {
                throw new Failure(404, "No service " + service);
            }
            Method m = operation(svc, op);
            if (m == null) throw new Failure(404, "No web method " + op + " in service " + service);
            Object result = invoke(svc, m, values, user(req, m));
            reply(resp, 200, element, result == null ? "" : String.valueOf(result));
        } catch (Failure f) {
            if (f.status == 401) resp.setHeader("WWW-Authenticate", "Basic realm=\"" + mxServer.getName() + "\"");
            reply(resp, soap && f.status != 401 ? 500 : f.status, element, f);
        } catch (RuntimeException | RemoteException e) {
            LOG.error("Web service call to " + service + " failed", e);
            reply(resp, 500, element, new Failure(500, String.valueOf(e)));
        }
    }

    private static Element soapCall(InputStream in) throws Failure {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
            for (Node b = env.getFirstChild(); b != null; b = b.getNextSibling()) {
                if (b instanceof Element && SOAP_ENV.equals(b.getNamespaceURI()) && "Body".equals(b.getLocalName())) {
                    for (Node c = b.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) return (Element) c;
                    }
                }
            }
        } catch (Exception e) {
            throw new Failure(400, "Not a SOAP 1.1 request: " + e.getMessage());
        }
        throw new Failure(400, "The SOAP body names no operation");
    }

    private static JsonObject jsonBody(InputStream in) throws Failure, IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject(Collections.<String, JsonElement>emptyMap());
        JsonElement body;
        try {
            body = Json.Default.parseToJsonElement(text);
        } catch (RuntimeException e) {
            throw new Failure(400, "The body is not JSON: " + e.getMessage());
        }
        if (!(body instanceof JsonObject)) throw new Failure(400, "The body is not a JSON object");
        return (JsonObject) body;
    }

    private static List<String> jsonValues(JsonElement v) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : v instanceof JsonArray ? (JsonArray) v : Collections.singletonList(v)) {
            list.add(e instanceof JsonNull ? null : e instanceof JsonPrimitive ? ((JsonPrimitive) e).getContent() : e.toString());
        }
        return list;
    }

    private static Method operation(Object svc, String op) {
        for (Method m : svc.getClass().getMethods()) {
            WebMethod wm = m.getAnnotation(WebMethod.class);
            if (wm != null && !m.isBridge() && op.equals(wm.operationName().isEmpty() ? m.getName() : wm.operationName())) return m;
        }
        return null;
    }

    /** The user of the request's credentials; without them the default integration user, or none where m takes no UserInfo. */
    private UserInfo user(HttpServletRequest req, Method m) throws Failure, RemoteException {
        try {
            UserInfo ui = credentials(req, security);
            if (ui != null || !Arrays.asList(m.getParameterTypes()).contains(UserInfo.class)) return ui;
            String dflt = mxServer.getProperty("mxe.int.dfltuser");
            if (dflt != null && !dflt.isEmpty()) return mxServer.getUserInfo(dflt);
        } catch (MXException e) {
            throw new Failure(401, e.getMessage());
        }
        throw new Failure(401, "Credentials are required (HTTP Basic or MAXAUTH)");
    }

    /** Whether the request carries valid credentials of a maxuser row; answers 401 when it does not. */
    static boolean authorized(HttpServletRequest req, HttpServletResponse resp, SecurityService security) throws IOException {
        try {
            if (credentials(req, security) != null) return true;
            resp.sendError(401, "Credentials are required (HTTP Basic or MAXAUTH)");
        } catch (MXException e) {
            resp.sendError(401, e.getMessage());
        }
        return false;
    }

    /** The user of the HTTP Basic, else MAXAUTH, credentials checked against maxuser; null when the request has none. */
    static UserInfo credentials(HttpServletRequest req, SecurityService security) throws MXException, RemoteException {
        String auth = req.getHeader("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6) ? auth.substring(6) : req.getHeader("MAXAUTH");
        if (token == null) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(token.trim()), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            throw new MXAccessException("access", "invaliduser", new Object[]{""});
        }
        int c = pair.indexOf(':');
        return security.authenticateUser(c < 0 ? pair : pair.substring(0, c), c < 0 ? "" : pair.substring(c + 1));
    }

    private static Object invoke(Object svc, Method m, Map<String, List<String>> values, UserInfo ui) throws Failure {
        Parameter[] ps = m.getParameters();
        Object[] args = new Object[ps.length];
        boolean[] set = new boolean[ps.length];
        Map<String, List<String>> left = new LinkedHashMap<>(values);
        try {
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].getType() == UserInfo.class) {
                    args[i] = ui;
                    set[i] = true;
                } else if (ps[i].isNamePresent() && left.containsKey(ps[i].getName())) {
                    args[i] = convert(ps[i].getType(), left.remove(ps[i].getName()));
                    set[i] = true;
                }
            }
            Iterator<List<String>> rest = left.values().iterator();
            for (int i = 0; i < ps.length; i++) {
                if (!set[i]) args[i] = convert(ps[i].getType(), rest.hasNext() ? rest.next() : null);
            }
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "Bad parameter value: " + e.getMessage());
        }
        try {
            return m.invoke(svc, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            LOG.warn("Web method " + m.getName() + " failed: " + t);
            throw new Failure(500, t.getMessage() != null ? t.getMessage() : t.toString());
        }
    }

    private static Object convert(Class<?> t, List<String> v) {
        if (t == List.class || t == Collection.class) return v;
        String s = v == null || v.isEmpty() ? null : v.get(0);
        if (t == String.class) return s;
        if (s == null || s.trim().isEmpty()) return t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0) : null;
        s = s.trim();
        if (t == long.class || t == Long.class) return Long.valueOf(s);
        if (t == int.class || t == Integer.class) return Integer.valueOf(s);
        if (t == boolean.class || t == Boolean.class) return "true".equalsIgnoreCase(s) || "1".equals(s);
        throw new IllegalArgumentException("parameter type " + t.getName() + " is not supported");
    }

    private void reply(HttpServletResponse resp, int status, String element, Object value) throws IOException {
        resp.setStatus(status);
        boolean failed = value instanceof Failure;
        String text = failed ? ((Failure) value).getMessage() : (String) value;
        if (!soap) {
            resp.setContentType("application/json;charset=UTF-8");
            JsonElement v = JsonElementKt.JsonPrimitive(text);
            resp.getWriter().write((failed ? new JsonObject(Collections.singletonMap("Error",
                    new JsonObject(Collections.singletonMap("message", v)))) : new JsonObject(Collections.singletonMap("return", v))).toString());
            return;
        }
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element env = (Element) d.appendChild(d.createElementNS(SOAP_ENV, "soapenv:Envelope"));
            Element body = (Element) env.appendChild(d.createElementNS(SOAP_ENV, "soapenv:Body"));
            if (failed) {
                Element fault = (Element) body.appendChild(d.createElementNS(SOAP_ENV, "soapenv:Fault"));
                fault.appendChild(d.createElement("faultcode")).setTextContent(((Failure) value).status >= 500 ? "soapenv:Server" : "soapenv:Client");
                fault.appendChild(d.createElement("faultstring")).setTextContent(text);
            } else {
                body.appendChild(d.createElementNS(MAX_NS, "max:" + element + "Response"))
                        .appendChild(d.createElementNS(MAX_NS, "max:return")).setTextContent(text);
            }
            resp.setContentType("text/xml;charset=UTF-8");
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(resp.getOutputStream()));
        } catch (Exception e) {
            throw new IOException("The SOAP reply could not be written", e);
        }
    }
}
