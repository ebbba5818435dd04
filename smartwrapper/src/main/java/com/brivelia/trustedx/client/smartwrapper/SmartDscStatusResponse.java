package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.www.TWS.DscStatusResponseType;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Class which contains the response of DSCService.Status.
 * This class is usually returned by the method send in 
 * {@link SmartDscStatusRequest}.
 *
 */
public class SmartDscStatusResponse extends AbstractSmartDataResponse {

	private DscStatusResponseType response;
	private Node node;
    /** 
     * Consrtuctor
     * @param response response
     * @param options options
     * @param node XML body
     */
	public SmartDscStatusResponse(DscStatusResponseType response, Hashtable options, Node node){
		super(options);
		this.response = response;
		this.node = node;
	}

	/**
	 * Returns the generated response; it may be null.
	 */
	public Object getInternalObject() {
		return response;
	}
	
	
	public String getRequestId() {
		return response != null ? response.getRequestID() : null;
	}
	
	  /**
     * Gets Result Major Result
     * @return Major result
     */
	public String getResultMajor(){
		// Each missing level of the response yields null instead of an exception.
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
     * Gets returned Error code, if an error occurs it
	 * contains the specific error code.
     * @return Minor result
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
     *  Gets the error message, if an error occurs it contains 
	 * a description of the error.
     * @return error message 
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
     * @return TotalElements
     */
    public int getTotalElements(){
        if(response!=null){
            if(response.getOptionalOutputs() !=null){
                if(response.getOptionalOutputs().getSearchResults()!=null){
                    // Checks only the SearchResults holder; a missing TotalElements inside it
                    // still throws NullPointerException.
                    return response.getOptionalOutputs().getSearchResults().getTotalElements().intValue();
                }
            }
        }
        // 0 means no search results section, not necessarily an empty result set.
        return 0;
    }
    
    /**
     * 
     * @return NumElements
     */
    public int getNumElements(){
        if(response!=null){
            if(response.getOptionalOutputs() !=null){
                if(response.getOptionalOutputs().getSearchResults()!=null){
                    return response.getOptionalOutputs().getSearchResults().getNumElements().intValue();
                }
            }
        }
        return 0;
    }
    
    /**
     * 
     * @return StartAt
     */
    public int getStartAt(){
        if(response!=null){
            if(response.getOptionalOutputs() !=null){
                if(response.getOptionalOutputs().getSearchResults()!=null){
                    return response.getOptionalOutputs().getSearchResults().getStartAt().intValue();
                }
            }
        }
        return 0;
    }
    
    /**
     * 
     * @return End
     */
    public boolean getEnd(){
        if(response!=null){
            if(response.getOptionalOutputs() !=null){
                if(response.getOptionalOutputs().getSearchResults()!=null){
                    return response.getOptionalOutputs().getSearchResults().isEnd();
                }
            }
        }
        // With no search results, this reports false, not end of results.
        return false;
    }
    
    /**
     * Gets the number obtained by metadata
     * @return number metadata
     * @throws Exception
     */
    public int getNumberMetadata() throws Exception{
    	if(response!=null){
            if(response.getOptionalOutputs() !=null){
            	if(response.getOptionalOutputs().getAdditionalInfo()!=null){
                    if(response.getOptionalOutputs().getAdditionalInfo().getMetadata() !=null){
                        return response.getOptionalOutputs().getAdditionalInfo().getMetadata().length;
                    }
                }
            }
        }
    	return 0;
    }
    
    /**
     * Get metadata obtained
     * @param i position
     * @return metadata result
     */
    public SmartDscMetadataResult getMetadata(int i){
    	if(response!=null){
            if(response.getOptionalOutputs() !=null){
            	if(response.getOptionalOutputs().getAdditionalInfo()!=null){
                    if(response.getOptionalOutputs().getAdditionalInfo().getMetadata() !=null){
                    	// i is not bounds-checked, so an index of getNumberMetadata() or more
                    	// throws ArrayIndexOutOfBoundsException. The shared body node is passed
                    	// with each entry.
                    	return new SmartDscMetadataResult(response.getOptionalOutputs().getAdditionalInfo().getMetadata()[i],
                    			node);
                    }
                }
            }
        }
    	// null when the response carries no metadata at all.
    	return null;
    }
}
