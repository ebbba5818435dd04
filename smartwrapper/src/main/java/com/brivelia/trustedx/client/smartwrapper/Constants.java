/*
 * Holds the string and numeric constants that the smart wrapper classes share, grouped into nested
 * interfaces whose fields are implicitly public, static and final. Request and response code reads
 * them as option keys, handler names, subject formats and source selectors: fileRequestTag
 * compares against Source.FILE and SourceFormat.BASE64, isBig compares a string's length against
 * FILE_REFERENCE_LIMIT (75 * 1024 = 76800 characters, so 76800 is not big and 76801 is), and
 * setSubject wraps an AA.EntityFormat value in a URI. Nested interfaces declared without public
 * can be named only inside this package.
 */
package com.brivelia.trustedx.client.smartwrapper;

public class Constants
{
    /**
     * DEFAULT_SIGNATURETYPE and DEFAULT_ENCRYPTIONTYPE hold "cms", the same text as
     * SignatureType.CMS and EncryptionType.CMS, and DEFAULT_LANGUAGE holds the text of
     * Language.EN, but each is its own literal, so editing one group does not change the others.
     */
    static final String  DEFAULT_LANGUAGE          = "en";
    static final String  DEFAULT_SIGNATURETYPE     = "cms";
    static final String  DEFAULT_ENCRYPTIONTYPE    = "cms";

    /**
     * Package-private, so these names can only be referenced from classes in this package.
     */
    static interface Tag
    {
        String BASE64DATA       = "Base64Data";
        String MIME             = "Mime";
        String BASE64XML        = "Base64XML";
        String BASE64SIGNATURE  = "Base64Signature";
        String MIMESIGNATURE    = "MimeSignature";
        String BASE64XMLSIGNATURE = "Base64XMLSignature";
        String ENVELOPEBASE64   = "Base64Envelope";
        String ENVELOPEMIME     = "MimeEnvelope";
        String ENVELOPEBASE64XML = "Base64XMLEnvelope";
    }

    /**
     * fileRequestTag and fileResponseTag test only for FILE with equals; STRING, null or any other
     * value takes the branch that removes the parameter from the tags list.
     */
    static interface Source
    {
        String STRING           = "string";
        String FILE             = "file";
    }

    static interface MimeType
    {
        String PDF = "application/pdf";
    }

    /** 
     * The threshold for file referencing when handling large data
     */
    static final int FILE_REFERENCE_LIMIT = 75 * 1024;

    static interface Namespace
    {
        String CSS                  = "http://www.brivelia.com/TWS";
        String DSS                  = "http://www.docs.oasis-open.org/dss/2004/06/oasis-dss-1.0-core-schema-wd-27.xsd";
        String XADES                = "http://uri.etsi.org/01903/v1.3.2#";
        String DSIG                 = "http://www.w3.org/2000/09/xmldsig#";
        String SAML_ASSERTION       = "urn:oasis:names:tc:SAML:1.0:assertion";
        String SAML_PROTOCOL        = "urn:oasis:names:tc:SAML:1.0:protocol";
        /**
         * Same text as the WSSE_URI field in AbstractSmartDataRequest; the two are independent
         * literals and must be kept equal by hand.
         */
        String WSSE                 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
        String XSI                  = "http://www.w3.org/2001/XMLSchema-instance";
        String XSD                  = "http://www.w3.org/2001/XMLSchema";
    }

    static interface TrustInfoAttribute
    {
        String TRUSTLEVEL           = "TrustLevel";
        String TRUSTLABEL           = "TrustLabel";
    }

    static interface Node
    {
        String CRL                  = "crl";
        String OCSP                 = "OCSPResponse";
        String TRUSTINFO            = "TrustInfo";
        String VA                   = "VAResponse";
    }

    static public interface Profile
    {
        String CMSPKCS7             = "cmspkcs7";
        String PKCS1                = "pkcs1";
        String XADES                = "xades";
        String SMIME                = "smime";
        String CERTSTATUS           = "certstatus";
        String WSS                  = "wss";
        String TIMESTAMPING         = "timestamping";
        String PDF                  = "pdf";
        String NONREP               = "nonrep";
        String XMLENC               = "xmlenc";
        /**
         * Used as the prefix of SignatureType.PADES_PART2 and PADES_PART3, so changing it changes
         * those values too.
         */
        String PADES                = "pades";
    }

    static public interface AddValues
    {
        String NONE                 = "none";
        String SIMPLE               = "simple";
        String BINARY               = "binary";
    }

    /**
     * Holds the same three values as ReturnSignedDocuments below, as separate constants.
     */
    static public interface ReturnSigningDocument
    {
        String NONE                 = "none";
        String XML                  = "xml";
        String BASE64               = "base64";
    }

