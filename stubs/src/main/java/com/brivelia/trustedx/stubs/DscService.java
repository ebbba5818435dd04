// Part of the server stand-in (see StandInServer), not the server itself.
package com.brivelia.trustedx.stubs;

import static com.brivelia.trustedx.stubs.StandInServer.att;
import static com.brivelia.trustedx.stubs.StandInServer.attr;
import static com.brivelia.trustedx.stubs.StandInServer.b64;
import static com.brivelia.trustedx.stubs.StandInServer.child;
import static com.brivelia.trustedx.stubs.StandInServer.children;
import static com.brivelia.trustedx.stubs.StandInServer.date;
import static com.brivelia.trustedx.stubs.StandInServer.esc;
import static com.brivelia.trustedx.stubs.StandInServer.text;

import com.brivelia.trustedx.stubs.StandInServer.Exchange;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in of the digital signature custody service (TWSDSC) over the "custody" part of the data
 * file: signers (certificate and revocation data) and archived signatures with their metadata.
 * Status searches and pages the archive; Verify checks the stored signature over the stored
 * document with the signer's key; Update raises the signature form to ES-A; Delete removes the
 * entry; Export returns the stored signature and document. Changes stay in this instance's data.
 */
class DscService implements StandInServer.Operations {
    static final String DSS_NS = "http://www.docs.oasis-open.org/dss/2004/06/oasis-dss-1.0-core-schema-wd-27.xsd";
    static final String XADES_NS = "http://uri.etsi.org/01903/v1.2.2#";
    static final String SUCCESS = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
    static final String REQUESTER_ERROR = "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError";
    static final String VALID = "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:OnAllDocuments";
    static final String INVALID = "urn:oasis:names:tc:dss:1.0:resultminor:invalid:IncorrectSignature";
    static final String UNKNOWN_REFERENCE = "urn:stand-in:dsc:resultminor:UnknownArchiveReference";

    private final Element custody;
    /** Signer elements and their certificates, by signer id. */
    private final Map<String, Element> signers = new HashMap<String, Element>();
    private final Map<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();

    DscService(StandInServer server) throws Exception {
        custody = child(server.data.getDocumentElement(), "custody");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (Element signer : children(custody, "signer")) {
            signers.put(signer.getAttribute("id"), signer);
            certificates.put(signer.getAttribute("id"), (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(b64(text(child(signer, "certificate"))))));
        }
    }

    public String answer(Exchange x) throws Exception {
        String name = x.body.getLocalName();
        if (!StandInServer.TWS_NS.equals(x.body.getNamespaceURI()) || !name.endsWith("Request")) {
            return null;
        }
        String op = name.substring(0, name.length() - "Request".length());
        if ("Status".equals(op)) {
            return status(x.body);
        }
        if (!"Verify".equals(op) && !"Update".equals(op) && !"Delete".equals(op) && !"Export".equals(op)) {
            return null;
        }
        String reference = text(child(x.body, "ArchiveReference"));
        Element entry = reference == null ? null : entry(reference);
        if (entry == null) {
            return response(op, x.body, result(REQUESTER_ERROR, UNKNOWN_REFERENCE, reference == null
                    ? "no ArchiveReference in the request" : "no archived signature with reference " + reference));
        }
        Element inputs = child(x.body, "OptionalInputs");
        String result = result(SUCCESS, null, null);
        String binaries = "";
        if ("Verify".equals(op)) {
            String failure = verify(entry);
            result = result(SUCCESS, failure == null ? VALID : INVALID, failure);
        } else if ("Update".equals(op)) {
            // Update only relabels the entry's form as ES-A and adds no time-stamp or validation
            // data, whereas an ES-A signature in the ETSI formats carries archive time-stamps.
            entry.setAttribute("form", "ES-A");
        } else if ("Export".equals(op)) {
            String tag = child(inputs, "ReturnBase64XML") != null ? "Base64XMLSignature" : "Base64Signature";
            binaries = "<css:" + tag + ">" + text(child(entry, "signature")) + "</css:" + tag + ">"
                    + "<css:Base64Data>" + text(child(entry, "document")) + "</css:Base64Data>";
        }
        String metadata = metadata(entry);
        if ("Delete".equals(op) || ("Export".equals(op) && child(inputs, "DeleteArchiveMaterial") != null)) {
            custody.removeChild(entry);
        }
        return response(op, x.body, result + binaries + "<dss:OptionalOutputs><css:AdditionalInfo>" + metadata
                + "</css:AdditionalInfo></dss:OptionalOutputs>");
    }

    /** Filters the archive by the search conditions and returns the requested page. */
    private String status(Element request) throws Exception {
        Element inputs = child(request, "OptionalInputs");
        Element conditions = child(inputs, "SearchConditions");
        List<Element> matches = new ArrayList<Element>();
        for (Element entry : children(custody, "archived")) {
            if (matches(entry, request, conditions, child(inputs, "AdditionalMetadata"))) {
                matches.add(entry);
            }
        }
        int total = matches.size();
        int start = Math.max(0, Math.min(total, number(conditions, "StartAt", 0)));
        int next = number(conditions, "NextElements", total - start);
        int end = Math.min(total, start + Math.max(0, next));
        StringBuilder metadata = new StringBuilder();
        for (Element entry : matches.subList(start, end)) {
            metadata.append(metadata(entry));
        }
        return response("Status", request, result(SUCCESS, null, null) + "<dss:OptionalOutputs><css:SearchResults>"
                + "<css:TotalElements>" + total + "</css:TotalElements><css:NumElements>" + (end - start)
                + "</css:NumElements><css:StartAt>" + start + "</css:StartAt><css:End>" + (end >= total)
                + "</css:End></css:SearchResults>" + (metadata.length() == 0 ? ""
                : "<css:AdditionalInfo>" + metadata + "</css:AdditionalInfo>") + "</dss:OptionalOutputs>");
    }

