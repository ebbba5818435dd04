package com.brivelia.trustedx.client.smartwrapper;

import assertion._0._1.SAML.tc.names.oasis.ActionType;
import assertion._0._1.SAML.tc.names.oasis.EvidenceType;
import assertion._0._1.SAML.tc.names.oasis.NameIdentifierType;
import assertion._0._1.SAML.tc.names.oasis.SubjectType;

import com.brivelia.trustedx.client.axis.TxHttpTransport;
import com.brivelia.trustedx.client.smartwrapper.exception.InvalidValueException;
import com.brivelia.www.TWS.SamlProtocolBindingStub;
import com.brivelia.www.TWS.TWSAALocator;

import java.net.URL;
import java.util.Properties;
import java.util.Random;

import javax.xml.namespace.QName;

import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.types.HexBinary;
import org.apache.axis.types.Id;
import org.apache.axis.types.NCName;
import org.apache.axis.types.URI;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Node;

import protocol._0._1.SAML.tc.names.oasis.AuthorizationDecisionQueryType;
import protocol._0._1.SAML.tc.names.oasis.RequestType;
import protocol._0._1.SAML.tc.names.oasis.ResponseType;

/**
 * Wrapper class to build an authorization decision request and to communicate it to the TrustedX
 * WebServices.
 */
public class SmartAuthZRequest {

    /**
     * Stub built once per instance; its headers are reused by the manual call path in send().
     */
    private SamlProtocolBindingStub bindingSamlP;
    private RequestType request;
    /**
     * Stays false after an automatic id is filled in, so a new random RequestId is generated on
     * every send until the caller sets one.
     */
    private boolean userHasCallRequestId = false;
    private Random random;

    private String assertion;
    private String txAddress;
    private Properties properties;

    /**
     * Constructs a new instance of SmartAuthZRequest using the system properties.
     */
    public SmartAuthZRequest(String _txAddress) throws Exception {
        // Delegates so both constructors configure the stub and the engine the same way.
        this(_txAddress, SmartWrapperUtil.getProperties());
    }

    /**
     * Constructs a new instance of SmartAuthZRequest using the provided properties.
     *
     * @param _txAddress the URL used to connect to the TrustedX server
     * @param _properties the properties that the user wants to use.
     *
     * @throws AxisFault the TrustedX exception
     */
    public SmartAuthZRequest(String _txAddress, Properties _properties) throws Exception {
        txAddress = _txAddress;
        properties = _properties;
        TWSAALocator locator = new TWSAALocator();
        locator.setSamlProtocolTypeEndpointAddress(txAddress);
        // The cast to the concrete stub is needed for setHeader, getHeaders and _getCall, which
        // send() relies on.
        bindingSamlP = (SamlProtocolBindingStub)locator.getSamlProtocolType();
        // Properties are applied to the locator's engine, which serves the generated stub; the
        // manual call in send() applies them again to its own engine.
        SmartWrapperUtil.setProperties(locator.getEngine(), properties);
        
        request = new RequestType();
        initRandom();
    }
    
    /**
     * Returns the internal object associated to this wrapper.
     *
     * @return the TrustedX RequestType object associated to this wrapper.
     */
    public Object getInternalObject() {
        return request;
    }
    
    /**
     * Sets the SOAP header used when invoking the AuthZ service. It can be used to set the username 
     * and authentication credentials information.
     * 
     * @param header the SOAP header.
     */
    public void setHeader(SmartHeader header) {
        bindingSamlP.setHeader(header.getInternalObject());
    }

    /**
     * AuthorizationDecisionQuery is the one that defines access to the rest of the
     * classes. Internal use.
     */
    AuthorizationDecisionQueryType checkAuthorizationDecisionQuery() {
        // Lazily creates the query so every setter can be called in any order and shares a single
        // query object.
        AuthorizationDecisionQueryType authorizationDecisionQuery = request.
                getAuthorizationDecisionQuery();
        if (authorizationDecisionQuery == null) {
            authorizationDecisionQuery = new AuthorizationDecisionQueryType();
            request.setAuthorizationDecisionQuery(authorizationDecisionQuery);
        }
        return authorizationDecisionQuery;
    }

