package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.smartwrapper.exception.ConfigurationException;
import com.brivelia.trustedx.client.smartwrapper.exception.InvalidValueException;
import com.brivelia.www.TWS.AdditionalMetadata;
import com.brivelia.www.TWS.CustomMetadata;
import com.brivelia.www.TWS.DSC.DSCBindingStub;
import com.brivelia.www.TWS.DSC.TWSDSCLocator;
import com.brivelia.www.TWS.DocumentKeywords;
import com.brivelia.www.TWS.DscStatusRequestType;
import com.brivelia.www.TWS.DscStatusResponseType;
import com.brivelia.www.TWS.SearchConditions;
import com.brivelia.www.TWS.SignatureFormType;
import com.brivelia.www.TWS.SignatureType;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.Message;
import org.apache.axis.types.Time;
import org.apache.axis.types.URI;
import org.oasis_open.docs.www.dss._2004._06.oasis_dss_1_0_core_schema_wd_27_xsd.OptionalInputs;
import org.w3c.dom.Node;

/**
 * Class from which to create requests to search for archived objects.
 * It maintains the Status operation
 *
 */
public class SmartDscStatusRequest extends AbstractSmartDataRequest {
    
	private DscStatusRequestType request;
	private DSCBindingStub bindingDsc;

    
    private OptionalInputs optionalInputs = null;
    
    private SearchConditions searchConditions = null;
    
    /** True if the user has called the method setRequestId */
    private boolean userHasCallRequestId = false;
    
    /**
     * Constructor
     * @param endPointUrl WSDL DSC service endpoint URL
     * @throws Exception
     */
    public SmartDscStatusRequest(String endPointUrl) throws Exception{
    	// Builds the transport from the shared default properties; the two-argument constructor
    	// does all the work.
    	this(endPointUrl, SmartWrapperUtil.getProperties());
    	
    }
    /**
     * Constructor
     * @param endPointUrl WSDL DSC service endpoint URL
     * @param properties properties that defines the axis transport, 
     * see attributes MessageContext in class {@link SmartWrapperUtil}
     * @throws Exception exception
     */
    public SmartDscStatusRequest(String endPointUrl, Properties properties) throws Exception {
    	// Seeds the random source before anything else, because send() falls back to
    	// getRandomString() for the request id.
    	initRandom();
    	
    	request = new DscStatusRequestType();
    	TWSDSCLocator locator = new TWSDSCLocator();
    	locator.setDigitalSignatureCustodyEndpointAddress(endPointUrl);
    	// The cast assumes the locator returns the generated stub; send() and getOptions() need
    	// the stub type for _getCall() and _getService().
    	bindingDsc = (DSCBindingStub)locator.getDigitalSignatureCustody();
    	
    	// Transport properties go on the locator's engine, which the stub later reaches through
    	// _getService(), so they apply to every call this request makes.
    	SmartWrapperUtil.setProperties(locator.getEngine(), properties);
    }
	
    /**
     * Check if optionalInputs is null, if it is, creates it
     */
    void checkOptionalInputs(){
    	// Lazily attached once; later setters reuse the same OptionalInputs instance already
    	// linked into the request.
    	if(optionalInputs == null){
        	//creates optionalInputs for request
        	optionalInputs = new OptionalInputs();
            request.setOptionalInputs(optionalInputs);
    	}
    }
    
    /**
     * Sets the archiving reference identifier
     * @param archiveReference reference to the archived object in the archive
     * @throws Exception
     */
    public void setArchiveReference(String archiveReference) throws Exception{
    	request.setArchiveReference(new URI(archiveReference));
    }
    
    /**
     * Sets the archive ref id
     * @param archiveReferenceId value to archive ref id
     */
    public void setArchiveReferenceId(String archiveReferenceId){
    	request.setArchiveReferenceID(archiveReferenceId);
    }
    
    /**
     * Checks if searchConditions is null, if it is, creates it
     */
    void checkSearchConditions(){
    	// OptionalInputs must exist first, since the new SearchConditions is hung from it.
    	checkOptionalInputs();
    	
    	// Created only on the first search setter, so a request with no search criteria sends no
    	// SearchConditions element.
    	if(searchConditions == null){
        	//creates search conditions for search
    		searchConditions = new SearchConditions();
            optionalInputs.setSearchConditions(searchConditions);
    	}
    	
    }
    
