package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.smartwrapper.exception.ConfigurationException;
import com.brivelia.www.TWS.DSC.DSCBindingStub;
import com.brivelia.www.TWS.DSC.TWSDSCLocator;
import com.brivelia.www.TWS.DscUpdateRequestType;
import com.brivelia.www.TWS.DscUpdateResponseType;

import java.util.Hashtable;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.Message;
import org.apache.axis.types.URI;
import org.oasis_open.docs.www.dss._2004._06.oasis_dss_1_0_core_schema_wd_27_xsd.OptionalInputs;
import org.w3c.dom.Node;

/**
 * Class from which to create requests for the Update operation.
 */
public class SmartDscUpdateRequest extends AbstractSmartDataRequest {
	
	private DscUpdateRequestType request;
	private DSCBindingStub bindingDsc;

	/**
	 * Optional Inputs
	 */
    private OptionalInputs optionalInputs = null;

    /** True if the user has called the method setRequestId */
    private boolean userHasCallRequestId = false;
    
    /** 
     * Constructor
     * @param endPointUrl WSDL DSC service endpoint URL 
     * @throws Exception exception
     */
    public SmartDscUpdateRequest(String endPointUrl) throws Exception{
    	// Uses the shared default transport properties.
    	this(endPointUrl, SmartWrapperUtil.getProperties());
    }

    /**
     * Constructor
     * @param endPointUrl WSDL DSC service endpoint URL 
     * @param properties properties that defines the axis transport, 
     * see attributes MessageContext in class {@link SmartWrapperUtil}
     * @throws Exception exception
     */
    public SmartDscUpdateRequest(String endPointUrl, 
    		Properties properties) throws Exception {
    	// Seeds the random source used for default request ids before the request is built.
    	initRandom();
     	request = new DscUpdateRequestType();
    	TWSDSCLocator locator = new TWSDSCLocator();
    	locator.setDigitalSignatureCustodyEndpointAddress(endPointUrl);
    	// The stub type is needed for _getCall() and _getService() in send() and getOptions().
    	bindingDsc = (DSCBindingStub)locator.getDigitalSignatureCustody();
    	
    	// Properties apply to the locator engine that the stub uses for every call.
    	SmartWrapperUtil.setProperties(locator.getEngine(), properties);
    	
    }
    
    public Object getInternalObject() {
		return request;
	}
    
	public void setArchiveReference(String archiveReference) throws Exception{
    	request.setArchiveReference(new URI(archiveReference));
    }
	
	public void setArchiveReferenceId(String archiveReferenceId){
    	request.setArchiveReferenceID(archiveReferenceId);
    }
    
    public void setRequestId (String value){
    	request.setRequestID(value);
    	userHasCallRequestId = true;
    }
    
    
    /**
     * Check if optionalInputs is null, if it is, creates it
     */
    void checkOptionalInputs(){
    	// Created once and attached to the request; setServicePolicy reuses it.
    	if(optionalInputs == null){
        	//creates optionalInputs for request
        	optionalInputs = new OptionalInputs();
            request.setOptionalInputs(optionalInputs);
    	}
    }
    
    /**
     * Defines the policy with which the service shall be performed.
     * @param servicePolicy service policy
     * @throws Exception exception
     */
    public void setServicePolicy(String servicePolicy) throws Exception{
    	checkOptionalInputs();
    	optionalInputs.setServicePolicy(new URI(servicePolicy));
    }
	
    /**
     * If the user has not call setRequestId a random String
     * will be generated
     */
    void fillRequest(){
    	if (!userHasCallRequestId){
    		// The flag is reset so each send without an explicit id draws a new random id.
    		setRequestId(getRandomString());
    		userHasCallRequestId = false;
    	}
    }
    
    /**
     *  performances request
     *  If the user has not call setRequestId a random String
     *  will be generated
     *  @return response
     * @throws Exception exception
     */
    public SmartDscUpdateResponse send() throws Exception {
    	fillRequest();

    	// The response message is read from this same call next, so no other call may come in
    	// between.
    	DscUpdateResponseType response = bindingDsc.update(request);

    	Hashtable options = getOptions();
    		    	
    	Message message = bindingDsc._getCall().getResponseMessage();
    	Node xmlBody = null;
    	if(message!=null){
    		// The raw UpdateResponse body node is kept for metadata parsing.
    		xmlBody = SmartWrapperUtil.getXmlBodyNode(message, "UpdateResponse");  
    	}
    	    
    	return new SmartDscUpdateResponse(response, options, xmlBody);
    }
    
	public void setHeader(SmartHeader header){
    	if(bindingDsc!=null){
    		bindingDsc.setHeader(header.getInternalObject());
    	}
    }
    
    protected EngineConfiguration getConfig(){
    	if(bindingDsc!=null){
    		TWSDSCLocator locator = (TWSDSCLocator) bindingDsc._getService();
    		AxisEngine engine = locator.getEngine();
    		return engine.getConfig();
    	}    	
    	return null;
    }
    
    
    
    protected Hashtable getOptions() throws ConfigurationException{
    	try{
    		if(bindingDsc == null){
    			return null;
    		}
    		
    		// With no completed call there is no message context, so options are read from the
    		// "sender" handler configuration.
    		if(bindingDsc._getCall()!=null){
    			String transport = bindingDsc._getCall().getMessageContext().getTransportName();

    			TWSDSCLocator locator = (TWSDSCLocator) bindingDsc._getService();
    			return SmartWrapperUtil.getTransportOptions(locator.getEngine(), transport);
    						
    		}else{
    			TWSDSCLocator locator = (TWSDSCLocator) bindingDsc._getService();
    			return locator.getEngine().getConfig().getHandler(new QName("sender")).getOptions();
 				    			
    		}
		
    	}catch (org.apache.axis.ConfigurationException e){
    		// Converts the Axis configuration error into the wrapper's exception type.
    		throw new ConfigurationException(e);    		
    	}
    }
    
    
}
