package com.brivelia.trustedx.client.smartwrapper;

import java.security.SecureRandom;

import org.apache.axis.types.HexBinary;
import org.apache.axis.types.Id;
import org.w3.www._2002._03.xkms.RegisterRequestType;

/**
 * Wrapper class to build a register request, to be added to a SmartCompoundRequest.
 */
public class SmartRegisterRequest {

    private RegisterRequestType request;

    /**
     * Constructs a new register request with a fresh Id: "_" followed by 20 random hex
     * characters, a valid xsd:ID.
     */
    public SmartRegisterRequest() {
        byte[] bytes = new byte[10];
        // A new SecureRandom is created for each instance; 10 bytes give 80 random bits.
        new SecureRandom().nextBytes(bytes);
        request = new RegisterRequestType();
        // The leading underscore keeps the Id from starting with a digit, which xsd:ID does not
        // allow.
        request.setId(new Id("_" + HexBinary.encode(bytes)));
    }

    /**
     * Returns the internal object associated to this wrapper.
     *
     * @return the RegisterRequestType object associated to this wrapper.
     */
    public Object getInternalObject() {
        return request;
    }

}
