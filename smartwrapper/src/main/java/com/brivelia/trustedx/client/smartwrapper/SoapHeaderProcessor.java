package com.brivelia.trustedx.client.smartwrapper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* This class process a SOAP message in order to retrieve some parameters of the header
*/
public class SoapHeaderProcessor {


	/**
	* Get Transaction Id parameter from the header of the SOAP message
	* @param soapHeaderNode SOAP header node
	* @return MessageId The transaction id of the SOAP header
	*/
   	public static String getTransactionId(Node soapHeaderNode) {
		NodeList nodeList = soapHeaderNode.getChildNodes();
		String messageId = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Text and comment nodes have no local name and are skipped. Only TransactionId
			// elements with exactly one child give a value; when none does, null is returned.
			if (nodeList.item(i)==null || nodeList.item(i).getLocalName()==null) continue;
			if (nodeList.item(i).getLocalName().equals("TransactionId") && nodeList.item(i).getChildNodes().getLength()==1) {
				messageId = nodeList.item(i).getChildNodes().item(0).getNodeValue();
				break;
			}
		}
		return messageId;
	}
}
