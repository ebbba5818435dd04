package com.brivelia.trustedx.client.smartwrapper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Translate TrustedX configuration values '''to''' XML values. */
public class Translate {
	/**
	 * The bundle is loaded once when the class initializes, named after this class; if it cannot
	 * be found, class initialization fails and every method here becomes unusable.
	 */
	private static final ResourceBundle rb = ResourceBundle.getBundle(Translate.class.getName());
	private static final String ctProfileDs 						= "ds.profile.";    										//$NON-NLS-1$
	private static final String ctProfileDsv 						= "dsv.profile.";    									//$NON-NLS-1$
	private static final String ctProfileDe 						= "de.profile.";    									//$NON-NLS-1$
	private static final String ctProfileDd 						= "dd.profile.";    									//$NON-NLS-1$
	private static final String ctInputHashAlgorithm 				= "ds.inputHashAlgorithm.";							 	//$NON-NLS-1$
	private static final String ctInputHashAlgorithmXades 			= "ds.inputHashAlgorithm.xades.";						//$NON-NLS-1$
	private static final String ctInputTransformAlgorithm 			= "ds.inputTransformAlgorithm.";						//$NON-NLS-1$
	private static final String ctDigestAlgorithm 					= "ds.digestAlgorithm.";    							//$NON-NLS-1$
	private static final String ctSymmetricAlgorithm 				= "de.symmetricAlgorithm.";    							//$NON-NLS-1$
	private static final String ctSymmetricAlgorithmSkmGet 			= "skm.symmetricAlgorithm.get.";    					//$NON-NLS-1$
	private static final String ctSymmetricAlgorithmSkmPut 			= "skm.symmetricAlgorithm.put.";    					//$NON-NLS-1$
	private static final String ctSignatureFormat 					= "dss.signatureFormat.";    							//$NON-NLS-1$
	private static final String ctSignatureType 					= "dss.signatureType.";    								//$NON-NLS-1$
	/**
	 * Same prefix as ctSignatureType, so getEnvelopeType and getSignatureType read the same keys
	 * and return the same value for the same input.
	 */
	private static final String ctEnvelopeType 						= "dss.signatureType.";    								//$NON-NLS-1$
	private static final String ctEnvelopeTypeDd 					= "dd.envelopeType.";    								//$NON-NLS-1$
	private static final String ctEncryptionType 					= "de.encryptionType.";    								//$NON-NLS-1$
	private static final String ctSignPropertyCommitment 			= "ds.signPropertyCommitment.";							//$NON-NLS-1$
	private static final String ctSignPropertyCommitmentUrl			= "ds.signPropertyCommitment.url.";						//$NON-NLS-1$
	private static final String ctAddValuesPresent 					= "dss.addValues.present.";    							//$NON-NLS-1$
	private static final String ctAddValuesBinaryPresent 			= "dss.addValues.binary.present.";    					//$NON-NLS-1$
	private static final String ctAddValuesBinaryValue 				= "dss.addValues.binary.value.";    					//$NON-NLS-1$
	private static final String ctEnvelopingPlacement 				= "ds.envelopingSignature.placement.";					//$NON-NLS-1$
	private static final String ctEnvelopedPlacement 				= "ds.envelopedSignature.placement.";					//$NON-NLS-1$
	private static final String ctCanonicalizationMethod 			= "ds.xmlCanonicalizationMethod.";						//$NON-NLS-1$
	private static final String ctReturnSigningDocument 			= "dss.returnSigningDocument.present.";					//$NON-NLS-1$
	private static final String ctReturnBase64 						= "dss.returnSigningDocument.returnBase64.";			//$NON-NLS-1$
	private static final String ctRespondWith 						= "aa.respondWith.";    								//$NON-NLS-1$
	private static final String ctPasswordType 						= "aa.passwordType.";    								//$NON-NLS-1$
	// RESULT PROFILE
	//
	private static final String rpProfile	 						= "dss.profile.";	        							//$NON-NLS-1$
	private static final String deProfile	 						= "de.profile.";	        							//$NON-NLS-1$
	private static final String ddProfile	 						= "dd.profile.";	        							//$NON-NLS-1$
	private static final String rpSignatureAlgorithm 				= "dsv.signatureAlgorithm.";							//$NON-NLS-1$
	private static final String rpMimeSignatureType 				= "dss.MimeSignatureType.";								//$NON-NLS-1$
	private static final String rpLogoutResult						= "aa.result.";											//$NON-NLS-1$
	// KEY MANAGER
	//
	private static final String ctKeyUsageKm 						= "km.keyUsage.";    									//$NON-NLS-1$
	private static final String ctAuthenticationProtocolKm 			= "km.authenticationProtocol.";    						//$NON-NLS-1$
	private static final String ctRespondWithKm 					= "km.respondWith.";    								//$NON-NLS-1$

