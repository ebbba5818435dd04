package com.brivelia.trustedx.client.smartwrapper;

import org.w3c.dom.Node;

import protocol._0._1.SAML.tc.names.oasis.ResponseType;

/**
 * Wrapper class to expose the authorization decision response of the TrustedX WebServices.
 */
public class SmartAuthZResponse {

    private ResponseType response;
    private Node node;

    /**
     * Either argument may be null; when response is null the getters fall back to the DOM node.
     */
    public SmartAuthZResponse(ResponseType _response, Node _node) {
        response = _response;
        node = _node;
    }
    
    /**
     * Returns the internal object associated to this wrapper.
     *
     * @return the TrustedX ResponseType object associated to this wrapper.
     */
    public Object getInternalObject() {
        return response;
    }
    
    /**
     * <p>
     * Status indicates if the authorization decision query was successfull or not. A successful 
     * response will contain an assertion received using the others get/set methods.
     * </p>
     * 
     * <p>
     * The status code value has meaning within the context of the service and is returned Common 
     * status codes include:
     * </p>
     * <ul>
     * <li>“Success”: Request succeeded.</li>
     * <li>“UnknownAuthentication”: Authentication provided was not understood.</li>
     * <li>“ExpiredAuthentication”: Authentication provided has expired.</li>
     * <li>“AuthenticationFailure”: Authentication could not be validated, or was not sufficient 
     *     for the request.</li>
     * <li>“RepliedTooBig”: Reply was too large to return.</li>
     * </ul>
     * 
     * @return the status code string
     */
    public String getStatus() {
        String res = null;
        
        if (response != null) {
            if (response.getStatus() != null) {
                // Returns only the local part of the status QName, for example "Success".
                res = response.getStatus().getStatusCode().getValue().getLocalPart();
            }
        } else {
            Node n = SmartWrapperUtil.getXmlNode(node, "/samlp:Status/samlp:StatusCode");
            if (n != null) {
                res = SmartWrapperUtil.getXmlNodeAttribute(n, "Value");
                // Removes the namespace prefix so both paths return the same form, for example
                // "samlp:Success" becomes "Success".
                if (res.indexOf(':') != -1) {
                    res = res.substring(res.indexOf(':') + 1);
                }
            }
        }
        
        return res;
    }
    
    /**
     * Decision is the result value of an authorization decision request.
     * <p>
     * Decision will be one of:
     * <ul>
     * <li><code>“Permit”</code>: Denotes that the resource request is allowed (the PEP MAY 
     *     continue).</li>
     * <li><code>“Deny”</code>: Denotes that the resource request is denied (the PEP MUST NOT 
     *     continue).</li>
     * <li><code>“Indeterminate”</code>: Denotes that the PDP cannot determine if the resource 
     *     request should be allowed or denied (the PEP MUST deny the request).</li>
     * </ul>
     * </p>
     * <p>
     * The decision is used by the Policy Enforcement Point as an input into its access control 
     * decision.
     * </p>
     * @return the decision string
     */
    public String getDecision() {
        String res = null;
        
        if (response != null) {
            // Only the first assertion is read.
            if (response.getAssertion() != null && response.getAssertion(0) != null &&
                response.getAssertion(0).getAuthorizationDecisionStatement() != null &&
                response.getAssertion(0).getAuthorizationDecisionStatement().getDecision() != null) {
                res = response.getAssertion(0).getAuthorizationDecisionStatement().getDecision().
                    getValue();
            }
        } else {
            Node n = SmartWrapperUtil.getXmlNode(node, 
                "/saml:Assertion/saml:AuthorizationDecisionStatement");
            if (n != null) {
                res = SmartWrapperUtil.getXmlNodeAttribute(n, "Decision");
            }
        }
        
        return res;
    }
    
    /**
     * Gets the authorization assertion as XML.
     * 
     * @return the authorization assertion in raw XML.
     * @throws Exception
     */
    public String getAssertionAuthZ() throws Exception {
        // Reads from the DOM node, so this works on both send paths.
        return SmartWrapperUtil.serialize(node, "/saml:Assertion");
    }
    
}
