package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.www.TWS.DscUpdateResponseType;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Response of DSCService.Update.
 * This class is usually returned by the method send in 
 * {@link SmartDscUpdateRequest}.
 */
public class SmartDscUpdateResponse extends AbstractSmartDataResponse {
	
	private DscUpdateResponseType response;
	private Node node;
	
    /** 
     * Constructor
     * @param response response
     * @param options options
     * @param node XML body
     */
	public SmartDscUpdateResponse(DscUpdateResponseType response, Hashtable options, Node node){
		super(options);
		this.response = response;
		this.node = node;
	}
	
	public Object getInternalObject() {
		return response;
	}
	
	public String getRequestId() {
		// No null check, unlike the Result getters.
		return response.getRequestID();
	}
	
	  /**
     * Gets Result Major Result
     * @return Major result
     */

	public String getResultMajor(){
		// Null at any level of the response gives null.
		if(response!=null){
			if(response.getResult() !=null){
				if(response.getResult().getResultMajor()!=null){
					return response.getResult().getResultMajor().toString();
				}
			}
		}
		return null;
	}

	   /** 
     * Gets Result Minor Result
     * @return MinorResult
     */
	public String getResultMinor(){
		if(response!=null){
			if(response.getResult() !=null){
				if(response.getResult().getResultMinor()!=null){
					return response.getResult().getResultMinor().toString();
				}
			}
		}
		return null;
	}
	
	 /** 
     * Gets Result Message
     * @return ResultMessage
     */
	public String getResultMessage(){
		if(response!=null){
			if(response.getResult() !=null){
				if(response.getResult().getResultMessage()!=null){
					return response.getResult().getResultMessage().get_value();
				}
			}
		}
		return null;
	}
	
	/**
     * gets Metadata
     * @return Metadata
     */
    public SmartDscMetadataResult getMetadata(){
        if(response!=null){
            if(response.getOptionalOutputs() !=null){
                if(response.getOptionalOutputs().getAdditionalInfo() != null){
                    if(response.getOptionalOutputs().getAdditionalInfo().getMetadata() != null){
                        // Only the first metadata entry is returned; an empty array throws
                        // ArrayIndexOutOfBoundsException.
                        return new SmartDscMetadataResult(
                        		response.getOptionalOutputs().getAdditionalInfo().getMetadata()[0],node);
                    }
                }
            }
        }
        // null when the response has no metadata section.
        return null;
    }

}
