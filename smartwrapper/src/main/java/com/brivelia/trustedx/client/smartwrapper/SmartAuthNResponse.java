package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.www.TWS.AuthNResponseType;

import org.apache.axis.Message;
import org.w3c.dom.Node;

/**
 * SmartAuthNResponse class to store an AuthNRequest response.
 * 
 */
public class SmartAuthNResponse {

    /**
     * Internal AuthNResponseType object
     */
    private AuthNResponseType response;

    /**
     * Node object of the SOAP header
     */
    private Node responseHeader;

    /**
     * Node object of the SOAP body
     */
    private Node responseBody;

    /**
     * Constructor of SmartAuthNResponse class.
     * 
     * @param response
     *            the AuthNResponseType object
     * @param message
     *            the full SOAP message
     * @throw Exception if there is a parsing error
     */
    public SmartAuthNResponse(AuthNResponseType response, Message message) throws Exception {
        this.response = response;
        // If the message is null, the header and body nodes stay null, so getHeader returns null
        // and getAssertion has no node to serialize.
        if (message != null) {
            responseHeader = SmartWrapperUtil.getXmlNode(message, "Header");
            responseBody = SmartWrapperUtil.getXmlBodyNode(message, "AuthNResponse");
        }
    }

    /**
     * Returns the internal AuthNResponse object.
     * 
     * @return the AuthNResponseType object
     */
    public Object getInternalObject() {
        return response;
    }

    /**
     * Returns the node of the SOAP header.
     * 
     * @return the node of the SOAP header
     */
    public Node getHeader() throws Exception {
        return responseHeader;
    }

    /**
     * Returns the assertion artifact.
     * 
     * @return the assertion artifact string
     */
    public String getAssertionArtifact() {
        if (response != null) {
            return response.getAssertionArtifact();
        } else
            return null;
    }

    /**
     * Returns a xml string representation of Assertion object.
     * 
     * @return the xml string of the Assertion object
     * @throw Exception when parsing the response body node fails
     */
    public String getAssertion() throws Exception {
        String assertion = null;
        if (response != null) {
            if (response.getAssertion() != null) {
                // The typed object is only checked for the presence of an assertion. The returned
                // XML is serialized from the raw body node.
                assertion = SmartWrapperUtil.serialize(responseBody, "/saml:Assertion");
            }
        }
        return assertion;
    }

    /**
     * Returns the assertion ID reference.
     * 
     * @return the assertion ID reference
     */
    public String getAssertionIdReference() {
        if (response != null) {
            if (response.getAssertionIDReference() != null) {
                // If the typed response is null, or it has no ID reference, the result is null.
                return response.getAssertionIDReference().toString();
            } else
                return null;
        } else
            return null;
    }
}