    static public interface ReturnSignedDocuments
    {
        String NONE                 = "none";
        String XML                  = "xml";
        String BASE64               = "base64";
    }

    static public interface Language
    {
        String EN                   = "en";
        String ES                   = "es";
    }

    static public interface SignatureType
    {
        String CMS                  = "cms";
        String PKCS7                = "pkcs7";
        String PKCS1                = "pkcs1";
        String CERTIFICATE          = "certificate";
        String CADES                = "cades";
        /**
         * Concatenated from Profile.PADES as compile-time constants: "pades" + ":part2" gives
         * "pades:part2", and the next line gives "pades:part3".
         */
        String PADES_PART2          = Profile.PADES + ":part2";
        String PADES_PART3          = Profile.PADES + ":part3";
    }

    /**
     * EncryptionType and EnvelopeType hold identical values but are separate constants, so code
     * comparing against one does not see a change made to the other.
     */
    static public interface EncryptionType
    {
        String CMS                  = "cms";
        String PKCS7                = "pkcs7";
        String SMIME2               = "smime2";
        String SMIME3               = "smime3";
    }

    static public interface NodeToEncryptFormat
    {
        String ELEMENT              = "ELEMENT";
        String CONTENT              = "CONTENT";
    }

    static public interface EnvelopeType
    {
        String CMS                  = "cms";
        String PKCS7                = "pkcs7";
        String SMIME2               = "smime2";
        String SMIME3               = "smime3";
    }

    static public interface SignatureFormat
    {
        String BES                  = "BES";
        String ES_T                 = "ES-T";
        String ES_A                 = "ES-A";
        String UPDATESIG            = "updatesig";
        String EPES                 = "EPES";
        String ES_C                 = "ES-C";
        String NOADES               = "NoAdES";
        String ES_XL                = "ES-XL";
    }

    static public interface SignaturePlacement
    {
        String DETACHED             = "detached";
        String ENVELOPING           = "enveloping";
        String ENVELOPED            = "enveloped";
    }

    static public interface MimeSignatureType
    {
        String SMIME2               = "smime2";
        String SMIME3               = "smime3";
        String SMIME3ADES           = "smime3-ades";
    }

    static public interface DigestAlgorithm
    {
        String SHA1                 = "sha1";
        String SHA256               = "sha256";
        String SHA384               = "sha384";
        String SHA512               = "sha512";
        String MD5                  = "md5";
    }
    
    static public interface SignatureAlgorithm
    {
        String RSA_SHA1             = "rsa-sha1";
        String RSA_SHA256           = "rsa-sha256";
        String RSA_SHA384           = "rsa-sha384";
        String RSA_SHA512           = "rsa-sha512";
        String RSA_MD2               = "rsa-md2";
        String RSA_MD5               = "rsa-md5";
    }

    static public interface TransformAlgorithm
    {
        String C14N                 = "c14n";
        String C14N_WITHCOMMENTS    = "c14nWithComments";
        String ENVELOPED            = "enveloped";
        String EXC_C14N             = "excC14n";
        String EXC_C14_WITHCOMMENTS     = "excC14nWithComments";
        String XPATH                = "xpath";
    }
    
    /**
     * Differs from SKM.SymmetricAlgorithm: only this group has RC2 and only that one has DES,
     * while the shared names carry equal strings.
     */
    static public interface SymmetricAlgorithm
    {
        String AES128                = "aes128";
        String AES192                = "aes192";
        String AES256                = "aes256";
        String TRIPLEDES             = "tripledes";
        String RC2                   = "rc2";
    }

    static public interface KeyUsage
    {
        String DIGITALSIGNATURE     = "digitalSignature";
        String NONREPUDIATION       = "nonRepudiation";
        String KEYENCIPHERMENT      = "keyEncipherment";
        String DATAENCIPHERMENT     = "dataEncipherment";
    }

    static public interface ExtKeyUsage
    {
        String SERVERAUTH           = "serverAuth";
        String CLIENTAUTH           = "clientAuth";
        String CODESIGNING          = "codeSigning";
        String EMAILPROTECTION      = "emailProtection";
        String PROFILEKEYENCRYPTION = "profileKeyEncryption";
        String TIMESTAMPING         = "timeStamping";
        String OCSPSIGNING          = "OCSPSigning";
    }

    /**
     * Same four strings as EncryptedKeyInfo below; each group is changed independently.
     */
    static public interface SignatureKeyInfo
    {
        String X509ISSUERSERIAL     = "X509IssuerSerial";
        String X509CERTIFICATE      = "X509Certificate";
        String X509SUBJECTNAME      = "X509SubjectName";
        String SECURITYTOKENREFERENCE = "SecurityTokenReference";
    }

