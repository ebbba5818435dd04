package com.brivelia.trustedx.client.smartwrapper;

import org.apache.axis.message.MessageElement;
import org.etsi.uri._01903.v1_2_2.EncapsulatedPKIDataType;
import org.etsi.uri._01903.v1_2_2.RevocationValuesType;

/**
 * Reads the revocation information of a signer's certificate: the <code>crl</code>,
 * <code>OCSPResponse</code> and <code>VAResponse</code> elements held by the other values of the
 * revocation values, with the encapsulated CRL and OCSP values in the same order.
 */
class SmartSignatureResult {

    /**
     * The counts take the raw array from getOtherValues().get_any(), while the getters take the
     * whole RevocationValuesType. Counts and getters agree only when given that same array.
     */
    static int getNumberCrls(MessageElement[] values) {
        return count(values, Constants.Node.CRL);
    }

    static int getNumberOcsp(MessageElement[] values) {
        return count(values, Constants.Node.OCSP);
    }

    static int getNumberVas(MessageElement[] values) {
        return count(values, Constants.Node.VA);
    }

    /**
     * Returns the i-th CRL, or null when there is no such element.
     */
    static SmartCrl getCrl(RevocationValuesType values, int i) {
        // The index counts only elements of this kind, so the i-th CRL is paired with the i-th
        // encapsulated CRL value whatever OCSP or VA elements lie between them.
        MessageElement element = getElement(values, Constants.Node.CRL, i);
        if (element == null) {
            return null;
        }
        // A missing or too short encapsulated list leaves epd null, and the entry is still
        // returned.
        EncapsulatedPKIDataType epd = null;
        if (values.getCRLValues() != null) {
            epd = get(values.getCRLValues().getEncapsulatedCRLValue(), i);
        }
        return new SmartCrl(epd, element);
    }

    /**
     * Returns the i-th OCSP response, or null when there is no such element.
     */
    static SmartOcsp getOcsp(RevocationValuesType values, int i) {
        MessageElement element = getElement(values, Constants.Node.OCSP, i);
        if (element == null) {
            return null;
        }
        EncapsulatedPKIDataType epd = null;
        if (values.getOCSPValues() != null) {
            epd = get(values.getOCSPValues().getEncapsulatedOCSPValue(), i);
        }
        return new SmartOcsp(epd, element);
    }

    /**
     * Returns the i-th VA response, or null when there is no such element. VA responses have no
     * encapsulated value.
     */
    static SmartVa getVa(RevocationValuesType values, int i) {
        MessageElement element = getElement(values, Constants.Node.VA, i);
        if (element == null) {
            return null;
        }
        return new SmartVa(null, element);
    }

    /**
     * Counts the elements with the given local name.
     */
    private static int count(MessageElement[] values, String nodeName) {
        int res = 0;
        if (values != null) {
            for (int j = 0; j < values.length; j++) {
                if (values[j] != null && nodeName.equals(values[j].getName())) {
                    res++;
                }
            }
        }
        return res;
    }

    /**
     * Returns the i-th element with the given local name among the other values, or null.
     */
    private static MessageElement getElement(RevocationValuesType values, String nodeName, int i) {
        if (values != null && values.getOtherValues() != null && values.getOtherValues().get_any() != null) {
            MessageElement[] any = values.getOtherValues().get_any();
            for (int j = 0; j < any.length; j++) {
                if (any[j] != null && nodeName.equals(any[j].getName())) {
                    if (i == 0) {
                        return any[j];
                    }
                    // i counts down on each match. A negative i never reaches 0, so it gives null.
                    i--;
                }
            }
        }
        return null;
    }

    private static EncapsulatedPKIDataType get(EncapsulatedPKIDataType[] values, int i) {
        // Negative or out-of-range indexes give null instead of throwing.
        return (values != null && i >= 0 && i < values.length ? values[i] : null);
    }

}
