/*
 * Checks a CMS-signed token against a PEM signing certificate and returns the signed content as
 * UTF-8 text. decodeToken runs the steps in order: getSignedDataFromRawToken parses the token,
 * createTokenVerifier builds an RSA verifier, isValidTokenSignature checks the signers, and
 * getTokenContentAsString reads the payload only after a signature has passed. All methods are
 * static and share no state.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils.pki;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * 解码PKI token.
 */
public class Decoder {
    private static final Logger logger = Logger.getLogger(Decoder.class);

    public static final String UTF_8 = "UTF-8";

    /**
     * Returns null instead of throwing on every failure: unparsable data, a certificate with no
     * PEM block, no signer that verifies, or a CMS, operator or I/O exception. Callers treat null
     * as an invalid token.
     */
    public static String decodeToken(String token, String signingCert) {
        CMSSignedData lSignedData;
        try {
            lSignedData = getSignedDataFromRawToken(token);
            SignerInformationVerifier lVerifier = createTokenVerifier(signingCert);
            if (null != lSignedData && null != lVerifier) {
                boolean isValidToken = isValidTokenSignature(lSignedData, lVerifier);
                if (!isValidToken) {
                    logger.info("token signed validate failure!");
                    return null;
                }
                return getTokenContentAsString(lSignedData);
            } else {
                logger.info("get CMSSignedData or createTokenVerifier failure");
                return null;
            }
        } catch (CMSException cmsException) {
            logger.error("Error: " + cmsException.getMessage());
        } catch (OperatorCreationException | IOException e) {
            logger.error("Error: " + e.getMessage());
        }
        return null;
    }


    public static SignerInformationVerifier createTokenVerifier(String aInSigningCertificate) throws IOException,
            OperatorCreationException {
        SignerInformationVerifier lVerifier;
        // The certificate string is turned back into UTF-8 bytes and read as characters so
        // PemReader can scan it. Only the first PEM block is used.
        Reader lCertBufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
                aInSigningCertificate.getBytes(UTF_8)), UTF_8));
        PemReader pr = new PemReader(lCertBufferedReader);
        PemObject lPemObj = pr.readPemObject();
        pr.close();

        // Input with no PEM block gives null, which decodeToken logs as a verifier failure.
        if (null == lPemObj) {
            return null;
        }

        BcRSASignerInfoVerifierBuilder signerInfoBuilder =
                new BcRSASignerInfoVerifierBuilder(new DefaultCMSSignatureAlgorithmNameGenerator(),
                        new DefaultSignatureAlgorithmIdentifierFinder(), new DefaultDigestAlgorithmIdentifierFinder(),
                        new BcDigestCalculatorProvider());

        // The PEM content is the DER certificate. A malformed one makes X509CertificateHolder
        // throw IOException, which decodeToken catches.
        lVerifier = signerInfoBuilder.build(new X509CertificateHolder(lPemObj.getContent()));
        return lVerifier;
    }


    public static CMSSignedData getSignedDataFromRawToken(String lRawKeystoneToken) throws CMSException {
        // The token text carries '-' where standard Base64 uses '/', so it is mapped back before
        // decoding. For example, "ab-c" is decoded as "ab/c".
        String lRealTokenData = lRawKeystoneToken.replace("-", "/");
        CMSSignedData lSignedData;
        byte[] lData;
        try {
            lData = Base64.decodeBase64(lRealTokenData.getBytes(UTF_8));
        } catch (UnsupportedEncodingException e) {
            logger.error("encoding convert error" + e);
            return null;
        }
        // Bytes that do not form a CMS structure make this constructor throw CMSException, which
        // goes to the caller.
        lSignedData = new CMSSignedData(lData);

        return lSignedData;
    }


    public static String getTokenContentAsString(CMSSignedData aInSignedData) {
        String lObjString = null;
        Object lObj = aInSignedData.getSignedContent().getContent();
        // Only byte-array content is converted. Any other content type yields null.
        if (lObj instanceof byte[]) {
            try {
                lObjString = new String((byte[]) lObj, UTF_8);
            } catch (UnsupportedEncodingException e) {
                logger.error("encoding convert error" + e);
                return lObjString;
            }
            return lObjString;
        } else {
            return lObjString;
        }
    }


    public static boolean isValidTokenSignature(CMSSignedData aInSignedData, SignerInformationVerifier aInVerifier)
            throws CMSException {
        SignerInformationStore lSignerInfo = aInSignedData.getSignerInfos();

        Collection<?> lSigners = lSignerInfo.getSigners();

        Iterator<?> lIt = lSigners.iterator();

        // Passes as soon as any one signer verifies. An empty signer set, or signers that all
        // fail, give false, and a verify error propagates as CMSException.
        while (lIt.hasNext()) {
            Object lObj = lIt.next();
            if (lObj instanceof SignerInformation) {
                SignerInformation lSigner = (SignerInformation) lObj;
                boolean lIsValid = lSigner.verify(aInVerifier);
                if (lIsValid) {
                    return true;
                }
            }
        }
        return false;
    }
}
