package com.brivelia.trustedx.client.smartwrapper;

import org.w3.www._2002._03.xkms.RegisterResultType;

/**
 * Wrapper class to expose one register result of a compound response.
 */
public class SmartRegisterResponse {

    /**
     * Set only by the constructor and may be null; getResultMinor handles a null result, while
     * getResultMajor reads it without a check.
     */
    private RegisterResultType response;

    /**
     * Constructs a new instance of SmartRegisterResponse using a RegisterResultType.
     *
     * @param _response the RegisterResultType object returned from the underlying layer.
     */
    public SmartRegisterResponse(RegisterResultType _response) {
        response = _response;
    }

    /**
     * Returns the internal object associated to this wrapper.
     *
     * @return the RegisterResultType object associated to this wrapper.
     */
    public Object getInternalObject() {
        // The declared type is Object, so callers cast to RegisterResultType to use the result.
        return response;
    }

    /**
     * returns the result major. If the result major is not Success, it is necessary to check
     * result minor.
     *
     * @return the result major.
     */
    public String getResultMajor() {
        // As in SmartCompoundResponse, the result major is required and not checked for null.
        return response.getResultMajor().toString();
    }

    /**
     * The result minor has a value if the result major is not Success.
     *
     * @return the result minor, or null if there is none.
     */
    public String getResultMinor() {
        if (response != null && response.getResultMinor() != null) {
            return response.getResultMinor().toString();
        }
        return null;
    }

}
