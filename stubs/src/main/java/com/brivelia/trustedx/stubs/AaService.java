// Part of the server stand-in (see StandInServer), not the server itself.
package com.brivelia.trustedx.stubs;

import static com.brivelia.trustedx.stubs.StandInServer.att;
import static com.brivelia.trustedx.stubs.StandInServer.attr;
import static com.brivelia.trustedx.stubs.StandInServer.b64;
import static com.brivelia.trustedx.stubs.StandInServer.child;
import static com.brivelia.trustedx.stubs.StandInServer.children;
import static com.brivelia.trustedx.stubs.StandInServer.esc;
import static com.brivelia.trustedx.stubs.StandInServer.newId;
import static com.brivelia.trustedx.stubs.StandInServer.now;
import static com.brivelia.trustedx.stubs.StandInServer.text;

import com.brivelia.trustedx.stubs.StandInServer.Exchange;
import com.brivelia.trustedx.stubs.StandInServer.Fault;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

/**
 * Stand-in of the authentication and attribute authority service (TWSAA): the AuthN operation
 * and the SAML 1.0 protocol (attribute and authorization decision queries).
 */
class AaService implements StandInServer.Operations {
    static final String SAML_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
    static final String SAMLP_NS = "urn:oasis:names:tc:SAML:1.0:protocol";
    static final String ISSUER = "urn:stand-in:security-server";
    static final String FORMAT_DN = "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName";
    static final String BST_X509 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    static final String AM_PASSWORD = "urn:oasis:names:tc:SAML:1.0:am:password";
    static final String AM_X509 = "urn:oasis:names:tc:SAML:1.0:am:X509-PKI";
    static final String AM_UNSPECIFIED = "urn:oasis:names:tc:SAML:1.0:am:unspecified";

    private final StandInServer server;
    /** Issued assertion IDs and the user name each was issued for. */
    private final Map<String, String> issued = new HashMap<String, String>();
    /** Issued artifacts and the assertion ID each stands for. */
    private final Map<String, String> artifacts = new HashMap<String, String>();

    AaService(StandInServer server) {
        this.server = server;
    }

    public String answer(Exchange x) throws Exception {
        String ns = x.body.getNamespaceURI();
        String name = x.body.getLocalName();
        if (StandInServer.TWS_NS.equals(ns) && "AuthNRequest".equals(name)) {
            return authN(x);
        }
        if (SAMLP_NS.equals(ns) && "Request".equals(name)) {
            return samlProtocol(x.body);
        }
        return null;
    }

    private String authN(Exchange x) throws Exception {
        Element agent = child(x.body, "Agent");
        Element part = agent != null ? agent : child(x.body, "Direct");
        if (part == null) {
            throw new Fault("Client", "AuthN request without Agent or Direct part");
        }
        Element user;
        String method = AM_UNSPECIFIED;
        if (agent != null) {
            checkAgent(agent);
            Element credentials = child(agent, "Credentials");
            Element token = child(credentials, "UsernameToken");
            Element bst = child(credentials, "BinarySecurityToken");
            if (token != null) {
                user = server.checkUsernameToken(token);
                method = AM_PASSWORD;
            } else if (bst != null) {
                user = checkCertificate(bst);
                method = AM_X509;
            } else if (child(credentials, "SecurityTokenReference") != null) {
                throw new Fault("Client", "the stand-in cannot check SecurityTokenReference"
                        + " credentials (CMS signature tokens)");
            } else {
                user = entity(x.body);
            }
            if (text(child(agent, "AuthMethod")) != null) {
                method = text(child(agent, "AuthMethod"));
            }
        } else {
            user = entity(x.body);
        }
        // The authentication policy of the request, else of the TwsAuthN header, is the
        // assertion's AuthenticationMethod.
        String policy = text(child(part, "AuthPolicy"));
        if (policy == null) {
            policy = x.http.getFirst("TwsAuthN");
        }
        if (policy != null && policy.length() > 0) {
            method = policy;
        }
        String id = newId();
        String assertion = assertion(id, user, "<saml:AuthenticationStatement"
                + att("AuthenticationMethod", method) + att("AuthenticationInstant", now()) + ">"
                + subject(user) + "</saml:AuthenticationStatement>");
        String respondWith = text(child(part, "RespondWith"));
        respondWith = respondWith == null ? "assertion"
                : respondWith.substring(respondWith.lastIndexOf(':') + 1).toLowerCase();
        String content;
        if (respondWith.equals("assertion")) {
            content = assertion;
        } else if (respondWith.equals("assertionartifact")) {
            String artifact = artifact();
            artifacts.put(artifact, id);
            content = "<css:AssertionArtifact>" + artifact + "</css:AssertionArtifact>";
        } else if (respondWith.equals("assertionidreference")) {
            content = "<saml:AssertionIDReference xmlns:saml=\"" + SAML_NS + "\">" + id
                    + "</saml:AssertionIDReference>";
        } else {
            throw new Fault("Client", "RespondWith not supported by the stand-in: " + respondWith);
        }
        return "<css:AuthNResponse xmlns:css=\"" + StandInServer.TWS_NS + "\">" + content
                + "</css:AuthNResponse>";
    }

