package com.brivelia.trustedx.client.smartwrapper;

import org.apache.axis.message.MessageElement;
import org.etsi.uri._01903.v1_2_2.EncapsulatedPKIDataType;

/**
 * Base class of the revocation information of a signer's certificate (CRL, OCSP and VA
 * responses) found among the other values of the revocation values.
 */
public abstract class SmartRevocationInfo {

    /**
     * The encapsulated value that matches this entry, may be null.
     */
    private EncapsulatedPKIDataType epd;

    /**
     * The revocation element, or an element holding it.
     */
    private MessageElement message;

    /**
     * Package-private, so only subclasses in this package create entries; either argument may be
     * null, and a null message makes getXml return null.
     */
    SmartRevocationInfo(EncapsulatedPKIDataType _epd, MessageElement _message) {
        epd = _epd;
        message = _message;
    }

    /**
     * Local name of the revocation element ("crl", "OCSPResponse" or "VAResponse").
     */
    abstract String getNodeName();

    /**
     * Serializes the revocation element.
     *
     * @return the xml string, or null when there is no such element.
     */
    String getXml() throws Exception {
        MessageElement element = message;
        // The element is the entry itself or holds it as a child.
        if (element != null && !getNodeName().equals(element.getName())) {
            // Only the first matching child is used. Since the node name has no prefix, getSubNode
            // ignores the child's prefix when comparing.
            element = SmartWrapperUtil.getSubNode(element, getNodeName());
        }
        return (element != null ? element.getAsString() : null);
    }

}