    private boolean matches(Element entry, Element request, Element conditions, Element additional) {
        String reference = text(child(request, "ArchiveReference"));
        if (reference != null && !reference.equals(entry.getAttribute("reference"))) {
            return false;
        }
        String title = text(child(conditions, "DocumentTitle"));
        if (title != null && !entry.getAttribute("title").toLowerCase(Locale.ROOT).contains(title.toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (!equalOrAbsent(text(child(conditions, "ArchivingPolicy")), entry.getAttribute("policy"))
                || !equalOrAbsent(text(child(conditions, "SignatureForm")), entry.getAttribute("form"))) {
            return false;
        }
        for (Element keyword : children(child(conditions, "DocumentKeywords"), "DocumentKeyword")) {
            boolean found = false;
            for (Element k : children(entry, "keyword")) {
                found |= text(k).equals(text(keyword));
            }
            if (!found) {
                return false;
            }
        }
        String signer = text(child(conditions, "Signer"));
        if (signer != null) {
            try {
                if (!new X500Principal(signer).equals(certificate(entry).getSubjectX500Principal())) {
                    return false;
                }
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        for (Element custom : children(additional, "CustomMetadata")) {
            boolean found = false;
            for (Element m : children(entry, "custom")) {
                found |= m.getAttribute("name").equals(text(child(custom, "Name")))
                        && equalOrAbsent(text(child(custom, "Value")), m.getAttribute("value"));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean equalOrAbsent(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    private static int number(Element parent, String name, int absent) {
        String value = text(child(parent, name));
        return value == null ? absent : Integer.parseInt(value);
    }

    private Element entry(String reference) {
        for (Element entry : children(custody, "archived")) {
            if (reference.equals(entry.getAttribute("reference"))) {
                return entry;
            }
        }
        return null;
    }

    private X509Certificate certificate(Element entry) {
        return certificates.get(entry.getAttribute("signer"));
    }

    /** Checks the stored signature over the stored document; returns why it fails, or null. */
    private String verify(Element entry) {
        X509Certificate cert = certificate(entry);
        try {
            cert.checkValidity();
            String alg = cert.getPublicKey().getAlgorithm();
            Signature s = Signature.getInstance("SHA256with" + ("EC".equals(alg) ? "ECDSA" : alg));
            s.initVerify(cert.getPublicKey());
            s.update(b64(text(child(entry, "document"))));
            return s.verify(b64(text(child(entry, "signature")))) ? null
                    : "the signature does not match the archived document";
        } catch (Exception e) {
            return "the signature cannot be verified: " + e.getMessage();
        }
    }

    /** The css:Metadata of an entry: reference, title and the signer's SingleCertInfo. */
    private String metadata(Element entry) throws Exception {
        X509Certificate cert = certificate(entry);
        StringBuilder revocation = new StringBuilder();
        for (Element value : children(signers.get(entry.getAttribute("signer")), "revocation")) {
            for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    revocation.append(StandInServer.xml(n));
                }
            }
        }
        return "<css:Metadata><css:ArchiveReference>" + esc(entry.getAttribute("reference"))
                + "</css:ArchiveReference><css:DocumentTitle>" + esc(entry.getAttribute("title"))
                + "</css:DocumentTitle><css:SingleCertInfo><css:CertificateValues><css:CertificateList><css:certificate>"
                + "<css:Subject>" + esc(cert.getSubjectX500Principal().getName()) + "</css:Subject>"
                + "<css:Issuer>" + esc(cert.getIssuerX500Principal().getName()) + "</css:Issuer>"
                + "<css:SerialNumber>" + cert.getSerialNumber() + "</css:SerialNumber>"
                + "<css:NotBefore>" + date(cert.getNotBefore()) + "</css:NotBefore>"
                + "<css:NotAfter>" + date(cert.getNotAfter()) + "</css:NotAfter>"
                + "</css:certificate></css:CertificateList><css:EncodedValues><css:EncapsulatedX509Certificate>"
                + Base64.getEncoder().encodeToString(cert.getEncoded())
                + "</css:EncapsulatedX509Certificate></css:EncodedValues></css:CertificateValues>"
                + (revocation.length() == 0 ? "" : "<xades:RevocationValues><xades:OtherValues>" + revocation
                + "</xades:OtherValues></xades:RevocationValues>") + "</css:SingleCertInfo></css:Metadata>";
    }

    private static String result(String major, String minor, String message) {
        return "<dss:Result><dss:ResultMajor>" + major + "</dss:ResultMajor>"
                + (minor == null ? "" : "<dss:ResultMinor>" + minor + "</dss:ResultMinor>")
                + (message == null ? "" : "<dss:ResultMessage lang=\"en\">" + esc(message) + "</dss:ResultMessage>")
                + "</dss:Result>";
    }

    /** The css:[op]Response element echoing the request's RequestID. */
    private static String response(String op, Element request, String content) {
        return "<css:" + op + "Response xmlns:css=\"" + StandInServer.TWS_NS + "\" xmlns:dss=\"" + DSS_NS
                + "\" xmlns:xades=\"" + XADES_NS + "\"" + att("RequestID", attr(request, "RequestID")) + ">"
                + content + "</css:" + op + "Response>";
    }
}
