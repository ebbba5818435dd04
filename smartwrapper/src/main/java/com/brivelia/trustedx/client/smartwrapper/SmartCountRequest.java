package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.smartwrapper.exception.ConfigurationException;
import com.brivelia.www.TWS.TWSEPLocator;
import com.brivelia.www.TWS.TwsEPBindingStub;
import com.brivelia.www.TWS.TwsEPCountArg;
import com.brivelia.www.TWS.TwsEPCountRes;

import java.util.Hashtable;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.Stub;

import org.apache.axis.EngineConfiguration;

/**
 * Wrapper class to build a request to get the number of entities of a given type that match an
 * XPath in the TrustedX  WebServices.
 */
public class SmartCountRequest extends AbstractSmartDataRequest {

    /**
     * The field initialiser is replaced in the constructor, so each instance sends a fresh
     * argument.
     */
    TwsEPCountArg request = new TwsEPCountArg();
    private TwsEPBindingStub bindingEp;
    
    /**
     * Constructs a Count request instance.
     * @param _txAddress the URL of the TrustedX server.
     * @throws Exception
     */
    public SmartCountRequest(String _txAddress) throws Exception {
        this(_txAddress, SmartWrapperUtil.getProperties());
    }
    
    /**
     * Constructs a Count request instance.
     * @param _txAddress the URL of the TrustedX server.
     * @param _properties the properties that the user wants to use.
     * @throws Exception
     */
    public SmartCountRequest(String _txAddress, Properties _properties) throws Exception {
        TWSEPLocator locator = new TWSEPLocator();
        locator.setEndpointAddress("EntityProfiler", _txAddress);
        bindingEp = (TwsEPBindingStub)locator.getEntityProfiler();
        SmartWrapperUtil.setProperties(locator.getEngine(), _properties);
        
        request = new TwsEPCountArg();
    }

    /**
     * Returns the internal object associated to this wrapper.
     *
     * @return the TrustedX TwsEPCountArg object associated to this wrapper.
     */
    public Object getInternalObject() {
        return request;
    }

    /**
     * Returns the internal proxy associated to this wrapper.
     *
     * @return the Axis Stub object associated to this wrapper.
     */
    public Stub getStub() {
        return bindingEp;
    }

    /**
     * Sets the SOAP header used when invoking the Entity Profile service. It can be used to set the 
     * username and authentication credentials information.
     * 
     * @param header the SOAP header.
     */
    public void setHeader(SmartHeader header) {
        bindingEp.setHeader(header.getInternalObject());
    }

    /**
     * Sets the XPath.
     *
     * @param _xpath the XPath.
     */
    public void setXPath(String _xpath) {
        request.setXpath(_xpath);
    }
    
    /**
     * <p>
     * Sends the Count request to the TrustedX  Entity Profile WebService.
     * </p>
     * @return the wrapper object associated to the response.
     * @throws Exception
     */
    public SmartCountResponse send() throws Exception {
        TwsEPCountRes response = bindingEp.count(request);
        
        // Options are read after the call so _getCall reflects the transport actually used.
        Hashtable options = getOptions();
        
        return new SmartCountResponse(response, options);
    }
    
    protected Hashtable getOptions() throws ConfigurationException {
        try {
            // Before any call has been made there is no call, so the options of the configured
            // "sender" handler are used instead.
            if (bindingEp._getCall() != null) {
                String transportName = bindingEp._getCall().getMessageContext().getTransportName();
                return SmartWrapperUtil.getTransportOptions(
                        ((TWSEPLocator)bindingEp._getService()).getEngine(), transportName);
            }
            else {
                return ((TWSEPLocator)bindingEp._getService()).
                    getEngine().getConfig().getHandler(new QName("sender")).getOptions();
            }
        }
        catch (org.apache.axis.ConfigurationException ce) {
            // Wraps the Axis exception in the wrapper's own ConfigurationException type.
            throw new ConfigurationException(ce);
        }
    }
    
    protected EngineConfiguration getConfig() {
        return ((TWSEPLocator)bindingEp._getService()).getEngine().getConfig();
    }
}
