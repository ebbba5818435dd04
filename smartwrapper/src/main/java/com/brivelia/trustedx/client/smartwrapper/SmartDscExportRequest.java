package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.smartwrapper.exception.ConfigurationException;
import com.brivelia.www.TWS.DSC.DSCBindingStub;
import com.brivelia.www.TWS.DSC.TWSDSCLocator;
import com.brivelia.www.TWS.DeleteArchiveMaterial;
import com.brivelia.www.TWS.DscExportRequestType;
import com.brivelia.www.TWS.DscExportResponseType;

import java.util.Hashtable;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.Message;
import org.apache.axis.types.URI;
import org.oasis_open.docs.www.dss._2004._06.oasis_dss_1_0_core_schema_wd_27_xsd.OptionalInputs;
import org.w3c.dom.Node;

/**
 * The Class SmartDscExportRequest.
 * <p>
 * A request to export a data object registered.
 *
 */
public class SmartDscExportRequest extends AbstractSmartDataRequest {

    /**
     * Request.
     */
    private DscExportRequestType request;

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
     * Indicates that the user has called to XMLBase64
     */
    private boolean userHasCallXmlReturnBase64 = false;

    /**
     * Create the object for Export request. The default value for the properties
     * file is used.
     *
     * @param endpointAddress
     * the endpoint address
     * @throws Exception
     * the exception
     */
    public SmartDscExportRequest(String endpointAddress) throws Exception {
        this(endpointAddress, SmartWrapperUtil.getProperties());
    }

    /**
     * Create the object for export request with the given properties.
     *
     * @param endpointAddress
     * the endpoint address
     * @param properties
     * the Properties for the request
     * @throws Exception
     * the exception
     */
    public SmartDscExportRequest(final String endpointAddress, final Properties properties)
    throws Exception {

        // The random source must exist before fillRequest uses it to make an id.
        initRandom();
        //Crear request
        request = new DscExportRequestType();

        //inicializar el stub
        TWSDSCLocator locator = new TWSDSCLocator();
        locator.setDigitalSignatureCustodyEndpointAddress(endpointAddress);
        bindingDsc = (DSCBindingStub) locator.getDigitalSignatureCustody();
        SmartWrapperUtil.setProperties(locator.getEngine(), properties);
    } //constructor

    /**
     * Sets request Id.
     *
     * @param requestID
     * The requestID to set
     */
    public void setRequestId(String requestID) {
        request.setRequestID(requestID);

        userHasCallRequestId = true;
    }

    /**
     * Sets the archive reference.
     *
     * @param archiveReference the new archive reference
     * @throws Exception the exception
     */
    public void setArchiveReference(final String archiveReference) throws Exception {
        request.setArchiveReference(new URI(archiveReference));
    }

    /**
     * Sets the archive reference id.
     *
     * @param archiveReferenceID the new archive reference id
     */
    public void setArchiveReferenceId(String archiveReferenceID) {
        // This sets the reference id on the request, not inside the optional inputs, but it still
        // creates the optional-input container.
        this.checkOptionalInputs();
        request.setArchiveReferenceID(archiveReferenceID);
    }