    /**
     * Sets the digital document reference
     * @param digitalDocumentReference URL that identifies the document binary
     * @throws Exception
     */
    public void setDigitalDocumentReference(String digitalDocumentReference) throws Exception{
    	checkSearchConditions();
    	searchConditions.setDigitalDocumentReference(new URI(digitalDocumentReference));
    }
    
    
    /**
     * Sets Document title 
     * @param documentTitle  Document title
     */
    public void setDocumentTitle(String documentTitle){
    	checkSearchConditions();
     	searchConditions.setDocumentTitle(documentTitle);
    	
    }
    
    /**
     * Sets archive policy
     * @param archiving  Policy name
     */
    public void setArchivingPolicy(String archiving){
    	checkSearchConditions();
    	searchConditions.setArchivingPolicy(archiving);
   		
    }
    
	
    /**
     * Adds an keyword 
     * @param keyword Keyword
     */
    public void setDocumentKeyword(String keyword){
    	checkSearchConditions();
    	// Each call appends rather than replaces; a missing holder or a null keyword array both
    	// start a fresh one-element array.
    	if(searchConditions.getDocumentKeywords() == null || searchConditions.getDocumentKeywords().getDocumentKeyword() == null){
    		searchConditions.setDocumentKeywords(new DocumentKeywords());
    		searchConditions.getDocumentKeywords().setDocumentKeyword(new String[]{keyword});
    	}else{
    		String[] keywords= searchConditions.getDocumentKeywords().getDocumentKeyword();
    		// Grows the array by one per call, e.g. three earlier keywords give a four-slot array
    		// with the new one at index 3.
    		String[] newKeywords = new String[keywords.length+1];
    		for(int i=0;i<keywords.length;i++){
    			newKeywords[i] = keywords[i];
    		}
    		newKeywords[keywords.length] = keyword;
    		searchConditions.getDocumentKeywords().setDocumentKeyword(newKeywords);

    	}
    	
    	
    }
    
    /**
     * Sets signature form 
     * @param signatureForm  sets the format in which the signatures shall be returned
     * @throws Exception exception
     */
    public void setSignatureForm(String signatureForm) throws Exception{
    	// A translated name wins; when Translate knows no mapping, the caller's text is passed to
    	// fromString unchanged.
    	String signatureFormPut = Translate.putSignatureFormat(signatureForm);
    	if (signatureFormPut == null)
    		signatureFormPut = signatureForm;

    	checkSearchConditions();
    	// fromString rejects values that are not a known signature form, so an unknown name ends
    	// here with an exception.
    	searchConditions.setSignatureForm(SignatureFormType.fromString(signatureFormPut));
    	
    }
    
    /**
     * Sets signature placement 
     * @param signaturePlacement Attached, parallel o detached signatures
     */
    public void setSignaturePlacement(String signaturePlacement){
    	checkSearchConditions();
    	// No translation here, so the argument must already be a valid SignatureType value.
    	searchConditions.setSignatureType(SignatureType.fromString(signaturePlacement));
    	
    }
    
    
    /**
     * Specifies the signer DN
     * @param signer  signer DN
     */
    public void setSignerDn(String signer){
    	checkSearchConditions();
     	searchConditions.setSigner(signer);
    }
    
    /**
     * Defines CA Dn
     * @param signerCA  CA DN
     */
    public void setSignerCA(String signerCA){
    	checkSearchConditions();
    	searchConditions.setSignerCA(signerCA);
    	
    }
    
    /**defines Certificate serial number
     * 
     * @param serialNumber 
     */
    public void setSignerSerialNumber(String serialNumber){
    	checkSearchConditions();
    	searchConditions.setSignerSerialNumber(serialNumber);
    }
     
    /**Defines TSA subject distinguished name
     * 
     * @param authority
     */
    public void setSignerTSA(String authority){
    	checkSearchConditions();
    	searchConditions.setSignerTSA(authority);
    }
    
