package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.www.TWS.TwsEPCountRes;

import java.util.Hashtable;

/**
 * Wrapper class to expose the number of entities of a given type that match an XPath in the TrustedX
 * WebServices.
 */
public class SmartCountResponse extends AbstractSmartDataResponse {

    private TwsEPCountRes response = null;
    
    /**
     * Constructs a new instance of SmartCountResponse using a TwsEPCountRes.
     *
     * @param _response the TwsEPCountRes object returned from the underlying layer.
     * @param _options the transport options.
     */
    public SmartCountResponse(TwsEPCountRes _response, Hashtable _options) {
        // The transport options are held by the base class for later queries.
        super(_options);
        response = _response;
    }
    
    /**
     * Returns the internal object associated to this wrapper.
     *
     * @return the TrustedX TwsEPCountRes object associated to this wrapper.
     */
    public Object getInternalObject() {
        return response;
    }

    /**
     * The result will be always Success, as exceptions occurred sending a request are raised as
     * Exceptions in the send() operation.
     * 
     * @return the result code as String.
     */
    public String getResult() {
        if (response != null && response.getResult() != null) {
            return response.getResult().toString();
        }
        return null;
    }

    /**
     * <p>
     * The data is a simple integer with the number of elements of this entity that match the given 
     * XPath.
     * </p>
     * 
     * @return the number of elements that match the XPath.
     * @throws Exception
     */
    public int getData() throws Exception {
        int res = 0;
        
        if (response != null) {
            // Returns 0 when response is null; throws if the response has no data.
            res = response.getData().intValue();
        }
        
        return res;
    }
    
}
