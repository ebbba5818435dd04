/*
 * Builds and sends a verify request to the Digital Signature Custody SOAP service through the
 * Apache Axis stub, then wraps the outcome. The constructor creates the request, points a locator
 * at the given endpoint and applies the properties to that locator's engine. Setters fill the
 * request; the service policy goes into an optional-inputs block that is created on first use.
 * send supplies a random request id unless one was set, calls verify, then gathers the transport
 * options and the VerifyResponse body node and passes them to SmartDscVerifyResponse.
 */
package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.smartwrapper.exception.ConfigurationException;
import com.brivelia.www.TWS.DSC.DSCBindingStub;
import com.brivelia.www.TWS.DSC.TWSDSCLocator;
import com.brivelia.www.TWS.DscVerifyRequestType;
import com.brivelia.www.TWS.DscVerifyResponseType;

import java.util.Hashtable;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.Message;
import org.apache.axis.types.URI;
import org.oasis_open.docs.www.dss._2004._06.oasis_dss_1_0_core_schema_wd_27_xsd.OptionalInputs;
import org.w3c.dom.Node;

public class SmartDscVerifyRequest extends AbstractSmartDataRequest {

    private DscVerifyRequestType request;

    private DSCBindingStub bindingDsc;

    private OptionalInputs optionalInputs = null;

    private boolean userHasCallRequestId  = false;


    public SmartDscVerifyRequest(String endPoint) throws Exception {
        this(endPoint, SmartWrapperUtil.getProperties());
    }


    public SmartDscVerifyRequest(String endPoint, Properties properties) throws Exception {
        initRandom();
        request = new DscVerifyRequestType();

        TWSDSCLocator locator = new TWSDSCLocator();
        locator.setDigitalSignatureCustodyEndpointAddress(endPoint);
        // Cast to the concrete stub so send, setHeader and getOptions can reach _getCall,
        // _getService and setHeader.
        bindingDsc = (DSCBindingStub) locator.getDigitalSignatureCustody();

        // The properties go to the same engine that getConfig and getOptions later reach through
        // the stub's service.
        SmartWrapperUtil.setProperties(locator.getEngine(), properties);
    }


    public Object getInternalObject() {
        return request;
    }


    public void setArchiveReference(String uri) throws Exception {
        request.setArchiveReference(new URI(uri));
    }


    public void setArchiveReferenceId(String id) {
        request.setArchiveReferenceID(id);
    }


    /**
     * Creates the optional inputs once and attaches them to the request, so later setters all
     * write into that one block.
     */
    void checkOptionalInputs() {
        if (optionalInputs == null) {
            optionalInputs  = new OptionalInputs();

            request.setOptionalInputs(optionalInputs);
        }
    }


    public void setRequestId(String sid) {
        request.setRequestID(sid);
        userHasCallRequestId = true;
    }


    public void setServicePolicy(String uri) throws Exception {
        checkOptionalInputs();
        optionalInputs.setServicePolicy( new URI(uri) );
    }


    /**
     * The flag is cleared again after setRequestId, so a generated id never counts as user-set and
     * each send draws a new random id; an id passed to setRequestId is kept for every send.
     */
    void fillRequest() {
        // if the user hasn't set the requests ids, so we create some random
        if (!userHasCallRequestId) {
            setRequestId( getRandomString() );
            userHasCallRequestId = false;
        }
    }


    public SmartDscVerifyResponse send() throws Exception {

        fillRequest();
        // Any exception from verify propagates before the transport options or the body node are
        // read.
        DscVerifyResponseType response = bindingDsc.verify(request);

        // Read after the call, so _getCall is set and the options match the transport of this
        // exchange.
        Hashtable transportOptions = getOptions();

        Node node = null;
        // The raw response message is searched for the VerifyResponse element; with no message the
        // node stays null.
        Message message = bindingDsc._getCall().getResponseMessage();

        if (message != null)
            node = SmartWrapperUtil.getXmlBodyNode(message, "VerifyResponse");

        return new SmartDscVerifyResponse(response, transportOptions, node);
    }


    public void setHeader(SmartHeader header) {
        if (bindingDsc != null) {
            bindingDsc.setHeader(header.getInternalObject());
        }
    }


    /**
     * Returns null when there is no stub.
     */
    protected EngineConfiguration getConfig() {

        if (bindingDsc != null) {
            return ((TWSDSCLocator) bindingDsc._getService()).getEngine().getConfig();
        }

        return null;
    }


    /**
     * After a call, the options come from the transport named in that call's message context; with
     * no call yet, they fall back to the handler registered as "sender". An Axis configuration
     * failure is rethrown as the wrapper's ConfigurationException.
     */
    protected Hashtable getOptions() throws ConfigurationException  {

        try {
            Hashtable transportOptions = null;

            if (bindingDsc == null) {
                return transportOptions;
            }

            if (bindingDsc._getCall() != null) {
                String transportName = bindingDsc._getCall().getMessageContext().getTransportName();
                transportOptions = SmartWrapperUtil.getTransportOptions( ((TWSDSCLocator) bindingDsc._getService()).getEngine(), transportName);
            }
            else
                transportOptions = ((TWSDSCLocator) bindingDsc._getService()).getEngine().getConfig().getHandler(new QName("sender")).getOptions();


            return transportOptions;
        }
        catch(org.apache.axis.ConfigurationException ce) {
            throw new ConfigurationException(ce);
        }
    }
}
