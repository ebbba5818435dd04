package com.brivelia.trustedx.client.smartwrapper;

import assertion._0._1.SAML.tc.names.oasis.NameIdentifierType;

import com.brivelia.trustedx.client.smartwrapper.exception.InvalidOrderException;
import com.brivelia.trustedx.client.smartwrapper.exception.InvalidValueException;
import com.brivelia.trustedx.client.smartwrapper.exception.ParserException;
import com.brivelia.www.TWS.AgentAuthNData;
import com.brivelia.www.TWS.AuthNBindingStub;
import com.brivelia.www.TWS.AuthNRequestType;
import com.brivelia.www.TWS.AuthNResponseType;
import com.brivelia.www.TWS.Credentials;
import com.brivelia.www.TWS.DirectType;
import com.brivelia.www.TWS.TWSAALocator;

import java.net.URI;
import java.util.Properties;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.Stub;

import org.apache.axis.Message;
import org.apache.axis.encoding.Base64;
import org.apache.axis.message.MessageElement;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0_xsd.AttributedString;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0_xsd.BinarySecurityTokenType;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0_xsd.EncodedString;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0_xsd.PasswordString;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0_xsd.SecurityTokenReferenceType;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0_xsd.UsernameTokenType;

/**
 * SmartAuthNRequest class for building AuthNRequests.
 * 
 */
public class SmartAuthNRequest {
    /**
     * Default value to be returned whenever a assertion is asked to be received.
     */
    static final String DEFAULT_RESPONDWITH = "assertion";

    /**
     * Default request type.
     */
    static final String DEFAULT_REQUESTTYPE = "agent";

    /**
     * Default value of authoritative attribute.
     */
    static final boolean DEFAULT_AUTHORITATIVE = false;

    /**
     * Default password type
     */
    static final String DEFAULT_PASSWORDTYPE = "clear";

    /**
     * Binary security token certificate URI
     */
    static final String BINARY_SECURITY_TOKEN_CERT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";

    /**
     * Binary security token signature URI
     */
    static final String BINARY_SECURITY_TOKEN_SIGN = "urn:ietf:rfc:3369";

    /**
     * HMAC algorithm
     */
    static final String HMAC_ALG = "HmacSHA1";

    /**
     * Internal AuthNBindingStub object for AuthN request
     */
    AuthNBindingStub bindingAuthN;

    /**
     * Internal AuthNType object for setting AuthN request
     */
    AuthNRequestType request;

    /**
     * Internal password secret of the used agent
     */
    String secret;

    /**
     * Internal random byte array key
     */
    byte[] randBytes = new byte[20];

    /**
     * Internal created date
     */
    String created;

    /**
     * Internal ID of used client agent
     */
    String agentId;

    /**
     * Internal IP address of used client agent
     */
    String ipAddress;

    /**
     * Internal host of used client agent
     */
    String host;

    /**
     * Internal port of used client agent
     */
    int port;

    /**
     * Constructor of SmartAuthNRequest class, retrieving the default proxy properties.
     * 
     * @param url
     *            the partial WSDL service URL used as URLAA service
     * @throw Exception if there is an error configuring proxy properties
     */
    public SmartAuthNRequest(String url) throws Exception {
        this(url, SmartWrapperUtil.getProperties());
    }