    /**
     * Get a string value.
     *
     * @param propName Key to search.
     * @return Value.
     */
	private static String getConstant(String propName) {
		String ret = null;
		try {
			// A null propName makes ResourceBundle throw NullPointerException, which this catch
			// does not handle.
			ret =  rb.getString(propName);
		} catch (MissingResourceException exc) {
			/* possible valid case for missing */
		}
		return ret;
	}

	/**
	 * Get a boolean value.
	 *
	 * @param propName Key to search.
	 * @return Value.
	 */
	private static Boolean getBoolean(String propName) {
		Boolean ret = null;
		// The three-state result is kept: null when the key is absent, otherwise Boolean.valueOf,
		// which is true only for "true" in any case.
		String gottenString = getConstant(propName);
		if ( gottenString != null )
			ret = Boolean.valueOf(gottenString);
		return ret;
    }
    
    /**
     * Trustedx profile.
     *
     * @param s the s
     * @return the string
     */
    public static String putProfileDs(String s) {
		// The lookup key is the prefix plus the raw input, e.g. "ds.profile." + "xades" gives
		// "ds.profile.xades"; a null input gives "ds.profile.null".
		return getConstant( ctProfileDs + s );
	}
		
    /**
     * Trustedx profile.
     *
     * @param s the s
     * @return the string
     */
    public static String putProfileDsv(String s) {
		return getConstant( ctProfileDsv + s );
	}

    /**
     * Trustedx profile.
     *
     * @param s the s
     * @return the string
     */
    public static String putProfileDe(String s) {
		return getConstant( ctProfileDe + s );
	}

 	/**
 	 * Trustedx profile.
 	 *
 	 * @param s the s
 	 * @return the string
 	 */
 	public static String putProfileDd(String s) {
		return getConstant( ctProfileDd + s );
	}

 	/**
	 * Put input hash algorithm.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putInputHashAlgorithm(String s) {
		return getConstant( ctInputHashAlgorithm + s );
	}
	
	/**
	 * Put input hash algorithm (XAdES only).
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putInputHashAlgorithmXades(String s) {
		return getConstant( ctInputHashAlgorithmXades + s );
	}
	
	/**
	 * Put input transform algorithm.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putInputTransformAlgorithm(String s) {
		return getConstant( ctInputTransformAlgorithm + s );
	}	
	
	/**
	 * Put digest algorithm.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putDigestAlgorithm(String s) {
		return getConstant( ctDigestAlgorithm + s );
	}

	/**
	 * Put symmetric algorithm.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putSymmetricAlgorithm(String s) {
		return getConstant( ctSymmetricAlgorithm + s );
	}
	
	/**
	 * Put symmetric PUT algorithm (valid for SKM.PUT operations).
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putSymmetricAlgorithmSkm(String s) {
		// Uses the SKM "put" table; getSymmetricAlgorithmSkm reads the separate "get" table, so
		// the two directions can map the same name differently.
		return getConstant( ctSymmetricAlgorithmSkmPut + s );
	}	
	
	/**
	 * Put signature format.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putSignatureFormat(String s) {
		return getConstant( ctSignatureFormat + s );
	}

	/**
	 * Put signature type.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putSignatureType(String s) {
		return getConstant( ctSignatureType + s );
	}
	
    /**
     * Put encryption type.
     *
     * @param s the s
     * @return the string
     */
    public static String putEncryptionType(String s) {
		return getConstant( ctEncryptionType + s );
	}
    	 	
    /**
     * Put Datadelivery envelope type.
     *
     * @param s the s
     * @return the string
     */
    public static String putEnvelopeTypeDd(String s) {
		return getConstant( ctEnvelopeTypeDd + s );
	}
	
