/*
 * Presents one signer certificate entry of a signature result, built either from a SingleCertInfo
 * or from a CertificateType paired with its Base64 X.509 data. Every accessor goes through a
 * SmartChainProxy, so callers see one shape for both sources. The certificate XML is cut out of
 * the stored response node at a path the proxy chooses, and revocation counts and items are
 * delegated to SmartSignatureResult helpers. Revocation data exists only for the SingleCertInfo
 * form, so with a CertificateType source the counts are 0 and getCrl, getOcsp and getVa return
 * null.
 */
package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.www.TWS.Base64Binary;
import com.brivelia.www.TWS.CertificateType;
import com.brivelia.www.TWS.SingleCertInfo;

import org.w3c.dom.Node;

public class SmartChain {

    private SmartChainProxy proxy;
    /**
     * DOM node that the proxy's XPath is evaluated against when the certificate XML is serialized.
     */
    private Node node;
    
    SmartChain(SingleCertInfo certInfo, Node _node) {
        proxy = new SmartChainProxy(certInfo);
        node = _node;
    }
    
    SmartChain(CertificateType certificate, Base64Binary x509, Node _node) {
        proxy = new SmartChainProxy(certificate, x509);
        node = _node;
    }

    /**
     * Returns null when the proxy finds no certificate; for a CertificateType source the path is
     * "/", so the whole stored node is serialized.
     */
    public String getSignerCertificateXml() throws Exception {
        String res = null;
        
        if (proxy != null && proxy.getCertificate() != null) {
            res = SmartWrapperUtil.serialize(node, proxy.getCertificatePath());
        }
        
        return res;
    }
    
    public String getSignerCertificateBinary() {
        String res = null;
        
        if (proxy != null && proxy.getEncapsulatedX509Certificate() != null) {
            res = proxy.getEncapsulatedX509Certificate().toString();
        }
        
        return res;
    }

    /**
     * Returns 0 when the revocation values or their OtherValues part are absent; getNumberOcsp and
     * getNumberVa follow the same rule.
     */
    public int getNumberCrls() {
        int res = 0;
        
        if (proxy != null && proxy.getRevocationValues() != null && 
            proxy.getRevocationValues().getOtherValues() != null) {
            res = SmartSignatureResult.getNumberCrls(proxy.getRevocationValues().getOtherValues().
                get_any());
        }
        
        return res;
    }

    public int getNumberOcsp() {
        int res = 0;
        
        if (proxy != null && proxy.getRevocationValues() != null && 
            proxy.getRevocationValues().getOtherValues() != null) {
            res = SmartSignatureResult.getNumberOcsp(proxy.getRevocationValues().getOtherValues().
                get_any());
        }
        
        return res;
    }

    public int getNumberVa() {
        int res = 0;
        
        if (proxy != null && proxy.getRevocationValues() != null && 
            proxy.getRevocationValues().getOtherValues() != null) {
            res = SmartSignatureResult.getNumberVas(proxy.getRevocationValues().getOtherValues().
                get_any());
        }
        
        return res;
    }

    public SmartCrl getCrl(int i) {
        SmartCrl res = null;
        
        if (proxy != null && proxy.getRevocationValues() != null) {
            res = SmartSignatureResult.getCrl(proxy.getRevocationValues(), i);
        }
        
        return res;
    }

    public SmartOcsp getOcsp(int i) {
        SmartOcsp res = null;
        
        if (proxy != null && proxy.getRevocationValues() != null) {
            res = SmartSignatureResult.getOcsp(proxy.getRevocationValues(), i);
        }
        
        return res;
    }

    public SmartVa getVa(int i) {
        SmartVa res = null;
        
        if (proxy != null && proxy.getRevocationValues() != null) {
            res = SmartSignatureResult.getVa(proxy.getRevocationValues(), i);
        }
        
        return res;
    }

}
