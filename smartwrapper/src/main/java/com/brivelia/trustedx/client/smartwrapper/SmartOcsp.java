package com.brivelia.trustedx.client.smartwrapper;

import org.apache.axis.message.MessageElement;
import org.etsi.uri._01903.v1_2_2.EncapsulatedPKIDataType;

/**
 * Wrapper class to expose an OCSP response received as validation information of a signer's
 * certificate.
 */
public class SmartOcsp extends SmartRevocationInfo {

    /**
     * Node name the base class uses to locate this revocation entry.
     */
    String getNodeName() {
        return "OCSPResponse";
    }

    /**
     * Package-private: instances are created only within this package from the encapsulated data
     * and its message element.
     */
    SmartOcsp(EncapsulatedPKIDataType epd, MessageElement message) {
        super(epd, message);
    }

    /**
     * The OCSP response xml gives the status of a signer's certificate as answered by an OCSP
     * responder.
     *
     * @return the xml string representing the revocation information.
     */
    public String getOcspXml() throws Exception {
        // Same result as getXml, named for the OCSP case.
        return getXml();
    }

}