	/**
	 * Put signature type default.
	 *
	 * @return the string
	 */
	public static String putSignatureTypeDefault() {
		// Reads the literal key "dss.signatureType.default" from the bundle.
		return getConstant( ctSignatureType + "default" );
	}

	/**
	 * Put sign propertycommitment.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putSignPropertyCommitment(String s) {
		return getConstant( ctSignPropertyCommitment + s );
	}
	
	/**
	 * Put propertycommitment.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putSignPropertyCommitmentUrl(String s) {
		return getConstant( ctSignPropertyCommitmentUrl + s );
	}
	
	/**
	 * Put xml canonicalization method.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putXmlCanonicalizationMethod(String s) {
		return getConstant( ctCanonicalizationMethod + s );
	}

	/**
	 * Put AddValues.ValuesPresent Boolean.
	 *
	 * @param s the s
	 * @return the Boolean
	 */
	public static Boolean putAddValuesValuesPresentBoolean(String s) {
		boolean bool = false;
		// Unlike getBoolean, an absent key collapses to FALSE here, so this method never returns
		// null.
		String ret = getConstant( ctAddValuesPresent + s );
		if (ret != null)
			bool = Boolean.valueOf(ret).booleanValue();
		return Boolean.valueOf(bool);
	}	

	/**
	 * Put AddValues.Binary Boolean.
	 *
	 * @param s the s
	 * @return the Boolean
	 */
	public static Boolean putAddValuesBinaryPresentBoolean(String s) {
		Boolean ret = null;
		String gottenString = getConstant( ctAddValuesBinaryPresent + s );
		if ( gottenString != null ) {
			ret = Boolean.valueOf(gottenString);
			// Only when the presence flag is true is the answer replaced by the binary.value key;
			// Boolean.valueOf(null) is false, so a missing value key gives FALSE, not null.
			if (ret.booleanValue())
				ret = Boolean.valueOf(getConstant( ctAddValuesBinaryValue + s ));
		}
		return ret;
	}	
	
	/**
	 * Put location.
	 *
	 * @param s the s
	 * @return the string[]
	 */
	public static String[] putLocation( String s ) {
		String[] ret = null;

		// A null s throws NullPointerException. Trailing empty fields are dropped by split, e.g.
		// "a::c:" gives ["a","","c"].
		String[] loca= s.split( ":" );
		// Always four slots; positions beyond the fourth field are ignored and empty fields stay
		// null, e.g. "a::c:d:e" gives [a, null, c, d].
		ret = new String[4];

		for (int i=0;i < loca.length ;i++) {
			if ( i < 0 || i >= ret.length ) {
				// ignore
			} else if (loca[i].length()>0) {
				ret[i] = loca[i];
			}
		}
		return ret;
	}
	
	/**
	 * Put enveloping - placement.
	 *
	 * @param s the s
	 * @return the Boolean
	 */
	public static Boolean putEnvelopingPlacementBoolean(String s) {
		return getBoolean( ctEnvelopingPlacement + s );
	}
	
	/**
	 * Put enveloped - placement.
	 *
	 * @param s the s
	 * @return the Boolean
	 */
	public static Boolean putEnvelopedPlacementBoolean(String s) {
		return getBoolean( ctEnvelopedPlacement + s );
	}
	
	/**
	 * Put enveloped - placement default.
	 *
	 * @param s the s
	 * @return the string
	 */
	public static String putEnvelopedPlacementDefault(String s) {
		String ret = null;
		String gottenString = getConstant( ctEnvelopedPlacement + s );
		// Returns null unless the placement flag is present and true; only then is the ".default"
		// subkey consulted, e.g. "ds.envelopedSignature.placement.x.default".
		if ( gottenString != null ) {
			if ( Boolean.valueOf(gottenString).booleanValue() )
				ret = getConstant( ctEnvelopedPlacement + s + ".default" );
		}
		return ret;
	}
	
	/**
	 * Put enveloped - ReturnSigningDocument.
	 *
	 * @param s the s
	 * @return the Boolean
	 */
	public static Boolean putReturnSigningDocument(String s) {
		return getBoolean( ctReturnSigningDocument + s );
	}
	
	/**
	 * Put enveloped - ReturnSigningDocument returnBase64.
	 *
	 * @param s the s
	 * @return the Boolean
	 */
	public static Boolean putReturnBase64(String s) {
		return getBoolean( ctReturnBase64 + s );
	}	

