package com.brivelia.trustedx.client.smartwrapper;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.PrefixedQName;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Wrapper class to build the WS-Security SOAP header that carries the username and password of
 * the caller. It can be set on any request with its setHeader method.
 */
public class SmartHeader {

    private SOAPHeaderElement header;

    /**
     * Builds a <code>wsse:Security</code> header holding a <code>UsernameToken</code> with the
     * username and a clear text password (<code>#PasswordText</code>).
     *
     * @param username the username.
     * @param password the password.
     * @throws SOAPException if the header elements cannot be built.
     */
    public SmartHeader(String username, String password) throws SOAPException {
        // All elements use the wsse prefix and the namespace in AbstractSmartDataRequest.WSSE_URI.
        header = new SOAPHeaderElement(new PrefixedQName(AbstractSmartDataRequest.WSSE_URI, "Security", "wsse"));

        MessageElement token = new MessageElement("UsernameToken", "wsse", AbstractSmartDataRequest.WSSE_URI);
        MessageElement user = new MessageElement("Username", "wsse", AbstractSmartDataRequest.WSSE_URI);
        user.addTextNode(username);
        MessageElement pwd = new MessageElement("Password", "wsse", AbstractSmartDataRequest.WSSE_URI);
        // The Type attribute is unqualified, as in the WSS username token profile.
        pwd.addAttribute("", "Type", AbstractSmartDataRequest.URI_PWD_TEXT);
        // The password travels as plain text inside the header, as the PasswordText type declares.
        pwd.addTextNode(password);

        token.addChild(user);
        token.addChild(pwd);
        // Username is added before Password, so they keep that order inside UsernameToken.
        header.addChild(token);
    }

    /**
     * Returns the internal object associated to this wrapper.
     *
     * @return the SOAP header element.
     */
    public SOAPHeaderElement getInternalObject() {
        // Returns the same element on every call.
        return header;
    }
}
