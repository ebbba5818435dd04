package com.brivelia.trustedx.client.smartwrapper;

import org.w3.www._2002._03.xkms.CompoundResultType;

/**
 * Wrapper class to expose the compound response of the TrustedX  WebServices.
 */
public class SmartCompoundResponse {

    private CompoundResultType response;

    /**
     * Constructs a new instance of SmartCompoundResponse using a CompoundResultType.
     *
     * @param _response the CompoundResultType object returned from the underlying layer.
     */
    public SmartCompoundResponse(CompoundResultType _response) {
        response = _response;
    }
    
    /**
     * returns the result major. If the result major is not Success, it is necessary to check 
     * result minor.
     *  
     * @return the result major.
     * @see getResultMinor
     */
    public String getResultMajor() {
        // Unlike the other getters this has no null check and throws if response or its result
        // major is null.
        return response.getResultMajor().toString();
    }

    /**
     * The result minor has a value if the result major is not Success. 
     *  
     * @return the result minor, or null if there is none.
     */
    public String getResultMinor() {
        if(response != null && response.getResultMinor() != null){
            return  response.getResultMinor().toString();
        }
        return null;
    }
    
    /**
     * Results of the register operations.
     * @return number of register responses we can get.
     * @see getRegisterResponse
     */
    public int getNumberRegisterResponses() {
        int res = 0;
        if (response != null && response.getRegisterResult() != null) {
            res = response.getRegisterResult().length;
        }
        return res;
    }

    /**
     * Results of the register operations.
     * It is possible to loop through the list of register responses by doing something like:
     * <pre>
     *  {@code
     *   for (int i = 0; i < compoundResponse.getNumberRegisterResponses(); i++) {
     *      SmartRegisterResponse registeredSigner = compoundResponse.getRegisterResponse(i);
     *      //...
     *   }
     *  }
     *  </pre>
     *  @return a SmartRegisterResponse.
     *  @see getNumberRegisterResponses.
     */
    public SmartRegisterResponse getRegisterResponse(int i) {
        // Throws on an out-of-range index or a missing result array; bound the index by
        // getNumberRegisterResponses.
        return new SmartRegisterResponse(response.getRegisterResult(i));
    }
    
}
