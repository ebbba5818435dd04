/*
 * Hides which of two chain source types backs a SmartChain: the source field holds either a
 * SingleCertInfo or a CertificateType, and each getter checks instanceof to decide where the
 * certificate, its XPath, its encoded X.509 data and its revocation values come from. Only the
 * two-argument constructor sets binary, which is returned whenever the source is not a
 * SingleCertInfo.
 */
package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.www.TWS.Base64Binary;
import com.brivelia.www.TWS.CertificateType;
import com.brivelia.www.TWS.SingleCertInfo;

import org.etsi.uri._01903.v1_2_2.RevocationValuesType;

/**
 * Internal use proxy. Destined to hide the change in the chain object types.
 */
class SmartChainProxy {

    private Object source;
    private Base64Binary binary;
    
    SmartChainProxy(SingleCertInfo certInfo) {
        source = certInfo;
    }

    SmartChainProxy(CertificateType certificate, Base64Binary x509) {
        source = certificate;
        binary = x509;
    }

    /**
     * For a SingleCertInfo only the first entry of its certificate list is returned, or null when
     * the values or the list are missing.
     */
    CertificateType getCertificate() throws Exception {
        CertificateType res = null;
        
        if (source instanceof SingleCertInfo) {
            if (((SingleCertInfo)source).getCertificateValues() != null &&
                ((SingleCertInfo)source).getCertificateValues().getCertificateList() != null) {
                res = ((SingleCertInfo)source).getCertificateValues().getCertificateList().
                    getCertificate(0);
            }
        }
        else if (source instanceof CertificateType) {
            res = (CertificateType)source;
        }
        
        return res;
    }

    /**
     * The path is relative to the node SmartChain holds; "/" selects that node itself for a bare
     * CertificateType.
     */
    String getCertificatePath() {
        String res = null;
        
        if (source instanceof SingleCertInfo) {
            res = "/css:CertificateValues/css:CertificateList/css:certificate";
        }
        else if (source instanceof CertificateType) {
            res = "/";
        }
        
        return res;
    }

    Base64Binary getEncapsulatedX509Certificate() {
        Base64Binary res = null;
        
        if (source instanceof SingleCertInfo) {
            if (((SingleCertInfo)source).getCertificateValues() != null &&
                ((SingleCertInfo)source).getCertificateValues().getEncodedValues() != null &&
                ((SingleCertInfo)source).getCertificateValues().getEncodedValues().
                getEncapsulatedX509Certificate() != null) {
                res = ((SingleCertInfo)source).getCertificateValues().getEncodedValues().
                    getEncapsulatedX509Certificate(0);
            }
        }
        else {
            res = binary;
        }
        
        return res;
    }

    /**
     * A CertificateType carries no revocation data, so this is null for it.
     */
    RevocationValuesType getRevocationValues() {
        RevocationValuesType res = null;
        
        if (source instanceof SingleCertInfo) {
            res = ((SingleCertInfo)source).getRevocationValues();
        }
        
        return res;
    }

}
