/*
 * Checks the chain and signatures from one applet that is initialized once for the whole class.
 * The chain must parse as a two-certificate PkiPath, and each signature must verify only over the
 * data it was made from. If initialize fails, every test in the class fails, because they all
 * share that applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

// GetCertificateChain and Sign after a successful Initialize on the test card.
public class MumzaAppletSigningTest {
    /**
     * The limit covers the whole class, including the card access in initialize.
     */
    @ClassRule
    public static final Timeout TIMEOUT = Timeout.seconds(60);

    private static MumzaApplet applet;

    @BeforeClass
    public static void initialize() {
        applet = new MumzaApplet();
        applet.init();
        assertTrue(applet.Initialize(MumzaAppletTest.LIBRARY, MumzaAppletTest.PIN));
    }

    @SuppressWarnings("unchecked")
    private static List<X509Certificate> chain() throws Exception {
        // GetCertificateChain returns base64 of a PkiPath encoding. An X.509 factory yields
        // X509Certificate entries, so the cast holds.
        byte[] pkiPath = Base64.getDecoder().decode(applet.GetCertificateChain());
        return (List<X509Certificate>) CertificateFactory.getInstance("X.509")
                .generateCertPath(new ByteArrayInputStream(pkiPath), "PkiPath").getCertificates();
    }

    @Test
    public void chainHoldsTheSignerThenTheCa() throws Exception {
        List<X509Certificate> chain = chain();
        assertEquals(2, chain.size());
        assertEquals("CN=Signer", chain.get(0).getSubjectX500Principal().getName());
        assertEquals("CN=Test-CA", chain.get(1).getSubjectX500Principal().getName());
        // verify throws, and so fails the test, unless the signer certificate was signed with the
        // CA's key.
        chain.get(0).verify(chain.get(1).getPublicKey());
    }

    @Test
    public void signatureVerifiesOverItsOwnInputOnly() throws Exception {
        byte[][] inputs = { "first".getBytes(), "second".getBytes() };
        PublicKey signer = chain().get(0).getPublicKey();
        Signature verifier = Signature.getInstance("SHA1withRSA");
        for (int i = 0; i < 2; i++) {
            byte[] signature = Base64.getDecoder().decode(applet.Sign(Base64.getEncoder().encodeToString(inputs[i])));
            for (int j = 0; j < 2; j++) {
                // initVerify resets the verifier before each check, so the data from earlier
                // checks is not carried over.
                verifier.initVerify(signer);
                verifier.update(inputs[j]);
                // Only the matching pairs verify: signature 0 is true over "first" and false over
                // "second", and signature 1 is the reverse.
                assertEquals(i == j, verifier.verify(signature));
            }
        }
    }
}
