/*
 * Axis handler that reads the "policy" option from this handler's options and, when it is
 * non-empty, adds it to the outgoing request's MIME headers under the authentication policy header
 * name.
 */
package com.brivelia.trustedx.client.axis;

import javax.xml.soap.MimeHeaders;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

public class TxAuthNHandler extends BasicHandler {

    public void invoke(MessageContext msgContext) throws AxisFault {
        try {
			
			// Obtain options
			options = this.getOptions(); 

        	MimeHeaders mimeHeaders = msgContext.getRequestMessage().getMimeHeaders();

            String authNPolicy = (String) options.get(TxHttpTransport.getParam(
            		TxHttpTransport.CONFIG_AUTHN_POLICY, null));

            if (authNPolicy != null && authNPolicy.length() > 0) 
            	mimeHeaders.addHeader(TxHttpTransport.AUTHN_POLICY, authNPolicy);
            
        } catch(Exception e ){
            // Any failure, including a missing options table or request message, is rethrown as an
            // AxisFault.
            throw new AxisFault("TxAuthNHandlerError", e);
        }
    }
}