    static public interface EncryptedKeyInfo
    {
        String X509ISSUERSERIAL     = "X509IssuerSerial";
        String X509CERTIFICATE      = "X509Certificate";
        String X509SUBJECTNAME      = "X509SubjectName";
        String SECURITYTOKENREFERENCE = "SecurityTokenReference";
    }

    static public interface CanonicalizationMethod
    {
        String XML_INC              = "xml-inc";
        String XML_INC_WITHCOMMENTS = "xml-inc-WithComments";
        String XML_EXC              = "xml-exc";
        String XML_EXC_WITHCOMMENTS = "xml-exc-WithComments";
    }

    static public interface Commitment
    {
        String ORIGIN               = "proofOfOrigin";
        String RECEIPT              = "proofOfReceipt";
        String DELIVERY             = "proofOfDelivery";
        String SENDER               = "proofOfSender";
        String APPROVAL             = "proofOfApproval";
        String CREATION             = "proofOfCreation";
    }

    /**
     * fileRequestTag and fileResponseTag store the asBase64 option as Boolean.toString of an
     * equals test against BASE64, so RAW, null or any unknown format all yield "false".
     */
    static public interface SourceFormat
    {
        String RAW                  = "raw";
        String BASE64               = "base64";
    }
    
    static public interface IncludeCerts
    {
        String NONE                 = "none";
        String SIGNER               = "signer";
        String CHAIN                = "chain";
        String CHAIN_WITH_ROOT      = "chainWithRoot";
    }

    static public interface AA
    {
        static interface RespondWith
        {
            String ASSERTIONARTIFACT    = "assertionArtifact";
            String ASSERTIONIDREFERENCE = "assertionIdReference";
            String ASSERTION            = "assertion";
        }
    
        static interface RequestType
        {
            String AGENT                = "agent";
            String DIRECT               = "direct";
        }
    
        static interface PasswordType
        {
            String CLEAR                = "clear";
            String DIGEST               = "digest";
            String OTP                  = "otp";
        }
    
        /**
         * setSubject passes these to the axis URI constructor, so each must stay a well-formed
         * URI; a malformed one only prints a stack trace there and leaves the name identifier
         * without a format.
         */
        static interface EntityFormat
        {
            String DN                   = "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName";
            String USERNAME             = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
        }
    
        static interface Decision
        {
            String INDETERMINATE        = "Indeterminate";
            String PERMIT               = "Permit";
            String DENY                 = "Deny";
        }
    
        static interface Status
        {
            String SUCCESS              = "Success";
            String VERSIONMISMATCH      = "VersionMismatch";
            String REQUESTER            = "Requester";
            String RESPONDER            = "Responder";
        }

        /**
         * Status values start with a capital letter and Result values do not, so "Success" and
         * "success" differ under case-sensitive equals.
         */
        static interface Result
        {
            String SUCCESS              = "success";
            String INVALIDASSERTION     = "invalidAssertion";
            String SYSTEMFAILURE        = "systemFailure";
        }
    }
    
    static public interface KM {
        static interface RespondWith {
            String PKCS10               = "PKCS10";
            String X509CERT             = "X509Cert";
        }

        static interface KeyUsage {
            String ENCRYPTION           = "Encryption";
            String SIGNATURE            = "Signature";
            String EXCHANGE             = "Exchange";
        }

        static interface AuthenticationProtocol {
            String P12PINCODE           = "p12pincode";
        }
    }
    
    static public interface SKM {
        static interface SymmetricAlgorithm {
            String AES128               = "aes128";
            String AES192               = "aes192";
            String AES256               = "aes256";
            String TRIPLEDES            = "tripledes";
            String DES                  = "des";
        }
    }
    /**
     * Keys into the options Hashtable: fileRequestTag and fileResponseTag pass them to
     * SmartWrapperUtil.addTag and removeTag, then read the value back with get to copy it into the
     * logging handler's "tags" option. They share the "Request." and "Response." prefixes of the
     * per-parameter asBase64 keys built there.
     */
    static interface Option {
        static final String REQUEST_TAGS        = "Request.tags";
        static final String RESPONSE_TAGS       = "Response.tags";
    }

    /**
     * putLogRequestOption and putLogResponseOption wrap LOG_REQUEST and LOG_RESPONSE in a QName
     * with no namespace and look them up with EngineConfiguration.getHandler, so they must match
     * handler names in that configuration; an axis ConfigurationException from the lookup is
     * rethrown as the wrapper's own ConfigurationException.
     */
    static public interface Handler {
        static final String SENDER              = "sender";
        static final String LOG_REQUEST         = "req-log";
        static final String LOG_RESPONSE        = "res-log";
        static final String AUTHN               = "authN";
    }

}