    /**
     * <p>
     * The RequestId is a value used to establish "request-response" sequences. The value must 
     * be unique for a given context.
     * </p>
     *
     * <p>
     * RequestId is optional; setRequestId need not be called in order to make a request. The user 
     * of this class should set a RequestId if request-response sequences could come from
     * requesters with the same IP address.
     * </p>
     * 
     * @param requestId the unique identifier.
     */
    public void setRequestId(String requestId) {
        // The underscore prefix keeps the value a valid xsd:ID even when the caller's id starts
        // with a digit, for example "123" becomes "_123".
        request.setRequestID(new Id('_' + requestId));
        // Marks the id as user supplied so fillRequest leaves it alone.
        userHasCallRequestId = true;
    }

    /**
     * <p>
     * The resource (URI) is the protected object that the user wants to access.
     * </p>
     * 
     * @param resource the URI representing the resource to access.
     * @throws InvalidValueException if the URI is not valid.
     */
    public void setResource(String resource) throws InvalidValueException {
        try {
            AuthorizationDecisionQueryType authorizationDecisionQuery = checkAuthorizationDecisionQuery();
            // Axis URI parsing rejects malformed input; the checked exception is wrapped with the
            // offending value.
            authorizationDecisionQuery.setResource(new URI(resource));
        } catch (URI.MalformedURIException e) {
            throw new InvalidValueException(resource, e);
        }
    }

    /**
     * <p>
     * The action that will be performed on the resource. The actions that can be used are not
     * defined in the service; ask the administrator.
     * </p>
     * 
     * <p>
     * String cannot be empty.
     * </p>
     * 
     * @param action the action to perform
     */
    public void setAction(String action) {
        AuthorizationDecisionQueryType authorizationDecisionQuery = checkAuthorizationDecisionQuery();
        // Always replaces any earlier actions with a single-element array, so only the last call
        // to setAction is kept.
        ActionType[] actions = new ActionType[1];
        actions[0] = new ActionType(action);
        authorizationDecisionQuery.setAction(actions);
    }

    /**
     * <p>
     * Sets the subject distinguished name, which the user wants to authorize the permission.
     * </p>
     * 
     * <p>
     * The subject contains proofs of identity. It must have a Distinguished Name. You can use 
     * setSubjectDn or setSubjectUsername but not both. If more than one identifier is used only the 
     * last one will be used to identify the subject.
     * </p>
     * 
     * <p>
     * It is mandatory to call setSubjectDn or setSubjectUsername in order to make a request.
     * </p>
     * 
     * @param dn the distinguished name that the user needs to have permission to act upon the 
     *        resource.
     */
    public void setSubjectDn(String dn) {
        setSubject("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName", dn);
    }

    /**
     * <p>
     * Sets the subject user name, which the user wants to authorize the permission.
     * </p>
     * 
     * <p>
     * The subject contains proofs of identity. It must contain an UserName. You can use 
     * setSubjectDn or setSubjectUsername but not both. If more than one identifier is used only the 
     * last one will be used to identify the subject.
     * </p>
     * 
     * <p>
     * It is mandatory to call setSubjectDn or setSubjectUsername in order to make a request.
     * </p>
     * 
     * @see #setSubjectDn
     * @param userName the user name that the user needs to have permission to act upon the 
     *        resource.
     */
    public void setSubjectUsername(String userName) {
        setSubject("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", userName);
    }

    /**
     * Internal use.
     */
    void setSubject(String type, String value) {
        // The format URI is a fixed constant passed by setSubjectDn or setSubjectUsername, so the
        // catch is only reached if a new caller passes a bad format.
        NameIdentifierType nameIdentifier = new NameIdentifierType(value);
        try {
            nameIdentifier.setFormat(new URI(type));
        } catch (URI.MalformedURIException e) {
            // this should never happen
            e.printStackTrace();
        }
        
        // An existing subject is reused and only its name identifier is replaced, so the last
        // identifier set wins.
        AuthorizationDecisionQueryType authorizationDecisionQuery = checkAuthorizationDecisionQuery();
        SubjectType subject = authorizationDecisionQuery.getSubject();
        if (subject == null) {
            subject = new SubjectType();
            authorizationDecisionQuery.setSubject(subject);
        }
        
        subject.setNameIdentifier(nameIdentifier);
    }
    