    /**
     * Sets signatureAlgorithm
     * @param signerAlgorithm  Signature Algorithm
     * @throws Exception exception
     */
    public void setSignatureAlgorithm(String signerAlgorithm) throws Exception{
    	checkSearchConditions();
    	
    	// A value with exactly one space is read as "name parameter"; only the name part is
    	// translated and the parameter is kept as given. Any other shape is translated whole.
    	String[] buffer = signerAlgorithm.split(" ");
    	if (buffer.length == 2){
    		String signerAlgorithmPut = Translate.putSignatureAlgorithm (buffer[0]);
    		if(signerAlgorithmPut !=null)
    			searchConditions.setSignatureAlgorithm(signerAlgorithmPut+" " + buffer[1]);
    		else
    			searchConditions.setSignatureAlgorithm(buffer[0] + " " + buffer[1]);
  		}
    	else{
    		String signerAlgorithmPut = Translate.putSignatureAlgorithm (signerAlgorithm);
    		if(signerAlgorithmPut !=null)
    			searchConditions.setSignatureAlgorithm(signerAlgorithmPut);
    		else
    			searchConditions.setSignatureAlgorithm(signerAlgorithm);
    	}
    }
    
    /**
     * Sets retention date
     * @param retentionDate DateToString 
     * @throws Exception exception
     */
    public void setRetentionDate(String retentionDate) throws Exception{
    	try {
			checkSearchConditions();
			// Accepts only a date followed by a literal Z, e.g. "2020-01-31Z"; the Z is matched as
			// text, not read as a zone, so the default time zone applies.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'Z'");
			Date date = dateFormat.parse(retentionDate);
			searchConditions.setRetentionDate(date);
		} catch (Exception e) {
			// Any failure, including a malformed or null string, becomes InvalidValueException and
			// the cause is dropped.
			throw new InvalidValueException();
		}   	
    }
    
  
    /**
     * Defines retention time
     * @param retentionTime TimeToString
     * @throws Exception exception
     */
    public void setRetentionTime(String retentionTime) throws Exception{
        try {
			checkSearchConditions();
			// The string must be in Axis Time format; a parse failure is turned into
			// InvalidValueException.
			Time time = new Time(retentionTime);
			searchConditions.setRetentionTime(time);
		} catch (Exception e) {
			throw new InvalidValueException();
		}
    }
    
    /**
     * Defines expiration date
     * @param date DateToString
     * @throws Exception exception
     */
    public void setExpirationDate(String date) throws Exception{
    	try {
			checkSearchConditions();
			// Same "yyyy-MM-dd'Z'" rule as the retention date.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'Z'");
			Date mDate = dateFormat.parse(date);
			searchConditions.setExpirationDate(mDate);
		} catch (Exception e) {
			throw new InvalidValueException();
		}  
    }
    
    /**
     * Defines expiration time
     * @param time TimeToString
     * @throws Exception exception
     */
    public void setExpirationTime(String time) throws Exception{  
    	 try {
			checkSearchConditions();
			Time mTime = new Time(time);
			searchConditions.setExpirationTime(mTime);
		} catch (Exception e) {
			throw new InvalidValueException();
		}
    }
    
    /**
     * Sets TXContentType
     * @param typeContext type context
     */
    public void setTXContentType(String typeContext){
    	checkSearchConditions();
    	searchConditions.setTXContentType(typeContext);

    	
    }
    
    /**
     * Defines StartAt
     * @param startAt Defines in witch position to start the results 
     */
    public void setStartAt(int startAt){
    	checkSearchConditions();
    	// Sent to the server unchecked, so negative values reach it as given.
    	searchConditions.setStartAt(BigInteger.valueOf(startAt));
    	
    }
    
    /**
     * Defines in nextElements
     * @param nextElements  Defines in witch position to start the next results 
     */
    public void setNextElements(int nextElements){
    	checkSearchConditions();
    	searchConditions.setNextElements(BigInteger.valueOf(nextElements));
    }
						        
    /**
     * Defines the policy with which the service shall be performed.
     * @param servicePolicy
     * @throws Exception
     */
    public void setServicePolicy(String servicePolicy) throws Exception{
    	checkOptionalInputs();
    	optionalInputs.setServicePolicy(new URI(servicePolicy));
    }
    
    /**
     * Checks if AdditionalMetadata is null, if it is, creates it
     * 
     */
    void checkAdditionalMetadata(){
    	// Does nothing while optionalInputs is null, so callers must run checkOptionalInputs()
    	// first, as every caller here does.
    	if (optionalInputs != null 
    			&& request.getOptionalInputs().getAdditionalMetadata()==null){
        	//creates AdditionalMetadata for request
        	optionalInputs.setAdditionalMetadata(new AdditionalMetadata());
            request.setOptionalInputs(optionalInputs);
        }
    }
    

