package com.brivelia.trustedx.client.smartwrapper;

import org.w3c.dom.Node;

import protocol._0._1.SAML.tc.names.oasis.ResponseType;

/**
 * SmartAttributeQueryResponse class to store a AttributeQuery response.
 * 
 */
public class SmartAttributeQueryResponse {
    /**
     * Internal ResponseType object
     */
    private ResponseType response;

    /**
     * Node object of response he SOAP body
     */
    private Node node;

    /**
     * Constructor of SmartAttributeQueryResponse class.
     * 
     * @param rt
     *            the ResponseType object
     * @param n
     *            the node object of the SOAP body
     */
    public SmartAttributeQueryResponse(ResponseType rt, Node n) {
        // Either argument may be null. getStatus reads the typed response when it is present and
        // otherwise falls back to the raw node.
        this.response = rt;
        this.node = n;
    }

    /**
     * Returns the internal ResponseType object.
     * 
     * @return the ResponseType object
     */
    public Object getInternalObject() {
        return this.response;
    }

    /**
     * Returns the Status StatusCode parsed.
     * 
     * @return the String representation of StatusCode
     */
    public String getStatus() {
        String status = null;
        if (this.response != null) {
            if (this.response.getStatus() != null) {
                // Only the local part of the status code QName is returned, so the result matches
                // the prefix-stripped form of the node branch.
                status = this.response.getStatus().getStatusCode().getValue().getLocalPart();
            }
        } else {
            // The path is evaluated against the stored body node. If no StatusCode element is
            // found, the result stays null.
            Node returnnode = SmartWrapperUtil.getXmlNode(this.node,
                    "/samlp:Status/samlp:StatusCode");

            if (returnnode != null) {
                status = SmartWrapperUtil.getXmlNodeAttribute(returnnode, "Value");
                // Everything up to the first colon is dropped. For example, "samlp:Success"
                // becomes "Success", and a value without a colon is returned unchanged.
                int index = status.indexOf(':');
                if (index != -1) {
                    status = status.substring(index + 1);
                }
            }
        }
        return status;
    }

    /**
     * Returns a xml string representation of SAML Assertion AAttribute.
     * 
     * @return the xml string of the SAML assertion Attribute
     * @throw Exception when there is an error serializing the body node
     */
    public String getAssertionAttribute() throws Exception {
        return SmartWrapperUtil.serialize(this.node, "/saml:Assertion");
    }
}