    /** Accepts an agent only when Auth is the HMAC-SHA1 of AgentId, Rand (Base64), Created, IpAddr. */
    private void checkAgent(Element agent) throws Fault {
        String id = text(child(agent, "AgentId"));
        Element known = null;
        for (Element a : children(child(server.data.getDocumentElement(), "agents"), "agent")) {
            if (a.getAttribute("id").equals(id)) {
                known = a;
            }
        }
        String rand = text(child(agent, "Rand"));
        String created = text(child(agent, "Created"));
        String ip = text(child(agent, "IpAddr"));
        String auth = text(child(agent, "Auth"));
        if (known == null || rand == null || created == null || auth == null) {
            throw new Fault("Client", "unknown agent or missing AgentId, Rand, Created or Auth: " + id);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(b64(known.getAttribute("secret")), "HmacSHA1"));
            mac.update(id.getBytes(StandardCharsets.UTF_8));
            mac.update(Base64.getEncoder().encodeToString(b64(rand)).getBytes(StandardCharsets.UTF_8));
            mac.update(created.getBytes(StandardCharsets.UTF_8));
            mac.update((ip == null ? "" : ip).getBytes(StandardCharsets.UTF_8));
            if (MessageDigest.isEqual(mac.doFinal(), b64(auth))) {
                return;
            }
        } catch (Exception e) {
            throw new Fault("Client", "agent authentication data unreadable: " + e);
        }
        throw new Fault("Client", "Auth is not the HMAC of agent " + id + " (wrong secret?)");
    }

    /** A BinarySecurityToken: an X.509 certificate of a known user; a signature is refused. */
    private Element checkCertificate(Element bst) throws Fault {
        String type = attr(bst, "ValueType");
        if (type != null && !type.equals(BST_X509)) {
            throw new Fault("Client", "the stand-in cannot check BinarySecurityToken ValueType " + type
                    + " (CMS signature tokens are not supported)");
        }
        byte[] cert = b64(text(bst));
        for (Element u : children(child(server.data.getDocumentElement(), "users"), "user")) {
            if (Arrays.equals(cert, b64(text(child(u, "certificate"))))) {
                return u;
            }
        }
        throw new Fault("Client", "the BinarySecurityToken certificate is not one of a known user");
    }

    /** The user named by the request's Entity (user name, or DN for the X509SubjectName format). */
    private Element entity(Element request) throws Fault {
        Element entity = child(request, "Entity");
        if (entity == null) {
            throw new Fault("Client", "no credentials and no Entity in the AuthN request");
        }
        Element user = findSubject(entity);
        if (user == null) {
            throw new Fault("Client", "unknown entity: " + text(entity));
        }
        return user;
    }

    private Element findSubject(Element nameIdentifier) {
        if (nameIdentifier == null) {
            return null;
        }
        return FORMAT_DN.equals(attr(nameIdentifier, "Format"))
                ? server.userByDn(text(nameIdentifier)) : server.user(text(nameIdentifier));
    }

    /** A SAML 1.0 artifact: type 0x0001, SHA-1 of the issuer as source ID, random handle. */
    private static String artifact() throws Exception {
        byte[] a = new byte[42];
        a[1] = 1;
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(ISSUER.getBytes(StandardCharsets.UTF_8)), 0, a, 2, 20);
        System.arraycopy(StandInServer.randomBytes(20), 0, a, 22, 20);
        return Base64.getEncoder().encodeToString(a);
    }

    /** Builds and remembers an assertion issued by the stand-in for a user. */
    private String assertion(String id, Element user, String statement) {
        issued.put(id, user.getAttribute("name"));
        return "<saml:Assertion xmlns:saml=\"" + SAML_NS + "\" MajorVersion=\"1\" MinorVersion=\"0\""
                + att("AssertionID", id) + att("Issuer", ISSUER) + att("IssueInstant", now()) + ">"
                + statement + "</saml:Assertion>";
    }

    private static String subject(Element user) {
        return "<saml:Subject><saml:NameIdentifier Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">"
                + esc(user.getAttribute("name")) + "</saml:NameIdentifier></saml:Subject>";
    }

    private String samlProtocol(Element request) throws Exception {
        Element attributeQuery = child(request, "AttributeQuery");
        Element authzQuery = child(request, "AuthorizationDecisionQuery");
        Element query = attributeQuery != null ? attributeQuery : authzQuery;
        if (query == null) {
            throw new Fault("Client", "SAML request without AttributeQuery or AuthorizationDecisionQuery");
        }
        Element user = findSubject(child(child(query, "Subject"), "NameIdentifier"));
        String status = "Success";
        String content = "";
        if (user == null) {
            status = "Requester";
        } else if (attributeQuery != null) {
            StringBuilder sb = new StringBuilder();
            for (Element a : children(user, "attribute")) {
                String name = a.getAttribute("name");
                boolean wanted = children(query, "AttributeDesignator").isEmpty();
                for (Element d : children(query, "AttributeDesignator")) {
                    wanted |= name.equals(attr(d, "AttributeName"))
                            && a.getAttribute("namespace").equals(attr(d, "AttributeNamespace"));
                }
                if (wanted) {
                    sb.append("<saml:Attribute").append(att("AttributeName", name))
                            .append(att("AttributeNamespace", a.getAttribute("namespace")))
                            .append("><saml:AttributeValue>").append(esc(text(a)))
                            .append("</saml:AttributeValue></saml:Attribute>");
                }
            }
            content = assertion(newId(), user, "<saml:AttributeStatement>" + subject(user) + sb
                    + "</saml:AttributeStatement>");
        } else {
            String resource = attr(query, "Resource");
            String decision = decision(user.getAttribute("name"), resource, query);
            StringBuilder actions = new StringBuilder();
            for (Element a : children(query, "Action")) {
                actions.append("<saml:Action>").append(esc(text(a))).append("</saml:Action>");
            }
            content = assertion(newId(), user, "<saml:AuthorizationDecisionStatement"
                    + att("Decision", decision) + att("Resource", resource) + ">" + subject(user)
                    + actions + "</saml:AuthorizationDecisionStatement>");
        }
        return "<samlp:Response xmlns:samlp=\"" + SAMLP_NS + "\" xmlns:saml=\"" + SAML_NS + "\""
                + " MajorVersion=\"1\" MinorVersion=\"0\"" + att("ResponseID", newId())
                + att("InResponseTo", attr(request, "RequestID")) + att("IssueInstant", now())
                + "><samlp:Status><samlp:StatusCode Value=\"samlp:" + status + "\"/>"
                + (user == null ? "<samlp:StatusMessage>unknown subject</samlp:StatusMessage>" : "")
                + "</samlp:Status>"
                + content + "</samlp:Response>";
    }

    /**
     * Indeterminate when the evidence (an assertion ID reference or a whole assertion) is not an
     * assertion the stand-in issued for that subject; else Permit when the rules permit every
     * action on the resource, Deny otherwise.
     */
    private String decision(String subject, String resource, Element query) {
        Element evidence = child(query, "Evidence");
        if (evidence != null) {
            Element reference = child(evidence, "AssertionIDReference");
            Element assertion = child(evidence, "Assertion");
            String id = reference != null ? text(reference)
                    : assertion != null ? attr(assertion, "AssertionID") : null;
            if (!subject.equals(issued.get(id))
                    || (assertion != null && !ISSUER.equals(attr(assertion, "Issuer")))) {
                return "Indeterminate";
            }
        }
        boolean permit = !children(query, "Action").isEmpty();
        for (Element action : children(query, "Action")) {
            boolean allowed = false;
            for (Element r : children(child(server.data.getDocumentElement(), "rules"), "rule")) {
                allowed |= r.getAttribute("subject").equals(subject)
                        && r.getAttribute("resource").equals(resource)
                        && r.getAttribute("action").equals(text(action))
                        && r.getAttribute("decision").equals("Permit");
            }
            permit &= allowed;
        }
        return permit ? "Permit" : "Deny";
    }
}