    /**
     * Put respond with.
     *
     * @param s the s
     * @return the string
     */
    public static String putRespondWith(String s) {
		return getConstant( ctRespondWith + s );
	}
 
    /**
     * Put password type.
     *
     * @param s the s
     * @return the string
     */
    public static String putPasswordType(String s) {
		return getConstant( ctPasswordType + s );
	}

	/**
     * Put key usage KM.
     *
     * @param s the s
     * @return the string
     */
    public static String putKeyUsage(String s) {
		return getConstant( ctKeyUsageKm + s );
	}
 
	/**
     * Put AuthenticationProtocol KM.
     *
     * @param s the s
     * @return the string
     */
    public static String putAuthenticationProtocol(String s) {
		return getConstant( ctAuthenticationProtocolKm + s );
	}

	/**
     * Put respond with KM.
     *
     * @param s the s
     * @return the string
     */
    public static String putRespondWithKm(String s) {
		return getConstant( ctRespondWithKm + s );
	}
	
	/**
     * Put signature algorithm.
     *
     * @param s the s
     * @return the string
     */
    public static String putSignatureAlgorithm(String s) {
    	// Shares the "dsv.signatureAlgorithm." prefix with getSignatureAlgorithm, so both
    	// directions use the same table.
    	return getConstant( rpSignatureAlgorithm + s );
    }

    // ========================================================================
    // RESULT translations
    // ========================================================================

	/**
	 * Get profile.
	 *
	 * @param s the s
	 * @return the profile
	 */
	public static String getProfile(String s) {
		return getConstant( rpProfile + s );
	}

	/**
	 * Get profile de.
	 *
	 * @param s the s
	 * @return the profile de
	 */
	public static String getProfileDe(String s) {
		return getConstant( deProfile + s );
	}

	/**
	 * Get profile dd.
	 *
	 * @param s the s
	 * @return the profile dd
	 */
	public static String getProfileDd(String s) {
		return getConstant( ddProfile + s );
	}

    /**
     * Get signature format.
     *
     * @param s the s
     * @return the signature format
     */
    public static String getSignatureFormat(String s) {
		return getConstant( ctSignatureFormat + s );
	}

    /**
     * Get signature type.
     *
     * @param s the s
     * @return the signature type
     */
    public static String getSignatureType(String s) {
		return getConstant( ctSignatureType + s );
	}    

    /**
     * Get envelope type.
     *
     * @param s the s
     * @return the envelope type
     */
    public static String getEnvelopeType(String s) {
		return getConstant( ctEnvelopeType + s );
	}
    
    /**
     * Get Datadelivery envelope type.
     *
     * @param s the s
     * @return the envelope type
     */
    public static String getEnvelopeTypeDd(String s) {
		return getConstant( ctEnvelopeTypeDd + s );
	}

	/**
	 * Get mime signature type.
	 *
	 * @param s the s
	 * @return the mime signature type
	 */
	public static String getMimeSignatureType(String s) {
		return getConstant( rpMimeSignatureType + s );
	}

	/**
     * Get signature algorithm.
     *
     * @param s the s
     * @return the signature algorithm
     */
    public static String getSignatureAlgorithm(String s) {
		return getConstant( rpSignatureAlgorithm + s );
	}

	/**
	 * Gets the logout result.
	 *
	 * @param s the s
	 * @return the logout result
	 */
	public static String getLogoutResult(String s) {
		return getConstant( rpLogoutResult + s );		
	}
	
    /**
     * Get symmetric algorithm.
     *
     * @param s the s
     * @return the symmetric algorithm
     */
    public static String getSymmetricAlgorithm(String s) {
		return getConstant( ctSymmetricAlgorithm + s );
	}
    
    /**
     * Get symmetric algorithm for Skm Get operation.
     *
     * @param s the s
     * @return the symmetric algorithm Skm
     */
    public static String getSymmetricAlgorithmSkm(String s) {
		return getConstant( ctSymmetricAlgorithmSkmGet + s );
	}

    /**
     * Get digest algorithm.
     *
     * @param s the s
     * @return the digest algorithm
     */
    public static String getDigestAlgorithm(String s) {
		return getConstant( ctDigestAlgorithm + s );
	}
}