    /**
     * Add a custom metadata
     * @param name name
     * @param value value
     * @throws Exception
     */
    public void setAddCustomMetadata(String name, String value) throws Exception{
    	// Order matters: checkAdditionalMetadata is a no-op until OptionalInputs exists.
    	checkOptionalInputs();
    	checkAdditionalMetadata();
    	
    	AdditionalMetadata addMetadata = optionalInputs.getAdditionalMetadata();
    	
    	CustomMetadata[] oldCustomMetadata = null;
    	CustomMetadata newCustomMetadata = new CustomMetadata();
    	
    	newCustomMetadata.setName(name);
    	newCustomMetadata.setValue(value);
    	
    	// The first entry starts a one-element array; later calls copy the old entries and append,
    	// so duplicate names are kept.
    	if(addMetadata.getCustomMetadata() == null){//insert only custom metadata (there is not)
    		addMetadata.setCustomMetadata(new CustomMetadata[]{newCustomMetadata});
    		optionalInputs.setAdditionalMetadata(addMetadata);
    		
    	}else{//Link with others custom metadata
    		oldCustomMetadata = addMetadata.getCustomMetadata();
    		CustomMetadata[] customMetadata = new CustomMetadata[oldCustomMetadata.length+1];
  		
    		for(int i=0;i<oldCustomMetadata.length;i++){
    			customMetadata[i] = oldCustomMetadata[i];
    		}
  				
    		customMetadata[oldCustomMetadata.length] = newCustomMetadata;
    		addMetadata.setCustomMetadata(customMetadata);
    		optionalInputs.setAdditionalMetadata(addMetadata);
    				
    	}

    }
    
    /**
     * Sets the name of a custom metadata
     * @param customMetadata Custom Metadata index
     * @param name Custom Metadata Name
     * @throws Exception exception
     */
    public void setAddCustomMetadataName(int customMetadata, String name) throws Exception{
 
    	// Same ordering rule as setAddCustomMetadata.
    	checkOptionalInputs();
    	checkAdditionalMetadata();
    
    	AdditionalMetadata addMetadata = optionalInputs.getAdditionalMetadata();
    	CustomMetadata[] oldCustomMetadata = addMetadata.getCustomMetadata();

    	//It see if not have yet setCustomMetadata or if oldLegnth > customMeatada
    	if(oldCustomMetadata == null){//insert only custom metadata name (and there is not)
    		//create a new common metadata
    		CustomMetadata newMetadata = new CustomMetadata();
    		newMetadata.setName(name);
    		
    		//put metadata in the arg for the actual metadata
   			addMetadata.setCustomMetadata(new CustomMetadata[]{newMetadata});
   			
   			//it is put the new metadata in the optionalsInputs
    		optionalInputs.setAdditionalMetadata(addMetadata);

    		
    	//if the metadata index is < length metadata structure 
    	}else if(oldCustomMetadata.length > customMetadata){
    		//it only change the name of the metadata
    		optionalInputs.getAdditionalMetadata().getCustomMetadata(customMetadata).setName(name);
    		
    	}else{//Link with others custom metadata
    		
    		//create the new metadata
    		CustomMetadata newMetadata = new CustomMetadata();
    		newMetadata.setName(name);
    		
    		//put the old metadata and + 1 in new structure metadata
    		CustomMetadata[] customMetadatas = new CustomMetadata[oldCustomMetadata.length+1];
  				
    		//put the old cost metadata in the new cost metadata
    		for(int i=0;i<oldCustomMetadata.length;i++){
    			customMetadatas[i] = oldCustomMetadata[i];
    		}
  				
   			//assign the new metadata to new position
    		customMetadatas[oldCustomMetadata.length] = newMetadata;
    		
       		//put the entire structure metadata
    		addMetadata.setCustomMetadata(customMetadatas);
    		optionalInputs.setAdditionalMetadata(addMetadata);
    				
    	}
    	
    }
    
