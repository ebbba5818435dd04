package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.www.TWS.Metadata;

import org.w3c.dom.Node;

/**
 * Wrapper class to expose the metadata of an archived signature returned by the custody
 * service: the archive reference, the document title and the signer.
 */
public class SmartDscMetadataResult {

    /**
     * May be null. getSignerChain checks for that before any use.
     */
    private Metadata metadata;

    /**
     * The body node of the response the metadata comes from.
     */
    private Node node;

    /**
     * Constructs a new instance of SmartDscMetadataResult.
     *
     * @param _metadata the metadata returned from the underlying layer.
     * @param _node the body node of the response, may be null.
     */
    public SmartDscMetadataResult(Metadata _metadata, Node _node) {
        metadata = _metadata;
        node = _node;
    }

    /**
     * Returns the internal object associated to this wrapper.
     *
     * @return the Metadata object associated to this wrapper.
     */
    public Object getInternalObject() {
        return metadata;
    }

    /**
     * Returns the signer's certificate chain and revocation information.
     *
     * @return the signer chain, or null when the metadata carries no signer.
     */
    public SmartChain getSignerChain() {
        if (metadata != null && metadata.getSingleCertInfo() != null) {
            // getMetadataNode is only reached here with non-null metadata, which its archive
            // reference lookup needs.
            return new SmartChain(metadata.getSingleCertInfo(), getMetadataNode());
        }
        return null;
    }

    /**
     * Every metadata entry of a response gets the same body node, so the chain is given the
     * <code>css:Metadata</code> element with this entry's archive reference; its XML paths then
     * find this signer and not the first one in the body. Without a match the body node is used.
     */
    private Node getMetadataNode() {
        if (node != null && metadata.getArchiveReference() != null) {
            String reference = metadata.getArchiveReference().toString();
            Node element;
            // Entries are tried from index 0, and the scan stops at the first index with no node.
            for (int i = 0; (element = SmartWrapperUtil.getXmlNode(node, "/css:Metadata(" + i + ")")) != null; i++) {
                Node ref = SmartWrapperUtil.getXmlNode(element, "/css:ArchiveReference");
                // The text is trimmed so that whitespace around the reference in the XML still
                // matches.
                if (ref != null && reference.equals(ref.getTextContent().trim())) {
                    return element;
                }
            }
        }
        return node;
    }

}
