package com.brivelia.trustedx.client.smartwrapper;

import org.apache.axis.message.MessageElement;
import org.etsi.uri._01903.v1_2_2.EncapsulatedPKIDataType;

/**
 * Wrapper class to expose a validation authority (VA) response received as validation
 * information of a signer's certificate.
 */
public class SmartVa extends SmartRevocationInfo {

    /**
     * Node name the base class uses to locate this revocation entry.
     */
    String getNodeName() {
        // getXml compares this with the element's name, so changing it changes which element is
        // serialized.
        return "VAResponse";
    }

    SmartVa(EncapsulatedPKIDataType epd, MessageElement message) {
        super(epd, message);
    }

    /**
     * The VA response xml gives the status of a signer's certificate as answered by a validation
     * authority.
     *
     * @return the xml string representing the revocation information.
     */
    public String getVaXml() throws Exception {
        // Returns null when neither the message nor any child of it is a VAResponse element.
        return getXml();
    }

}