    /**
     * Constructor of SmartAuthNRequest class.
     * 
     * @param url
     *            the partial WSDL service URL used as URLAA service
     * @param prop
     *            the proxy properties
     * @throw Exception if there is an error configuring SSL properties
     */
    public SmartAuthNRequest(String url, Properties prop) throws Exception {
        URI uri = new URI(url);
        this.host = uri.getHost();
        this.port = uri.getPort() != -1 ? uri.getPort() : uri.toURL().getDefaultPort();

        TWSAALocator locator = new TWSAALocator();
        locator.setAuthNTypeEndpointAddress(url);
        bindingAuthN = (AuthNBindingStub) locator.getAuthNType();
        // Proxy properties are applied to the locator's engine, so they take effect for calls made
        // through the stub obtained from it.
        SmartWrapperUtil.setProperties(locator.getEngine(), prop);
        this.request = new AuthNRequestType();
        // A failure while setting defaults is only printed, so construction still succeeds with
        // whatever defaults were applied before the failure.
        try {
            initDefaultValues();
        } catch (InvalidValueException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the internal AuthNRequestType object.
     * 
     * @return the internal request object
     */
    public Object getInternalObject() {
        return request;
    }

    /**
     * Returns the internal Stub object.
     * 
     * @return the internal Stub object.
     */
    public Stub getStub() {
        return this.bindingAuthN;
    }

    /**
     * Returns Service that this Stub object connects to.
     * 
     * @return the Service that this Stub object connects to.
     */
    public Service getService() {
        return this.bindingAuthN._getService();
    }

    /**
     * Sets a smartheader to the request.
     * 
     * @param h
     *            the SmartHeader object
     */
    public void setHeader(SmartHeader h) {
        bindingAuthN.setHeader(h.getInternalObject());
    }

    /**
     * Initialize the default values of AuthNRequest.
     * @throws InvalidValueException if respond with argument is not expected
     */
    void initDefaultValues() throws InvalidValueException {
        // This must run first. Every agent setter below throws InvalidOrderException until the
        // agent part exists, and this call also creates the rand and created values.
        setRequestType(DEFAULT_REQUESTTYPE);
        setRespondWith(DEFAULT_RESPONDWITH);
        // If the address lookup fails, the error is only printed and the ipAddress field stays
        // null.
        setIpAddress();
        try {
            setAuthoritative(DEFAULT_AUTHORITATIVE);
        } catch (InvalidOrderException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the entity DN of AuthNRequest.
     * 
     * @param dn
     *            the new entity DN
     */
    public void setEntityDn(String dn) {
        setEntity("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName", dn);
    }

    /**
     * Sets the entity username of AuthNRequest.
     * 
     * @param username
     *            the new UsernameToken username of the entity
     */
    public void setEntityUsername(String username) {
        setEntity("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", username);
    }

    /**
     * Sets the entity username or DN of AuthNRequest.
     * 
     * @param format
     *            the URI of the entity
     * @param username
     *            the new UsernameToken username of the entity
     */
    void setEntity(String format, String username) {
        NameIdentifierType nit = new NameIdentifierType(username);
        try {
            nit.setFormat(new org.apache.axis.types.URI(format));
        } catch (org.apache.axis.types.URI.MalformedURIException ex) {
            ex.printStackTrace();
        }
        request.setEntity(nit);
    }

    /**
     * Sets the OID of request.
     * 
     * @param oid
     *            the OID of request
     * @throw InvalidValueException if OID is not wellformed
     */
    public void setPolicy(String oid) throws InvalidValueException {
        org.apache.axis.types.URI uri;
        try {
            uri = new org.apache.axis.types.URI(oid);
        } catch (org.apache.axis.types.URI.MalformedURIException ex) {
            throw new InvalidValueException(oid, ex);
        }

        // The policy goes to whichever request part is present. If neither is present, the call
        // has no effect.
        if (request.getAgent() != null) {
            request.getAgent().setAuthPolicy(uri);
        } else if (request.getDirect() != null) {
            request.getDirect().setAuthPolicy(uri);
        }
    }

    /**
     * Sets the response format of request.
     * 
     * @param respondWith
     *            the response format of request
     * @throw InvalidValueException if respondWith is not expected
     */
    public void setRespondWith(String respondWith) throws InvalidValueException {

        // Translate may map a short name to a full value. A value it does not map is used as
        // given.
        String _respondWith = Translate.putRespondWith(respondWith);
        if (_respondWith == null) {
            _respondWith = respondWith;
        }
        String _namespace = "";
        String _localPart = _respondWith;
        // Text before the first colon becomes the QName namespace and the rest becomes the local
        // part. For example, "a:b" gives namespace "a" and local part "b", while "assertion" gives
        // an empty namespace.
        if (_respondWith.indexOf(':') != -1) {
            _namespace = _respondWith.substring(0, _respondWith.indexOf(':'));
            _localPart = _respondWith.substring(_respondWith.indexOf(':') + 1);
        }
        QName qname = new QName(_namespace, _localPart);
        // If neither an agent nor a direct part exists, the response format is not stored
        // anywhere.
        if (request.getAgent() != null) {
            request.getAgent().setRespondWith(qname);
        } else if (request.getDirect() != null) {
            request.getDirect().setRespondWith(qname);
        }
    }

    /**
     * Sets the request type of AuthNRequest.
     * 
     * @param requestType
     *            the request type of AuthNRequest
     * @throw InvalidValueException if the request type is not expected
     */
    public void setRequestType(String requestType) throws InvalidValueException {
        // The agent and direct parts are mutually exclusive: choosing one clears the other. An
        // existing agent part is kept, so values set on it earlier survive.
        if ("agent".equals(requestType)) {
            request.setDirect(null);
            if (request.getAgent() == null) {
                request.setAgent(new AgentAuthNData());
            }
            // Each switch to "agent" draws a new rand and a new created value. setCreated
            // dereferences the agent part without checking it, so it must follow the creation
            // above.
            setRand();
            setCreated();
        } else if ("direct".equals(requestType)) {
            request.setAgent(null);
            if (request.getDirect() == null) {
                request.setDirect(new DirectType());
            }
        } else {
            throw new InvalidValueException(requestType);
        }
    }

    /**
     * Sets the agent ID of AuthNRequest.
     * 
     * @param agentId
     *            the agent ID of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     */
    public void setAgentId(String agentId) throws InvalidOrderException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }
        this.request.getAgent().setAgentId(agentId);
        // The ID is also kept in a field because the HMAC in setAuth is computed from it.
        this.agentId = agentId;
    }

    /**
     * Sets the agent secret of AuthNRequest.
     * 
     * @param secret
     *            the agent secret of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     */
    public void setSecret(String secret) throws InvalidOrderException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }
        // The secret is never placed in the request. It is only used, Base64-decoded, as the HMAC
        // key when the request is sent.
        this.secret = secret;
    }

