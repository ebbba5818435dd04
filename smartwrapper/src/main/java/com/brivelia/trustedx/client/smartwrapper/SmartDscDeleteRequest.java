package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.smartwrapper.exception.ConfigurationException;
import com.brivelia.www.TWS.DSC.DSCBindingStub;
import com.brivelia.www.TWS.DSC.TWSDSCLocator;
import com.brivelia.www.TWS.DscDeleteRequestType;
import com.brivelia.www.TWS.DscDeleteResponseType;

import java.util.Hashtable;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.Message;
import org.apache.axis.types.URI;
import org.oasis_open.docs.www.dss._2004._06.oasis_dss_1_0_core_schema_wd_27_xsd.OptionalInputs;
import org.w3c.dom.Node;

/**
 * The Class SmartDscDeleteRequest.
 * <p>
 * A request to delete an archive from the digital signature custody service.
 *
 */
public class SmartDscDeleteRequest extends AbstractSmartDataRequest {

    /**
     * Request.
     */
    private DscDeleteRequestType request;

    /**
     * Binding dsc.
     */
    private DSCBindingStub bindingDsc;

    /**
     * Optional inputs.
     */
    private OptionalInputs optionalInputs = null;

    /**
     * Indicates that the user has entered a request id or not.
     */
    private boolean userHasCallRequestId = false;


    /**
     * Create the object for Delete request. The default value for the properties
     * file is used.
     *
     * @param endpointAddress
     * the endpoint address
     * @throws Exception
     * the exception
     */
    public SmartDscDeleteRequest(String endpointAddress)
    throws Exception {

        this(endpointAddress, SmartWrapperUtil.getProperties());
    }

    /**
     * Create the object for Delete request with the given properties.
     *
     * @param endpointAddress
     * the endpoint address
     * @param properties
     * the Properties for the request
     * @throws Exception
     * the exception
     */
    public SmartDscDeleteRequest(String endpointAddress, Properties properties)
    throws Exception {

        // The random source is set up before any send, because fillRequest draws the request id
        // from it.
        initRandom();
        //Crear request
        request = new DscDeleteRequestType();

        //inicializar el stub
        TWSDSCLocator locator = new TWSDSCLocator();
        locator.setDigitalSignatureCustodyEndpointAddress(endpointAddress);
        // The stub comes from the same locator whose engine receives the properties on the next
        // line.
        bindingDsc = (DSCBindingStub) locator.getDigitalSignatureCustody();
        SmartWrapperUtil.setProperties(locator.getEngine(), properties);
    }

    /**
     * Sets request Id.
     *
     * @param requestID
     * The requestID to set
     */
    public void setRequestId(String requestID) {
        request.setRequestID(requestID);

        // The flag stops fillRequest from replacing this id with a random one.
        userHasCallRequestId = true;
    }

    /**
     * Sets the archive reference.
     *
     * @param archiveReference
     * the new archive reference
     * @throws Exception
     * the exception
     */
    public void setArchiveReference(String archiveReference)
    throws Exception {
        request.setArchiveReference(new URI(archiveReference));
    }

    /**
     * Sets the archive reference id.
     *
     * @param archiveReferenceID
     * the new archive reference id
     */
    public void setArchiveReferenceId(String archiveReferenceID) {

        request.setArchiveReferenceID(archiveReferenceID);
    }


    /**
     * Automatically generates the optional parameters container in a request.
     */
    void checkOptionalInputs() {
        // Creates the container once and attaches it to the request, so later setters write into
        // the same object.
        if (this.optionalInputs == null) {
            this.optionalInputs = new OptionalInputs();
            this.request.setOptionalInputs(optionalInputs);
        }
    }


    /**
     * Sets the service policy.
     *
     * @param servicePolicy the new service policy.
     * @throws Exception the exception
     */
    public void setServicePolicy(String servicePolicy)
    throws Exception {
        checkOptionalInputs();
        this.optionalInputs.setServicePolicy(new URI(servicePolicy));
    }


    /**
     * Fill in the request before it is send.
     */
    void fillRequest() {
        // When no id was set by the caller, a random one is generated for each send.
        if (this.userHasCallRequestId == false) {
            setRequestId(getRandomString());
            // The flag is reset because setRequestId set it, so the next send draws a fresh id.
            this.userHasCallRequestId = false; //the id was generated, so a new one is generated on the next send
        }
    }

    /**
     * Send. The request
     *
     * @return the SmartDscDeleteResponse
     * @throws Exception
     * the exception
     */
    public SmartDscDeleteResponse send() throws Exception {
        fillRequest();
        // The call must come before the response-message read below, since the Call only holds
        // that message after a call.
        DscDeleteResponseType response = bindingDsc.delete(request);

        Hashtable options = getOptions();

        Node node = null;
        // _getCall() is not null after a call completes, but the response message may still be
        // null.
        Message message = bindingDsc._getCall().getResponseMessage();
        if (message != null) {
            // The body node is looked up by the element name "DeleteResponse".
            node = SmartWrapperUtil.getXmlBodyNode(message, "DeleteResponse");
        } //if

        return new SmartDscDeleteResponse(response, options, node);
    }

    /**
     * Sets the header.
     *
     * @param header
     * the new header
     */
    public void setHeader(SmartHeader header) {
        // The null check only guards a stub that failed to build, because the constructor sets it
        // or throws.
        if (this.bindingDsc != null) {
            this.bindingDsc.setHeader(header
                    .getInternalObject());
        }
    }

    /**
     * Gets the config.
     *
     * @return the config
     */
    protected EngineConfiguration getConfig() {
        if (this.bindingDsc != null) {
            return ((TWSDSCLocator) this.bindingDsc.
                    _getService()).getEngine().getConfig();
        }
        return null;
    }

    /**
     * Gets the options.
     *
     * @return the options
     * @throws ConfigurationException
     * the exception
     */
    protected Hashtable getOptions() throws ConfigurationException {


        try {
            // Returns null instead of failing when no stub exists.
            if (this.bindingDsc == null) {
                return null;
            }

            // Before a call the options come from the "sender" handler, and after a call from the
            // transport the call used.
            if (this.bindingDsc._getCall() != null) {
                String transportName = bindingDsc._getCall().getMessageContext()
                .getTransportName();
                return SmartWrapperUtil
                .getTransportOptions(((TWSDSCLocator) this.bindingDsc.
                        _getService()).getEngine(), transportName);
            } else {
                return ((TWSDSCLocator) this.bindingDsc.
                        _getService()).getEngine().getConfig().
                        getHandler(new QName("sender")).getOptions();
            }
        } catch (org.apache.axis.ConfigurationException e) {
            throw new ConfigurationException(e);
        }
    }
}