    /**
     * Automatically generates the optional parameters container in a request.
     */
    void checkOptionalInputs() {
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
    public void setServicePolicy(final String servicePolicy) throws Exception {
        checkOptionalInputs();
        this.optionalInputs.setServicePolicy(new URI(servicePolicy));
    }

    /**
     * Sets whether the archived material should be deleted.
     *
     * @param deleteArchiveMaterial the new delete archive material.
     */
    public void setDeleteArchiveMaterial(boolean deleteArchiveMaterial) {
        // The container is created first, so turning the option off still attaches an empty
        // OptionalInputs element.
        this.checkOptionalInputs();
        if (deleteArchiveMaterial) {
            // The element being present means true; null removes it from the request.
            this.optionalInputs.setDeleteArchiveMaterial(new DeleteArchiveMaterial());
        } else {
            this.optionalInputs.setDeleteArchiveMaterial(null);
        }
    }

    /**
     * Sets whether the ReturnBase64XML element is added to the request.
     * False to not add the element.
     *
     * @param returnBase64Xml true to add the element
     */
    public void setReturnBase64Xml(boolean returnBase64Xml) {
        // Records that the caller chose, so fillRequest and send no longer add ReturnBase64XML on
        // their own.
        userHasCallXmlReturnBase64 = true;
        this.checkOptionalInputs();
        if (returnBase64Xml) {
            this.checkOptionalInputs();
            // An empty string adds the element; null removes it.
            this.optionalInputs.setReturnBase64XML("");
        } else {
            this.optionalInputs.setReturnBase64XML(null);
        }

    }

    /**
     * Fill in the request before it is send.
     */
    void fillRequest() {
        // Each send gets a new random id unless the caller set one.
        if (!this.userHasCallRequestId) {
            setRequestId(getRandomString());
            // The flag is cleared again because setRequestId set it, keeping the id automatic for
            // the next send.
            userHasCallRequestId = false; //the id was generated, so a new one is generated on the next send
        }

        // Unless the caller called setReturnBase64Xml, the request always asks for
        // ReturnBase64XML.
        if (this.apiShouldCallToXmlReturnBase64()) {
            this.checkOptionalInputs();
            // This overwrites any earlier value only while the caller has not chosen, so a later
            // explicit false is kept.
            optionalInputs.setReturnBase64XML("");
        }
    }

    /**
     * Send. The request
     *
     * @return the SmartDscExportResponse
     * @throws Exception
     * the exception
     */
    public SmartDscExportResponse send() throws Exception {
        fillRequest();
        // fillRequest must run before this call so the id and the default element are in the
        // request.
        DscExportResponseType response = bindingDsc.export(request);

        Hashtable options = getOptions();

        Node node = null;
        // The response message is read after the call, and the node stays null when it is missing.
        Message message = bindingDsc._getCall().getResponseMessage();
        if (message != null) {
            node = SmartWrapperUtil.getXmlBodyNode(message, "ExportResponse");
        } //if

        SmartDscExportResponse dscExportResponse = new SmartDscExportResponse(response, options, node);

        // The response is told the signature comes as Base64 XML when the request asked for it.
        dscExportResponse.setSignatureB64AsXml(optionalInputs.getReturnBase64XML() != null);
        return dscExportResponse;
    }

    /**
     * Sets the header.
     *
     * @param header
     * the new header
     */
    public void setHeader(SmartHeader header) {
        if (this.bindingDsc != null) {
            this.bindingDsc.setHeader(header
                    .getInternalObject());
        }
    }

    /**
     * Checks whether the ReturnBase64XML element has to be added by the request itself,
     * that is, when the user has not asked for it.
     *
     * @return true if the element has to be added
     */
    boolean apiShouldCallToXmlReturnBase64() {
        // True until the caller calls the setter, with either value.
        return !this.userHasCallXmlReturnBase64;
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

            // After a call the options come from the transport the call used, otherwise from the
            // "sender" handler.
            if (this.bindingDsc._getCall() != null) {
                String transportName = bindingDsc._getCall().getMessageContext().getTransportName();

                return SmartWrapperUtil.getTransportOptions(
                    ((TWSDSCLocator) this.bindingDsc._getService()).getEngine(),
                                                         transportName);
            } else {
                return ((TWSDSCLocator) this.bindingDsc._getService())
                        .getEngine().getConfig()
                        .getHandler(new QName("sender")).getOptions();
            }
        } catch (org.apache.axis.ConfigurationException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Enables the file response tag about Base64 signature data node file output for responses.
     * @param value the file.
     * @throws ConfigurationException
     */
    public void enableSignatureBase64File(final String value) throws ConfigurationException {
        // The "file" mode with the given value sends the Base64Signature node to that file.
        fileResponseTag("Base64Signature", "file", value);
    }
    /**
     * Disable the usage of a file response tag about Base64 signature data node file output for
     * responses, the signature value will be returned as a normal response.
     * @throws ConfigurationException
     */
    public void disableSignatureBase64File() throws ConfigurationException {
        // Disabling goes back to the "string" mode with "base64", so the value is returned inline.
        fileResponseTag("Base64Signature", "string", "base64");
    }


    /**
     * Enables the file response tag about MIME signature node file output for
     * responses.
     * @param value the file.
     * @throws ConfigurationException
     */
    public void enableSignatureMimeFile(final String value) throws ConfigurationException {
        // Same file mode as the Base64 signature, but for the MimeSignature node.
        fileResponseTag("MimeSignature", "file", value);
    }
    /**
     * Disable the usage of the file response tag about MIME signature node file output for responses,
     * the signature value will be returned as a normal response.
     * @throws ConfigurationException
     */
    public void disableSignatureMimeFile() throws ConfigurationException {
        fileResponseTag("MimeSignature", "string", "base64");
    }


    /**
     * Enables the file response tag about XML Base64 signature node file output for responses.
     * @param value the file.
     * @throws ConfigurationException
     */
    public void enableSignatureXmlBase64File(final String value) throws ConfigurationException {
        // Covers the Base64XMLSignature node, which the default ReturnBase64XML request can
        // return.
        fileResponseTag("Base64XMLSignature", "file", value);
    }
    /**
     * Disable the usage of a file response tag about XML Base64 signature node file output for responses,
     * the signature value will be returned as a normal response.
     * @throws ConfigurationException
     */
    public void disableSignatureXmlBase64File() throws ConfigurationException {
        fileResponseTag("Base64XMLSignature", "string", "base64");
    }


    /**
     * Enables the file response tag about Base64 document data node file output for responses.
     * @param value the file.
     * @throws ConfigurationException
     */
    public void enableDocumentBase64DataFile(final String value) throws ConfigurationException {
        // Document data nodes use separate tags from the signature nodes, so each must be enabled
        // on its own.
        fileResponseTag("Base64Data", "file", value);
    }
    /**
     * Disable the usage of a file response tag about Base64 document data node file output for responses,
     * the document value will be returned as a normal response.
     * @throws ConfigurationException
     */
    public void disableDocumentBase64DataFile() throws ConfigurationException {
        fileResponseTag("Base64Data", "string", "base64");
    }


    /**
     * Enables the file response tag about MIME document node file output for
     * responses.
     * @param value the file.
     * @throws ConfigurationException
     */
    public void enableDocumentMimeFile(final String value) throws ConfigurationException {
        // The document MIME node tag is "Mime", not "MimeSignature".
        fileResponseTag("Mime", "file", value);
    }
    /**
     * Disable the usage of the file response tag about MIME document node file output for responses,
     * the document value will be returned as a normal response.
     * @throws ConfigurationException
     */
    public void disableDocumentMimeFile() throws ConfigurationException {
        fileResponseTag("Mime", "string", "base64");
    }


    /**
     * Enables the file response tag about XML Base64 document node file output for responses.
     * @param value the file.
     * @throws ConfigurationException
     */
    public void enableDocumentXmlBase64File(final String value) throws ConfigurationException {
        // The "Base64XML" tag is for the document, apart from "Base64XMLSignature".
        fileResponseTag("Base64XML", "file", value);
    }
    /**
     * Disable the usage of a file response tag about XML Base64 document node file output for responses,
     * the document value will be returned as a normal response.
     * @throws ConfigurationException
     */
    public void disableDocumentXmlBase64File() throws ConfigurationException {
        fileResponseTag("Base64XML", "string", "base64");
    }
} //class
