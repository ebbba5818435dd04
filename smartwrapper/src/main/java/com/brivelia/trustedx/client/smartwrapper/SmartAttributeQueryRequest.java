package com.brivelia.trustedx.client.smartwrapper;

import assertion._0._1.SAML.tc.names.oasis.AttributeDesignatorType;
import assertion._0._1.SAML.tc.names.oasis.NameIdentifierType;
import assertion._0._1.SAML.tc.names.oasis.SubjectType;

import com.brivelia.www.TWS.SamlProtocolBindingStub;
import com.brivelia.www.TWS.TWSAALocator;

import java.util.Properties;
import java.util.Random;

import org.apache.axis.Message;
import org.apache.axis.types.HexBinary;
import org.apache.axis.types.Id;
import org.apache.axis.types.URI;
import org.w3c.dom.Node;

import protocol._0._1.SAML.tc.names.oasis.AttributeQueryType;
import protocol._0._1.SAML.tc.names.oasis.RequestType;
import protocol._0._1.SAML.tc.names.oasis.ResponseType;

/**
 * Builds a SAML attribute query. If no request id is set, a random one is generated at send time.
 */
public class SmartAttributeQueryRequest
{
    private SamlProtocolBindingStub bindingSamlP;
    private RequestType request;

    // true once a request id has been set for the next send
    private boolean userHasCallRequestId = false;
    private Random random;
    /**
     * Creates a request for the given endpoint with the default properties
     * @param _url endpoint address
     * @throws Exception
     */
    public SmartAttributeQueryRequest(String _url) throws Exception
    {
        // Uses the shared properties from SmartWrapperUtil.getProperties.
        this(_url, SmartWrapperUtil.getProperties());
    }
    /**
     * Creates a request for the given endpoint
     * @param _url endpoint address
     * @param _props engine properties
     * @throws Exception
     */
    public SmartAttributeQueryRequest(
            String _url,
            Properties _props)
            throws Exception
    {
        TWSAALocator locator = new TWSAALocator();
        locator.setSamlProtocolTypeEndpointAddress(_url);
        bindingSamlP = (SamlProtocolBindingStub)locator.getSamlProtocolType();
        SmartWrapperUtil.setProperties(locator.getEngine(), _props);

        request = new RequestType();

        // Must run before fillRequest, which uses the random generator.
        initRandom();
    }
    /**
     * @return the underlying request object
     */
    public java.lang.Object getInternalObject()
    {
        return request;
    }
    /**
     * Sets the SOAP header of the request
     * @param _h header
     */
    public void setHeader(SmartHeader _h)
    {
        bindingSamlP.setHeader(_h.getInternalObject());
    }

    //---------------------------------------------------------
    //            attributes
    //---------------------------------------------------------
    //seteos para el request
    /**
     * Sets the request id, prefixed with "_"
     * @param _requestID
     */
    public void setRequestId(String _requestID)
    {
        // The "_" prefix keeps the id from starting with a digit, such as a hex string, so it is
        // still valid as an Id.
        request.setRequestID(new Id("_" + _requestID));
        userHasCallRequestId = true; //para avisar que se hizo un set del request id y no hace falta generarlo al enviar el request
    }
    /**
     * Sets the DN of the asked user
     * @param _value
     */
    public void setSubjectDn(String _value)
    {
        setSubject(Constants.AA.EntityFormat.DN, _value);
    }
    /**
     * Sets the username of the asked user
     * @param _value
     */
    public void setSubjectUsername(String _value)
    {
        setSubject(Constants.AA.EntityFormat.USERNAME, _value);
    }
    
    void checkAttributeQuery()
    {
        if (request.getAttributeQuery()==null)
        {
            request.setAttributeQuery(new AttributeQueryType());
        }
    }
    /**
     * Sets the subject of the request
     * @param _format format for the subject : Constants.AA.EntityFormat
     * @param _value DN or username
     */
    void setSubject (String _format, String _value)
    {
        // A bad format URI is only printed. The name identifier is then kept without a format.
        NameIdentifierType ni = new NameIdentifierType(_value);
        try
        {
            ni.setFormat(new URI(_format)); 
        }
        catch (URI.MalformedURIException me)
        {
            me.printStackTrace();
        }
        checkAttributeQuery();
        SubjectType subject = request.getAttributeQuery().getSubject();
        if (subject==null) 
        {
            subject = new SubjectType();
            request.getAttributeQuery().setSubject(subject);
        }
        subject.setNameIdentifier(ni);
    }
    /**
     * Sets the designator for the request
     * @param _designator
     * @throws URI.MalformedURIException
     */
    public void setAttributeDesignator(String _designator) throws URI.MalformedURIException
    {
        checkAttributeQuery();
        AttributeDesignatorType adt = new AttributeDesignatorType();
        String ns = null;
        String an = null;

        // Accepts "{namespace}name". Any other value has an empty namespace. A "{" with no "}"
        // throws StringIndexOutOfBoundsException.
        if (_designator.startsWith("{"))
        {
            ns = _designator.substring(_designator.indexOf("{") + 1,
                                       _designator.indexOf("}"));
            an = _designator.substring(_designator.indexOf("}") + 1,
                                       _designator.length());
        }
        else
        {
            ns = "";
            an = _designator;
        }
        //esto tira la excepcion
        adt.setAttributeNamespace(new URI(ns));
        adt.setAttributeName(an);

        if (request.getAttributeQuery().getAttributeDesignator()==null)
        {
            request.getAttributeQuery().setAttributeDesignator(new AttributeDesignatorType[] {adt});
        }
        else
        {
            AttributeDesignatorType[] arr = request.getAttributeQuery().
                                            getAttributeDesignator();
            // The array is copied into one slot larger, so designators build up in call order
            // across calls.
            AttributeDesignatorType[] temp = new AttributeDesignatorType[arr.length + 1];

            for (int i = 0; i < arr.length; i++)
            {
                temp[i] = arr[i];
            }

            temp[arr.length] = adt;
            request.getAttributeQuery().setAttributeDesignator(temp);
        }
    }
    /**
     * Sends the request
     * @return the response
     * @throws Exception
     */
    public SmartAttributeQueryResponse send() throws Exception
    {
        fillRequest();
        ResponseType resp = bindingSamlP.samlProtocol(request);
        Node n = null;

        // The raw body node is taken from the call's last response message, so the XML matches the
        // parsed response.
        Message respMsg = bindingSamlP._getCall().getResponseMessage();
        if (respMsg != null)
        {
            n = SmartWrapperUtil.getXmlBodyNode(respMsg, "Response");
        }
        return new SmartAttributeQueryResponse(resp, n);
    }
    //metodo al q hay q llamar antes de enviar el request. setea valores de no haberse seteado
    void fillRequest()
    {
        // An id set by the caller is kept for every send. A generated id is replaced on each send,
        // because the flag is reset.
        if (!userHasCallRequestId) {
            byte[] b = new byte[10];
            getRandomValue(b);
            setRequestId(HexBinary.encode(b));
            userHasCallRequestId = false;
        }
    }

    synchronized void initRandom()
    {
        random = new Random();
    }

    synchronized void getRandomValue( byte[] _bytes)
    {
        random.nextBytes(_bytes);
    }
}
