package com.brivelia.trustedx.client.smartwrapper;

import java.util.Properties;
import java.util.Random;

import org.apache.axis.types.Id;
import org.w3.www._2002._03.xkms.CompoundRequestType;
import org.w3.www._2002._03.xkms.CompoundResultType;
import org.w3.www._2002._03.xkms.RegisterRequestType;
import org.w3.www._2002._03.xkms.SOAPBindingStub;
import org.w3.www._2002._03.xkms.XKMSServiceLocator;

/**
 * Wrapper class to build a compound request.
 */
public class SmartCompoundRequest {

    private CompoundRequestType request;
    private SOAPBindingStub bindingKm;
    /**
     * Stays false after an automatic id, so every send without setId gets a new random id.
     */
    private boolean userHasCalledId = false;

    /**
     * Constructs a new instance of SmartCompoundRequest using the system properties.
     */
    public SmartCompoundRequest(String _txAddress) throws Exception {
        this(_txAddress, SmartWrapperUtil.getProperties());
    }
    
    /**
     * Constructs a new instance of SmartCompoundRequest using the provided properties.
     */
    public SmartCompoundRequest(String _txAddress, Properties _properties) throws Exception {
        XKMSServiceLocator locator = new XKMSServiceLocator();
        locator.setXKMSPortEndpointAddress(_txAddress);
        bindingKm = (SOAPBindingStub)locator.getXKMSPort();
        SmartWrapperUtil.setProperties(locator.getEngine(), _properties);
        
        request = new CompoundRequestType();
    }
    
    /**
     * Returns the internal object associated to this wrapper.
     *
     * @return the TrustedX CompoundRequestType object associated to this wrapper.
     */
    public Object getInternalObject() {
        return request;
    }
    
    /**
     * Sets the SOAP header used when invoking the KeyManagement service. It can be used to set the 
     * username and authentication credentials information.
     * 
     * @param header the SOAP header.
     */
    public void setHeader(SmartHeader header) {
        bindingKm.setHeader(header.getInternalObject());
    }

    /**
     * Sets the Id for correlating.
     */
    public void setId(String _id) {
        request.setId(new Id(_id));
        userHasCalledId = true;
    }
    
    /**
     * Adds a RegisterRequest to the CompoundRequest.
     */
    public void setRegisterRequest(SmartRegisterRequest _request) {
        

        // Appends by copying into an array one larger; the order of added requests is preserved.
        if (request.getRegisterRequest() != null) {
            RegisterRequestType[] reqRegs = 
                new RegisterRequestType[request.getRegisterRequest().length + 1];
            for (int i = 0; i < request.getRegisterRequest().length; i++) {
                reqRegs[i] = request.getRegisterRequest(i);
            }
            
            reqRegs[request.getRegisterRequest().length] = 
                (RegisterRequestType)_request.getInternalObject(); 
            
            request.setRegisterRequest(reqRegs);
        }
        else {
            RegisterRequestType[] reqRegs = new RegisterRequestType[1];
            reqRegs[0] = (RegisterRequestType)_request.getInternalObject(); 
            
            request.setRegisterRequest(reqRegs);
        }
    }

    void fillRequest() {
        if (!userHasCalledId) {
            // The user did not call set id, let's take an automatic id for the compound request.
           setId(getRandomString());
           // Undoes the flag set by setId so the automatically generated id is not treated as user
           // supplied.
           userHasCalledId = false;
        }
        
    }

    /**
     * Sends the CompoundRequest to the TrustedX KeyManagement WebService.
     * 
     * @return the wrapper object associated to the response.
     * @throws AxisFault
     */
    public SmartCompoundResponse send() throws Exception {
        fillRequest();
        
        CompoundResultType response = bindingKm.compound(request);
        
        return new SmartCompoundResponse(response);
    }
    
    /**
     * 52 letters only, so the generated id never starts with a digit and is a valid xsd:ID.
     */
    private static String chars = "abcdefghijklmonpqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private Random random = new Random();

    void getRandomValue(byte[] bytes) {
        random.nextBytes(bytes);
    }
    
    String getRandomString() {
        // 10 characters drawn uniformly from 52 letters give 52^10 possible ids.
        char[] buffer = new char[10];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = chars.charAt(random.nextInt(chars.length()));
        }
        return new String(buffer);
    }

}