    /**
     * Sets the assertion ID reference. The ID reference is the reference of an assertion whose 
     * permission needs to be checked when authorizing. The assertion represents an authentication 
     * statement. This is usually the result from invoking the Authentication WebService, but it can 
     * come from any source. This class transforms the assertion ID reference into an evidence. An 
     * assertion ID reference is of the form <code>_FF6B62AC-71EE-44FC-8CDB-3B4FA965B3DB</code>. 
     * This ID can be retrieved using the SmartAssertion getId method.
     * 
     * <p>
     * The SmartLogin request is built to get an authentication assertion. 
     * <br>
     * Alternatively you can construct an evidence from an assertion sent from other source.
     * </p>
     * 
     * @param assertionIdReference the assertion ID reference.
     */
    public void setAssertionIdReference(String assertionIdReference) {
        // Clears any raw assertion so send() uses the generated stub with this ID reference as
        // evidence instead of the manual call.
        assertion = null;
        AuthorizationDecisionQueryType authorizationDecisionQuery = checkAuthorizationDecisionQuery();
        EvidenceType evidence = authorizationDecisionQuery.getEvidence();
        if (evidence == null) {
            evidence = new EvidenceType();
            authorizationDecisionQuery.setEvidence(evidence);
        }
        
        // NCName forbids a leading digit and colons; IDs in the documented "_FF6B..." form satisfy
        // this.
        evidence.setAssertionIDReference(new NCName(assertionIdReference));
    }
    
    /**
     * A non-null raw assertion switches send() to the hand-built SOAP call, where it is inserted
     * verbatim inside Evidence; no escaping is applied.
     */
    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    /**
     * Called once from the constructor; synchronized together with getRandomValue so random is
     * seen fully initialised.
     */
    synchronized void initRandom() {
        random = new Random();
    }
    
    synchronized void getRandomValue(byte[] b) {
        random.nextBytes(b);
    }

    /**
     * Generates 10 random bytes, giving a 20-character hex id that becomes "_" plus 20 hex
     * characters via setRequestId.
     */
    void fillRequest() {
        if (!userHasCallRequestId) {
            byte[] bytes = new byte[10];
            getRandomValue(bytes);
            setRequestId(HexBinary.encode(bytes));
            // Resets the flag that setRequestId just set, so the next send gets a fresh id rather
            // than reusing this one.
            userHasCallRequestId = false;
        }
    }

