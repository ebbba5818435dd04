package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.smartwrapper.exception.ConfigurationException;
import com.brivelia.www.TWS.TWSEPLocator;
import com.brivelia.www.TWS.TwsEPBindingStub;
import com.brivelia.www.TWS.TwsEPDeleteArg;
import com.brivelia.www.TWS.TwsEPDeleteRes;

import java.util.Hashtable;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.Stub;

import org.apache.axis.EngineConfiguration;

/**
 * The Class SmartDeleteRequest.
 * <p>
 * A request to delete a data object registered.
 *
 */
public class SmartDeleteRequest extends AbstractSmartDataRequest {

    /**
     * Request.
     */
    TwsEPDeleteArg request = new TwsEPDeleteArg();

    /**
     * Binding ep.
     */
    private TwsEPBindingStub bindingEp;

    /**
     * Create the object for Delete request. The default value for the properties
     * file is used.
     *
     * @param endpointAddress
     * the endpoint address
     * @throws Exception
     * the exception
     */
    public SmartDeleteRequest(String endpointAddress) throws Exception  {
        // Loads the default properties through SmartWrapperUtil and delegates to the two-argument
        // constructor, so both paths build the stub the same way.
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
    public SmartDeleteRequest(String endpointAddress, Properties properties)
            throws Exception {

        // Initialize the stub.
        TWSEPLocator locator = new TWSEPLocator();
        // The port name "EntityProfiler" must match the locator's port, or the endpoint address is
        // not applied to the stub returned next.
        locator.setEndpointAddress("EntityProfiler", endpointAddress);
        bindingEp = (TwsEPBindingStub) locator
                .getEntityProfiler();
        // Properties go into the locator's engine after the stub exists, and that engine is the
        // one getOptions and getConfig read back through the stub's service.
        SmartWrapperUtil.setProperties(locator.getEngine(), properties);

        // Initialize the request

        request = new TwsEPDeleteArg();

    }

    /**
     * Gets the internal object.
     *
     * @return the internal object
     */
    public Object getInternalObject() {
        // Returns the live request, so changes made by the caller go out on the next send.
        return request;
    }

    /**
     * Gets the stub.
     *
     * @return the stub
     */
    public Stub getStub() {
        return this.bindingEp;
    }

    /**
     * Sets the header.
     *
     * @param header
     * the new header
     */
    public void setHeader(SmartHeader header) {
        // The header is set on the shared stub and stays on it for every later call from this
        // object.
        this.bindingEp.setHeader(header
                .getInternalObject());
    }

    /**
     * Sets the xpath expression.
     *
     * @param xpath
     * the new xpath
     */
    public void setXPath(String xpath) {
        request.setXpath(xpath);
    }

    /**
     * Send request.
     *
     * @return the SmartDeleteResponse
     * @throws Exception
     * the exception
     */
    public SmartDeleteResponse send() throws Exception {
        // The call runs before getOptions, so the stub has a Call and the options come from the
        // transport actually used.
        TwsEPDeleteRes response = bindingEp.delete(request);

        Hashtable options = getOptions();

        return new SmartDeleteResponse(response, options);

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
            // Before any call the stub has no Call, so the options are read from the "sender"
            // handler in the engine configuration instead.
            if (this.bindingEp._getCall() != null) {
                String transportName = bindingEp._getCall().getMessageContext()
                        .getTransportName();
                return SmartWrapperUtil.getTransportOptions(
                        ((TWSEPLocator) this.bindingEp._getService())
                                .getEngine(), transportName);
            } else {
                return ((TWSEPLocator) this.bindingEp._getService()).getEngine()
                        .getConfig().getHandler(new QName("sender"))
                        .getOptions();
            }
        } catch (org.apache.axis.ConfigurationException e) {
            // The Axis configuration error is wrapped in the wrapper's own ConfigurationException
            // so callers see a single exception type.
            throw new ConfigurationException(e);
        }
    }

    /**
     * Gets the config.
     *
     * @return the config
     */
    protected EngineConfiguration getConfig() {
        return ((TWSEPLocator) this.bindingEp._getService()).getEngine()
                .getConfig();
    }
}