    /**
     * Sets the IP address of AuthNRequest.
     */
    void setIpAddress() {
        try {
            setIpAddress(SmartWrapperUtil.getIpAddress(host, port));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the IP address of AuthNRequest.
     * 
     * @param ipAddress
     *            the IP address of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     * @throw InvalidValueException if IP address argument is null
     */
    public void setIpAddress(String ipAddress) throws InvalidOrderException, InvalidValueException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }
        // Null is rejected here because the address is one of the HMAC inputs.
        if (ipAddress == null) {
            throw new InvalidValueException(ipAddress);
        }
        // The address is kept in a field as well, for the HMAC computed at send time.
        this.request.getAgent().setIpAddr(ipAddress);
        this.ipAddress = ipAddress;
    }

    /**
     * Sets the method of AuthNRequest.
     * 
     * @param method
     *            the method of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     * @throw InvalidValueException if method argument is not well formed URI
     */
    public void setMethod(String method) throws InvalidOrderException, InvalidValueException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }
        try {
            this.request.getAgent().setAuthMethod(new org.apache.axis.types.URI(method));
        } catch (org.apache.axis.types.URI.MalformedURIException ex) {
            throw new InvalidValueException(method, ex);
        }
    }

    /**
     * Sets the authoritative of AuthNRequest.
     * 
     * @param authoritative
     *            the new authoritative of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     */
    public void setAuthoritative(boolean authoritative) throws InvalidOrderException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }
        this.request.getAgent().setAuthoritative(Boolean.valueOf(authoritative));
    }

    /**
     * Sets the UsernameToken username of AuthNRequest.
     * 
     * @param username
     *            the UsernameToken username of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     */
    public void setUsernameTokenUsername(String username) throws InvalidOrderException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }

        // The three UsernameToken setters all create Credentials and the UsernameToken lazily, so
        // they can be called in any order without losing earlier values.
        Credentials credentials = this.request.getAgent().getCredentials();
        if (credentials == null) {
            credentials = new Credentials();
            this.request.getAgent().setCredentials(credentials);
        }

        UsernameTokenType usernameToken = credentials.getUsernameToken();
        if (usernameToken == null) {
            usernameToken = new UsernameTokenType();
            credentials.setUsernameToken(usernameToken);
        }

        usernameToken.setUsername(new AttributedString(username));
    }

    /**
     * Sets the UsernameToken password of AuthNRequest.
     * 
     * @param password
     *            the UsernameToken password of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     */
    public void setUsernameTokenPassword(String password) throws InvalidOrderException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }

        Credentials credentials = this.request.getAgent().getCredentials();
        if (credentials == null) {
            credentials = new Credentials();
            this.request.getAgent().setCredentials(credentials);
        }

        UsernameTokenType usernameToken = credentials.getUsernameToken();
        if (usernameToken == null) {
            usernameToken = new UsernameTokenType();
            credentials.setUsernameToken(usernameToken);
        }

        PasswordString passwordstring = usernameToken.getPassword();
        // Only a first-time password gets the default type "clear". If a PasswordString already
        // exists, including one created by setUsernameTokenPwdType, its type is left as it is.
        if (passwordstring == null) {
            usernameToken.setPassword(new PasswordString(password));
            try {
                setUsernameTokenPwdType(DEFAULT_PASSWORDTYPE);
            } catch (InvalidValueException e) {
                e.printStackTrace();
            } catch (InvalidOrderException e) {
                e.printStackTrace();
            }
        } else {
            passwordstring.set_value(new AttributedString(password));
        }
    }

    /**
     * Sets the UsernameToken password type of AuthNRequest.
     * 
     * @param pwdType
     *            the UsernameToken password type of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     * @throw InvalidValueException if pwdType argument is not well formed URI
     */
    public void setUsernameTokenPwdType(String pwdType) throws InvalidOrderException,
            InvalidValueException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }

        // Translate may map a short name such as "clear" to a full value. An unmapped value is
        // used as given and must parse as a URI.
        String _pwdType = Translate.putPasswordType(pwdType);
        if (_pwdType == null) {
            _pwdType = pwdType;
        }

        org.apache.axis.types.URI type;
        try {
            // The URI is parsed before any credential object is touched, so a malformed type
            // leaves the request unchanged.
            type = new org.apache.axis.types.URI(_pwdType);
        } catch (org.apache.axis.types.URI.MalformedURIException ex) {
            throw new InvalidValueException(pwdType, ex);
        }

        Credentials credentials = this.request.getAgent().getCredentials();
        if (credentials == null) {
            credentials = new Credentials();
            this.request.getAgent().setCredentials(credentials);
        }

        UsernameTokenType usernameToken = credentials.getUsernameToken();
        if (usernameToken == null) {
            usernameToken = new UsernameTokenType();
            credentials.setUsernameToken(usernameToken);
        }

        // If the password has not been set yet, an empty PasswordString is created to carry the
        // type, and a later password call keeps that type.
        PasswordString passwordstring = usernameToken.getPassword();
        if (passwordstring == null) {
            passwordstring = new PasswordString();
            usernameToken.setPassword(passwordstring);
        }
        passwordstring.setType(type);
    }

    /**
     * Sets the BinarySecurityToken certificate of AuthNRequest.
     * 
     * @param value
     *            the BinarySecurityToken value of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     */
    public void setBinarySecurityTokenCert(String value) throws InvalidOrderException {
        setBinarySecurityToken(value, BINARY_SECURITY_TOKEN_CERT);
    }

    /**
     * Sets the BinarySecurityToken signature of AuthNRequest.
     * 
     * @param value
     *            the BinarySecurityToken value of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     */
    public void setBinarySecurityTokenSign(String value) throws InvalidOrderException {
        setBinarySecurityToken(value, BINARY_SECURITY_TOKEN_SIGN);
    }

    /**
     * Sets the BinarySecurityToken of AuthNRequest.
     * 
     * @param value
     *            the BinarySecurityToken value of AuthNRequest
     * @param valueType
     *            URI indicating the value type of AuthNRequest
     * @throw InvalidOrderException if setRequestType method is not called yet
     */
    void setBinarySecurityToken(String value, String valueType) throws InvalidOrderException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }

        Credentials credentials = this.request.getAgent().getCredentials();
        if (credentials == null) {
            credentials = new Credentials();
            this.request.getAgent().setCredentials(credentials);
        }

        // There is only one BinarySecurityToken slot, so setting a certificate and then a
        // signature (or the reverse) overwrites both the value and the value type.
        EncodedString encodedstring = new EncodedString(value);

        BinarySecurityTokenType token = credentials.getBinarySecurityToken();
        if (token == null) {
            token = new BinarySecurityTokenType(encodedstring);
            credentials.setBinarySecurityToken(token);
        } else {
            token.set_value(encodedstring);
        }
        try {
            token.setValueType(new org.apache.axis.types.URI(valueType));
        } catch (org.apache.axis.types.URI.MalformedURIException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the Security Token Reference BST Signature of AuthNRequest.
     * 
     * @param xml
     *            the BST Signature
     * @throw ParserException if there is a parsing error
     * @throw InvalidOrderException if setRequestType method is not called yet
     */
    public void setSecurityTokenReferenceXmlSign(String xml) throws ParserException,
            InvalidOrderException {
        if (this.request.getAgent() == null) {
            throw new InvalidOrderException("setRequestType");
        }

        Credentials credentials = this.request.getAgent().getCredentials();
        if (credentials == null) {
            credentials = new Credentials();
            this.request.getAgent().setCredentials(credentials);
        }

        // Any previous SecurityTokenReference is replaced by one that holds exactly the single
        // parsed element.
        SecurityTokenReferenceType token = new SecurityTokenReferenceType();
        MessageElement element = SmartWrapperUtil.getMessageElementFromString(xml);
        MessageElement[] elements = new MessageElement[1];
        elements[0] = element;
        token.set_any(elements);
        credentials.setSecurityTokenReference(token);
    }

    /**
     * Sets the rand of AuthNRequest.
     */
    void setRand() {
        if (this.request.getAgent() != null) {
            // The same 20-byte array is refilled on each call and kept in a field, so the HMAC
            // signs exactly the bytes sent as rand.
            new SecureRandom().nextBytes(randBytes);
            this.request.getAgent().setRand(randBytes);
        }
    }

    /**
     * Sets the created of AuthNRequest.
     */
    void setCreated() {
        // The value is the current time in milliseconds as a decimal string. The same string is
        // sent and signed.
        this.created = Long.toString(System.currentTimeMillis());
        this.request.getAgent().setCreated(created);
    }

    /**
     * Sets the auth of AuthNRequest.
     * @throws Exception either if agentId or secret are not set or calculating HMAC generates an exception
     */
    void setAuth() throws Exception {
        // These checks come before computing the HMAC, so an agent request without an ID or secret
        // fails here instead of inside calculateHMAC.
        if (agentId == null) {
            throw new InvalidOrderException("setAgentId");
        }
        if (secret == null) {
            throw new InvalidOrderException("setSecret");
        }
        if (this.request.getAgent() != null) {
            // The inputs are the cached copies of the values already placed in the agent part, so
            // the server can recompute the same HMAC.
            this.request.getAgent().setAuth(calculateHMAC(agentId, randBytes, created, ipAddress, secret));
        }
    }

    /**
     * Calculates the HMAC of all given parameters.
     * 
     * @param agentId
     *            the agent ID
     * @param rand
     *            the rand parameter
     * @param created
     *            the created date
     * @param ipAddr
     *            the IP address
     * @param roleKey
     *            the role key
     * @return byte array containing the HMAC
     * @throw Exception if base64 decoding the role key generates an exception
     */
    static byte[] calculateHMAC(String agentId, byte[] rand, String created, String ipAddr,
            String roleKey) throws Exception {
        // 1) Get an hmac_sha1 Key from keyspec
        SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(roleKey), HMAC_ALG);

        // 2) Get an hmac_sha1 Mac instance and initialise with key spec
        Mac mac = Mac.getInstance(HMAC_ALG);

        // The key is the Base64-decoded role key. A role key that is not valid Base64 makes the
        // decode step throw before this point.
        mac.init(keySpec);

        // 3) compute the hmac on input data bytes
        mac.update(agentId.getBytes());

        // The inputs are concatenated with no separators, in the order agentId, rand, created,
        // ipAddr, and the strings are encoded with the platform default charset. Rand is signed as
        // Base64 text, so 20 bytes become 28 characters.
        mac.update(Base64.encode(rand).getBytes());

        mac.update(created.getBytes());

        mac.update(ipAddr.getBytes());

        // HMAC-SHA1 output is always 20 bytes.
        return mac.doFinal();
    }

    /**
     * Updates the internal values as long as calculates the authentication.
     * @throws Exception either if agentId or secret are not set or calculating HMAC generates an exception
     */
    void fillRequest() throws Exception {
        // Direct requests carry no agent authentication, so only agent requests are signed.
        if (this.request.getAgent() != null) {
            setAuth();
        }
    }

    /**
     * Sends the SOAP message and return the correspondent response.
     * 
     * @return the SmartAuthNResponse object
     * @throw Exception if there is a parsing error creating the SmartAuthNResponse object
     */
    public SmartAuthNResponse send() throws Exception {
        // The auth value is computed at send time, so it covers the latest agentId, rand, created
        // and IP address. For an agent request without an ID or secret, this throws
        // InvalidOrderException before anything is sent.
        fillRequest();
        AuthNResponseType response = bindingAuthN.authN(request);
        // The raw response message is read from the call right after authN returns, so the
        // response object can expose the header and body nodes.
        Message message = bindingAuthN._getCall().getResponseMessage();
        return new SmartAuthNResponse(response, message);
    }
}
