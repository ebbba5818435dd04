/*
 * Checks that Translate maps each RespondWith and PasswordType constant to its SAML element name
 * or password-type URI, and that an unmapped value gives null.
 */
package com.brivelia.trustedx.client.smartwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TranslateTest {

	/**
	 * Clear and digest types are this prefix plus a fragment; the OTP type uses a separate URI.
	 */
	static final String UT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#";

	@Test
	public void shippedKeysTranslateAndMissingOnesGiveNull() {
		assertEquals("saml:Assertion", Translate.putRespondWith(Constants.AA.RespondWith.ASSERTION));
		assertEquals("saml:AssertionIDReference", Translate.putRespondWith(Constants.AA.RespondWith.ASSERTIONIDREFERENCE));
		assertEquals("samlp:AssertionArtifact", Translate.putRespondWith(Constants.AA.RespondWith.ASSERTIONARTIFACT));
		assertEquals(UT + "PasswordText", Translate.putPasswordType(Constants.AA.PasswordType.CLEAR));
		assertEquals(UT + "PasswordDigest", Translate.putPasswordType(Constants.AA.PasswordType.DIGEST));
		assertEquals("http://www.brivelia.com/TWS#PasswordOTP", Translate.putPasswordType(Constants.AA.PasswordType.OTP));
		assertNull(Translate.putRespondWith("nothing"));
	}
}
