package com.brivelia.trustedx.client.smartwrapper;

import org.apache.axis.message.MessageElement;
import org.etsi.uri._01903.v1_2_2.EncapsulatedPKIDataType;

/**
 * Wrapper class to expose a Certificate Revocation List response that can be used in a signature 
 * verification or a signature generation request.
 */
public class SmartCrl extends SmartRevocationInfo {

    /**
     * Node name the base class uses to locate this revocation entry.
     */
    String getNodeName() {
        return "crl";
    }

    SmartCrl(EncapsulatedPKIDataType epd, MessageElement message) {
        super(epd, message);
    }

    /**
     * The CRL xml contains an XML representation of the current status of a signer's certificate 
     * provided by a certification authority. This CRL is a validation information of an end-user 
     * certificate that it is received in the signature verification response. Then, it can be 
     * included in a signature generation request to sign or countersign an element.
     * 
     * @return the xml string representing the revocation information.
     */
    public String getCrlXml() throws Exception {
        // XML comes from the base class using the "crl" node name.
        return getXml();
    }

}