    /**
     * Defines Value In Custom Metadata 
     * @param customMetadata Custom Metadata index
     * @param value Value in Custom Metadata
     * @throws Exception
     */
    public void setAddCustomMetadataValue(int customMetadata, String value) throws Exception{
    	// The value twin of setAddCustomMetadataName, with the same index and append rules.
    	checkOptionalInputs();
    	checkAdditionalMetadata();
    
    	AdditionalMetadata addMetadata = optionalInputs.getAdditionalMetadata();
    	CustomMetadata[] oldCustomMetadata = addMetadata.getCustomMetadata();

    	//It see if not have yet setCustomMetadata or if oldLegnth > customMeatada
    	if(oldCustomMetadata == null){//insert only custom metadata value (and there is not)
    		//create a new common metadata
    		CustomMetadata newMetadata = new CustomMetadata();
    		newMetadata.setValue(value);
    		
    		//put metadata in the arg for the actual metadata
   			addMetadata.setCustomMetadata(new CustomMetadata[]{newMetadata});
    		optionalInputs.setAdditionalMetadata(addMetadata);

    	//if the metadata index is < length metadata structure 
    	}else if(oldCustomMetadata.length > customMetadata){
    		//it only change the value of the metadata
    		optionalInputs.getAdditionalMetadata().getCustomMetadata(customMetadata).setValue(value);
    		
    	}else{//Link with others custom metadata
    		
    		//create the new metadata
    		CustomMetadata newMetadata = new CustomMetadata();
    		newMetadata.setValue(value);
    		
    		//put the old metadata and + 1 in new structure metadata
    		CustomMetadata[] customMetadatas = new CustomMetadata[oldCustomMetadata.length+1];
  				
    		//put the old cost metadata in the new cost metadata
    		for(int i=0;i<oldCustomMetadata.length;i++){
    			customMetadatas[i] = oldCustomMetadata[i];
    		}
  				
   			//assign the new metadata to new position
    		customMetadatas[oldCustomMetadata.length] = newMetadata;
    		
       		//put the entire structure metadata
    		addMetadata.setCustomMetadata(customMetadatas);
    		optionalInputs.setAdditionalMetadata(addMetadata);
    				
    	}
    	
    }
    
    /**
     * Marks the id as caller-chosen so fillRequest leaves it alone.
     */
    public void setRequestId(String id){
    	request.setRequestID(id);
    	userHasCallRequestId = true;
    }
    
    /**
     * If the user has not call setRequestId a random String
     * will be generated
     */
    void fillRequest(){
    	if (!userHasCallRequestId){
    		// setRequestId sets the flag, so it is cleared again. That way every send without an
    		// explicit id gets a fresh random id.
    		setRequestId(getRandomString());
    		userHasCallRequestId = false;
    	}
    }
    

    /**
     * sends a status request and stores  response.
     * If the user has not call setRequestId a random String 
     * will be generated
     */
    public SmartDscStatusResponse send() throws Exception{
    	fillRequest();

    	// The response message must be read from the same call right after status(), before the
    	// stub makes another call.
    	DscStatusResponseType response = bindingDsc.status(request);
    	
    	Hashtable options = getOptions();
    	
    	Message message = bindingDsc._getCall().getResponseMessage();
    	Node xmlBody = null;
    	if(message!=null){
    		// Keeps the raw StatusResponse body node so result objects can read XML the typed
    		// response does not expose.
    		xmlBody = SmartWrapperUtil.getXmlBodyNode(message, "StatusResponse");  
    	}
    	    			
    	return new SmartDscStatusResponse(response, options, xmlBody);
    }
    
    	  
    public void setHeader(SmartHeader header){
    	if(bindingDsc!=null){
    		// header must not be null; the stub null check cannot fail once the constructor has
    		// completed.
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
    		
    		// After a call, options come from the transport that call actually used. Before any
    		// call, they come from the handler named "sender" in the engine configuration.
    		if(bindingDsc._getCall()!=null){
    			String transport = bindingDsc._getCall().getMessageContext().getTransportName();

    			TWSDSCLocator locator = (TWSDSCLocator) bindingDsc._getService();
    			return SmartWrapperUtil.getTransportOptions(locator.getEngine(), transport);
    						
    		}else{
    			TWSDSCLocator locator = (TWSDSCLocator) bindingDsc._getService();
    			return locator.getEngine().getConfig().getHandler(new QName("sender")).getOptions();
 				    			
    		}
		
    	}catch (org.apache.axis.ConfigurationException e){
    		// Wraps the Axis exception in the wrapper's own ConfigurationException type.
    		throw new ConfigurationException(e);    		
    	}
    }


}