    /**
     * <p>
     * Invokes the underlying layer to send the request to the TrustedX  AuthZ
     * WebService.
     * </p>
     * 
     * @return the wrapper object associated to the response.
     * @throws AxisFault
     */
    public SmartAuthZResponse send() throws Exception {
        // The RequestId must be filled before either path reads request.getRequestID().
        fillRequest();
        ResponseType response = null;
        Node node = null;
        if (assertion == null) {
            response = bindingSamlP.samlProtocol(request);
            // The raw response body is kept as a DOM node so SmartAuthZResponse can read it by
            // XPath.
            Message message = bindingSamlP._getCall().getResponseMessage();
            if (message != null) {
                node = SmartWrapperUtil.getXmlBodyNode(message, "Response");
            }
        }
        else {
            //Create and send the call manually.
            Service service = new Service();
            Call call = (Call)service.createCall();
            // A new Service has its own engine, so the configured properties must be applied again
            // here.
            SmartWrapperUtil.setProperties(call.getMessageContext().getAxisEngine(), properties);
            call.setTargetEndpointAddress(new URL(txAddress));
            call.setUseSOAPAction(true);
            call.setSOAPActionURI("AuthZ");
            // Uses the custom transport with the same "AuthZ" action as the SOAPAction header set
            // above.
            call.setTransport(new TxHttpTransport(call.getTargetEndpointAddress(), "AuthZ"));
            call.setOperationName(new QName("", "AuthZ"));
            call.setEncodingStyle(null);
            call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
            
            String headers = "";
            // All stub headers go inside one soap:Header element; with no headers the
            // envelope has no Header at all.
            if (bindingSamlP != null && bindingSamlP.getHeaders() != null) {
                for (int i = 0; i < bindingSamlP.getHeaders().length; ++i) {
                    headers += bindingSamlP.getHeaders()[i].toString();
                }
            }
            if (headers.length() > 0) {
                headers = "<soap:Header>" + headers + "</soap:Header>";
            }
            
            String body = "<soap:Body><Request xmlns=\'urn:oasis:names:tc:SAML:1.0:protocol\'";
            if (request.getRequestID() != null) {
                // RequestID comes from fillRequest or setRequestId.
                body += " RequestID='" + request.getRequestID() + "'";
            }
            body += "><AuthorizationDecisionQuery " +
                    "xmlns:ns1='urn:oasis:names:tc:SAML:1.0:protocol'";
            if (request.getAuthorizationDecisionQuery() != null &&
                request.getAuthorizationDecisionQuery().getResource() != null) {
                // Resource and action text are XML-escaped because they are placed inside
                // attribute and element content.
                body += " Resource=\"" + XMLUtils.xmlEncodeString(request.getAuthorizationDecisionQuery().
                    getResource().toString()) + "\"";
            }
            body += " xsi:type='ns1:AuthorizationDecisionQueryType'>";
            if (request.getAuthorizationDecisionQuery() != null) {
                if (request.getAuthorizationDecisionQuery().getSubject() != null) {
                    NameIdentifierType nameIdentifier = 
                        request.getAuthorizationDecisionQuery().getSubject().getNameIdentifier();
                    if (nameIdentifier != null) {
                        // The subject is serialised through Axis so the NameIdentifier keeps its
                        // Format attribute and namespace.
                        String nameId = SmartWrapperUtil.serialize(nameIdentifier, 
                            NameIdentifierType.getTypeDesc().getXmlType(), 
                            "urn:oasis:names:tc:SAML:1.0:assertion", "NameIdentifier", false/*isAttr*/);
                        body += "<ns2:Subject xmlns:ns2='urn:oasis:names:tc:SAML:1.0:assertion'>"
                            + nameId + "</ns2:Subject>";
                    }
                }
                if (request.getAuthorizationDecisionQuery().getAction() != null && 
                    request.getAuthorizationDecisionQuery().getAction().length >= 1 &&
                    request.getAuthorizationDecisionQuery().getAction(0) != null) {
                    body += "<ns3:Action xmlns:ns3='urn:oasis:names:tc:SAML:1.0:assertion' " +
                        "xsi:type='ns3:ActionType'>" +
                        XMLUtils.xmlEncodeString(request.getAuthorizationDecisionQuery().getAction(0).get_value()) +
                        "</ns3:Action>";
                }
            }
            body += "<ns4:Evidence xmlns:ns4='urn:oasis:names:tc:SAML:1.0:assertion' " + 
                    "xsi:type='ns4:EvidenceType'>" + 
                    assertion + 
                    "</ns4:Evidence>" + 
                    "</AuthorizationDecisionQuery>" + 
                    "</Request>" + 
                    "</soap:Body>";
                    
            // The xsi prefix declared here is required by the xsi:type attributes used in the
            // body.
            String strSoapMessage = "<?xml version=\"1.0\"?>\n"
                 + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                 + "xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" "
                 + "xmlns:me=\"http://soapinterop.org/xsd\" "
                 + "xmlns:this=\"http://encoding.test\" "
                 + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                 + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                 + headers
                 + body
                 + "</soap:Envelope>\n";
            
            call.invoke(new Message(strSoapMessage));
            
            Message message = call.getResponseMessage();
            if (message != null) {
                node = SmartWrapperUtil.getXmlBodyNode(message, "Response");
            }
        
        }
                
        // On the manual path response stays null, so SmartAuthZResponse reads status and decision
        // from node only.
        return new SmartAuthZResponse(response, node);
    }
}
