/*
 * Holds the outcome of a verify call together with the transport options and the VerifyResponse
 * body node captured in send. The result accessors walk the response down to the result field and
 * return null when any link is missing. getMetadata wraps the first metadata entry with the same
 * body node.
 */
package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.www.TWS.DscVerifyResponseType;

import java.util.Hashtable;

import org.w3c.dom.Node;

public class SmartDscVerifyResponse extends AbstractSmartDataResponse {

    private DscVerifyResponseType response;

    private Node node;

    public SmartDscVerifyResponse(DscVerifyResponseType response, Hashtable options,  Node node) {
        super(options);
        this.response = response;
        this.node = node;
    }


    public Object getInternalObject() {
        return response;
    }


    public String getRequestId() {
        return response.getRequestID();
    }


    /**
     * Null when the response, its result or ResultMajor is missing; otherwise the value as given
     * by toString.
     */
    public String getResultMajor() {

        if (response != null && response.getResult() != null && response.getResult().getResultMajor() != null) {
            return response.getResult().getResultMajor().toString();
        }

        return null;
    }


    public String getResultMinor() {

        if (response != null && response.getResult() != null && response.getResult().getResultMinor() != null) {
            return response.getResult().getResultMinor().toString();
        }

        return null;
    }


    public String getResultMessage() {

        if (response != null && response.getResult() != null && response.getResult().getResultMessage() != null) {
            // get_value gives the message text without its wrapper object.
            return response.getResult().getResultMessage().get_value();
        }

        return null;
    }


    /**
     * Needs the optional outputs, additional info and metadata array all present; only element 0
     * is wrapped.
     */
    public SmartDscMetadataResult getMetadata() {
        if (response != null && response.getOptionalOutputs() != null &&
                                response.getOptionalOutputs().getAdditionalInfo() != null &&
                                response.getOptionalOutputs().getAdditionalInfo().getMetadata() != null) {

            return new SmartDscMetadataResult(response.getOptionalOutputs().getAdditionalInfo().getMetadata()[0], node);
        }

        return null;
    }
}
