/*
 * A STAND-IN for the security web-services server that the smartwrapper wrappers talk to.
 * It is not that server (a host program, not part of this project and not rebuilt here): it is a
 * small JDK-only program for tests and trials on localhost. It reads each SOAP 1.1 request, checks
 * a wsse:Security header when there is one, and answers every operation from the request and from
 * its data file stand-in-data.xml (users, agents, authorization rules, entity profiles, archived
 * signatures). Nothing is canned. Start it with: java -jar stubs/target/stubs-1.0-SNAPSHOT.jar <port>
 */
package com.brivelia.trustedx.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * HTTP and SOAP plumbing of the stand-in: envelope parsing, the wsse:Security check, faults,
 * response writing and the data file. The operations live in one class per service.
 */
public class StandInServer {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String TWS_NS = "http://www.brivelia.com/TWS";
    static final String PWD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
    static final String PWD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";

    /** A SOAP 1.1 fault to answer with (HTTP 500); code is Client or Server. */
    static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One SOAP request as the services see it. */
    static class Exchange {
        /** The first element of the SOAP Body. */
        final Element body;
        /** The user element named by a checked wsse:Security header, or null. */
        final Element headerUser;
        final Headers http;

        Exchange(Element body, Element headerUser, Headers http) {
            this.body = body;
            this.headerUser = headerUser;
            this.http = http;
        }
    }

    /** A service: answers the operations whose request element it knows, null for the others. */
    interface Operations {
        /** @return the XML of the SOAP Body content, or null when the request is not for this service */
        String answer(Exchange x) throws Exception;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** This instance's own copy of the data file. */
    final Document data;
    private final HttpServer http;
    private final List<Operations> services = new ArrayList<Operations>();

    /**
     * Creates the stand-in on 127.0.0.1.
     *
     * @param port the port, 0 for a free one
     */
    public StandInServer(int port) throws Exception {
        InputStream in = StandInServer.class.getResourceAsStream("stand-in-data.xml");
        try {
            data = parse(in);
        } finally {
            in.close();
        }
        services.add(new AaService(this));
        services.add(new EpService(this));
        services.add(new XkmsService());
        services.add(new DscService(this));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Returns the Base64 certificate of a user of the data file, or null. */
    public String getUserCertificate(String name) {
        return text(child(user(name), "certificate"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar stubs-1.0-SNAPSHOT.jar <port>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Stand-in for the security web-services server on http://127.0.0.1:"
                + server.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(ex);
        } catch (Fault f) {
            status = 500;
            body = fault(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            body = fault("Server", e.toString());
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\""
                + SOAP_NS + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String fault(String code, String message) {
        return "<soapenv:Fault><faultcode>soapenv:" + code + "</faultcode><faultstring>"
                + esc(message) + "</faultstring></soapenv:Fault>";
    }

    private synchronized String answer(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) {
            throw new Fault("Client", "the stand-in answers SOAP POST requests only");
        }
        Element env;
        try {
            env = parse(ex.getRequestBody()).getDocumentElement();
        } catch (Exception e) {
            throw new Fault("Client", "the request is not XML: " + e.getMessage());
        }
        if (!SOAP_NS.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName())) {
            throw new Fault("Client", "the request is not a SOAP 1.1 envelope");
        }
        Element user = null;
        for (Element header : children(env, "Header")) {
            for (Element security : children(header, "Security")) {
                Element token = child(security, "UsernameToken");
                if (token == null) {
                    throw new Fault("Client", "wsse:Security header without UsernameToken");
                }
                user = checkUsernameToken(token);
            }
        }
        Element body = firstElement(child(env, "Body"));
        if (body == null) {
            throw new Fault("Client", "empty SOAP Body");
        }
        Exchange x = new Exchange(body, user, ex.getRequestHeaders());
        for (Operations service : services) {
            String answer = service.answer(x);
            if (answer != null) {
                return answer;
            }
        }
        throw new Fault("Client", "operation not known to the stand-in: {" + body.getNamespaceURI()
                + "}" + body.getLocalName());
    }

    /**
     * Checks a WSS UsernameToken (password text, or digest over nonce, created and password).
     *
     * @return the user element
     */
    Element checkUsernameToken(Element token) throws Fault {
        String name = text(child(token, "Username"));
        Element password = child(token, "Password");
        Element user = user(name);
        if (user == null || password == null) {
            throw new Fault("Client", "unknown user or no password in UsernameToken: " + name);
        }
        String type = attr(password, "Type");
        String given = text(password);
        String expected = user.getAttribute("password");
        if (type != null && type.equals(PWD_DIGEST)) {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                String nonce = text(child(token, "Nonce"));
                if (nonce != null) {
                    sha1.update(b64(nonce));
                }
                String created = text(child(token, "Created"));
                if (created != null) {
                    sha1.update(created.getBytes(StandardCharsets.UTF_8));
                }
                expected = Base64.getEncoder().encodeToString(
                        sha1.digest(expected.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new Fault("Client", "bad UsernameToken digest input: " + e);
            }
        } else if (type != null && !type.equals(PWD_TEXT)) {
            throw new Fault("Client", "password type not supported by the stand-in: " + type);
        }
        if (!expected.equals(given)) {
            throw new Fault("Client", "wrong password for user " + name);
        }
        return user;
    }

    /** The user element of that name, or null. */
    Element user(String name) {
        for (Element u : children(child(data.getDocumentElement(), "users"), "user")) {
            if (u.getAttribute("name").equals(name)) {
                return u;
            }
        }
        return null;
    }

    /** The user element whose DN equals (as an X.500 name) the given one, or null. */
    Element userByDn(String dn) {
        for (Element u : children(child(data.getDocumentElement(), "users"), "user")) {
            try {
                if (new X500Principal(u.getAttribute("dn")).equals(new X500Principal(dn))) {
                    return u;
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    // ---- DOM and text helpers shared by the services ----

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(in);
    }

    /** The first child element with that local name, in any namespace; null if none. */
    static Element child(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The child elements with that local name (any namespace); null parent gives none. */
    static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element firstElement(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The trimmed text of an element, or null for no element. */
    static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    /** An attribute by local name, whatever its prefix; null if absent. */
    static String attr(Element e, String localName) {
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr a = (Attr) map.item(i);
            String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
            if (localName.equals(name)) {
                return a.getValue();
            }
        }
        return null;
    }

    static byte[] b64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** An optional XML attribute, escaped; "" when the value is null. */
    static String att(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + esc(value) + "\"";
    }

    /** A fresh xsd:ID / NCName value. */
    static String newId() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder("_");
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** The current time as xsd:dateTime in UTC. */
    static String now() {
        return date(new Date());
    }

    /** A time as xsd:dateTime in UTC. */
    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Serializes a node without XML declaration. */
    static String xml(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }
}
