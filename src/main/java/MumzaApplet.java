/*
 * Loads a PKCS#11 smart card keystore through a freshly configured SunPKCS11 provider, keeps its
 * first private key and certificate chain, and returns base64 signatures and a base64 PkiPath
 * chain. Initialize and Kill do not run on the caller's thread. CallMethod copies their arguments
 * into the shared params object, raises its flag and blocks until the worker thread started in
 * init clears the flag and stores a result. So init must run before any such call, and destroy
 * sends a last call with no method name that lets the worker leave its loop. GetCertificateChain
 * and Sign run directly on the caller's thread and read whatever Initialize left in
 * certInformation.
 */
import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;

// This is the main class of MumzaApplet applet.
// It extracts a PrivateKey private key and X.509 certification chain from a smart card
// and digitally signs base64-encoded input data.
// The public methods hand their work over to a worker thread and wait for its result.
public class MumzaApplet extends JApplet {
    /**
     * Names the installed SunPKCS11 template, which configure() turns into a provider bound to the
     * card library.
     */
    private static final String SUN_PKCS11_PROVIDER_NAME = "SunPKCS11";
    private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";
    private static final String X509_CERTIFICATE_TYPE = "X.509";
    private static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath";

    /**
     * Used by Sign for both hashing and signing, so initSign accepts only an RSA private key.
     */
    private static final String DIGITAL_SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";

    // Any of these elements can be null if applet has encountered problem.
    static class PrivateKeyAndCertChain {
        public PrivateKey mPrivateKey;
        public Certificate[] mCertificationChain;
    }

    /**
     * Written by InternalInitialize on the worker thread and read by GetCertificateChain and Sign
     * on the caller's thread; null means there has been no successful Initialize, or the last one
     * failed.
     */
    private PrivateKeyAndCertChain certInformation;
    /**
     * Set once, by destroy; after that the worker stops at the first call it handles whose method
     * name is null.
     */
    private boolean exitFlag = false;
    
    //Parameters and result of a call handed over to the worker thread
    static class MethodParams {
        public String mLibraryFile;
        public String mPin;
        public String mMethodName;
        /**
         * Holds a Boolean from InternalInitialize, or null for Kill and for destroy's call;
         * CallMethod reads it after the worker clears mCalled.
         */
        public Object mReturn;
        public boolean mCalled; // set while a call waits for the worker
    }
    
    /**
     * The one slot shared with the worker, and also the monitor that guards every read and write
     * of its fields.
     */
    private final MethodParams params = new MethodParams();
    /**
     * Keeps callers one at a time, so a second call cannot overwrite the slot before the first has
     * its result.
     */
    private final Object lock = new Object();

    /**
     * Error raised while preparing the smart card for signing.
     */
    static class DocumentSignException extends Exception {
		public DocumentSignException(String message) {
            super(message);
        }

        public DocumentSignException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    
    @Override
    public void init() {
    	// Start the worker thread that executes the calls
    	new Thread()
    	{
    		@Override
    		public void run() {
    			// The worker holds this monitor the whole time and gives it up only inside wait(),
    			// which is when CallMethod can get in.
    			synchronized(params)
    			{
	    			// Ends with destroy's own call (no method name), not with a call that ran while destroy waited
	    			do
	    			{
	    				try {
			    			while(!params.mCalled)
			    				params.wait();
			    			// Cleared first, so a call that matches neither name returns null
			    			// instead of the previous result.
			    			params.mReturn= null; 
			    			if(params.mMethodName == "Initialize")
			    			{
			    				params.mReturn = InternalInitialize(params.mLibraryFile, params.mPin);
			    			}
			    			else if(params.mMethodName == "Kill")
			    			{
			    				InternalKill();
			    			}
			    			// Clearing the flag and notifying wakes the caller blocked in
			    			// CallMethod; a single notify is enough because lock lets only one
			    			// caller wait here.
			    			params.mCalled = false;
			    			params.notify();
	    				} catch (InterruptedException e) {
						}
	    			} while(!exitFlag || params.mMethodName != null);
    			}
    		}
    	}.start();
    }
    
    @Override
    public void destroy() {
    	// Makes a second destroy do nothing, so the terminating call is sent only once.
    	if(!exitFlag)
    	{
    		exitFlag = true;
    		// This local hides the field, and only its null method name matters: once exitFlag is
    		// set, a null name is what ends the worker loop.
    		MethodParams params = new MethodParams();
    		params.mMethodName = null;
    		CallMethod( params );
    	}
    }

    public void Kill()
    {
    	MethodParams params = new MethodParams();
    	// Goes through the worker like Initialize, and the worker then ends the JVM, so the caller
    	// should not expect to get control back.
    	params.mMethodName = "Kill";
    	CallMethod( params );
    }
    
    // This method prepares to sign. It loads sun.security.pkcs11.SunPKCS11 provider from library
    // provided in libraryFile parameter using the given pin. Card KeyStore is also loaded
    // by this method. Returns true on success.
    // - "libraryFile" points to pkcs#11 provider library
    // - "pin" is a PIN code which matches the one configured in the smart card and provider library.
    public boolean Initialize(String libraryFile, String pin) {
    	MethodParams params = new MethodParams();
    	params.mLibraryFile = libraryFile;
    	params.mPin = pin;
    	params.mMethodName = "Initialize";
        // Unboxes the worker's result, which InternalInitialize always sets to true or false.
        return (Boolean) CallMethod(params);
    }
    
    // One call at a time: the next one waits until this one has its result
    private Object CallMethod(MethodParams params) {
    	synchronized(lock)
    	{
    		synchronized(this.params)
    		{
    			// Copies the fields into the shared slot instead of replacing the object, because
    			// the worker waits on this exact instance.
    			this.params.mLibraryFile = params.mLibraryFile;
    			this.params.mPin = params.mPin;
    			this.params.mMethodName = params.mMethodName;
    			this.params.mCalled = true;
    			this.params.notify();
    			try {
    				// The loop absorbs spurious wakeups; if the thread is interrupted, the wait
    				// ends early and mReturn is read as it stands.
    				while(this.params.mCalled)
    					this.params.wait();
    			} catch (InterruptedException e) {
    			}
    		}
    		// Read while lock is still held, so no other call can change mReturn before it is
    		// returned.
    		return this.params.mReturn;
    	}
	}

    // Terminates the JVM.
	private void InternalKill() {
		System.exit(0);
	}
	
    // In case of problems this method shows error message dialog
    // and returns false.
	private boolean InternalInitialize(String libraryFile, String pin)
	{
        try {
        	KeyStore store = null;
            try {
                store = loadKeyStoreFromSmartCard(libraryFile, pin);
            } catch (Exception e) {
                // Any failure while setting up the provider or logging in, a wrong PIN included,
                // becomes one message listing likely causes, which the catch below shows.
                throw new DocumentSignException(
                        "Can not read the keystore from the smart card.\nPossible reasons:\n" +
                        " - The smart card reader in not connected.\n" +
                        " - The smart card is not inserted.\n" +
                        " - The PKCS#11 implementation library is invalid.\n" +
                        " - The PIN for the smart card is incorrect.\n" +
                        "Problem details: " + e.getMessage(),
                        e);
            }

            try {
                certInformation = getPrivateKeyAndCertChain(store);
            } catch (GeneralSecurityException e) {
                throw new DocumentSignException("Can not extract the private key and certificate from the smart card. Reason: " + e.getMessage(), e);
            }

            // getKey gives null when the first alias has no key, and Sign cannot work without one,
            // so this counts as a failure.
            if (certInformation.mPrivateKey == null) {
                throw new DocumentSignException("Can not find the private key on the smart card.");
            }

            return true;
        }catch (DocumentSignException e) {
        	// Each catch shows a dialog and then falls through to the reset below, so the worker
        	// always gets false and never an exception.
        	JOptionPane.showMessageDialog(this, e.getMessage());
        } catch (SecurityException e) {
        	e.printStackTrace();

        	JOptionPane.showMessageDialog(this, "Unable to access the local file system.\n" +
                    "This applet should be started with full security permissions.\n" +
                    "Please accept to trust this applet when the Java Plug-In ask you.");
        } catch (JSException e) {
        	e.printStackTrace();

        	JOptionPane.showMessageDialog(this, "Unable to access some of the fields in the\nHTML form. Please check applet parameters.");
        } catch (Exception e) {
        	e.printStackTrace();
        	JOptionPane.showMessageDialog(this, "Unexpected error: " + e.getMessage());
        }

        // Drops any partly loaded key and chain, so later Sign and GetCertificateChain calls
        // refuse to run.
        certInformation = null;
        return false;
    }   

    // Returns certification chain as base64 encoded binary blob
    // (PkiPath format, with DER encoded x509 certificates).
    // It returns null if Initialize method was not called successfuly.
    public String GetCertificateChain() {
        if (certInformation == null) {
        	JOptionPane.showMessageDialog(this, "Call Initialize method before GetCertificateChain.");
            return null;
        }

        try {
            // Encode X509 certification chain
            return encodeX509CertChainToBase64(certInformation.mCertificationChain);
        } catch (CertificateException e) {
        	JOptionPane.showMessageDialog(this, "Invalid certification chain found in the pkcs store.\nReason: " + e.getMessage());
            return null;
        }
    }

    // Digitally signs the supplied data.
    // Parameter base64Data must be base64 encoded input data.
    // - It returns base64 encoded digital signature.
    // It returns null if Initialize method was not called successfuly.
    // In case of problems this method returns null.
    public String Sign(String base64Data) {
        if (certInformation == null) {
        	JOptionPane.showMessageDialog(this, "Call Initialize method before Sign.");
            return null;
        }

        String encodedSignature = null;
        
    	// Decoding sits outside the try below, so anything it throws reaches the caller instead of
    	// the dialog.
    	byte[] data = Base64Utils.base64Decode(base64Data);

        try {
            // A new Signature object is made on each call, so no signing state carries over
            // between calls.
            Signature instance = Signature.getInstance(DIGITAL_SIGNATURE_ALGORITHM_NAME);
            instance.initSign(certInformation.mPrivateKey);
            instance.update(data);

            // Get base64 encoded signature
            encodedSignature = Base64Utils.base64Encode(instance.sign());

        } catch (Exception e) {
        	// On failure encodedSignature stays null, and null is what the caller receives.
        	JOptionPane.showMessageDialog(this, e.getMessage());
        }

        return encodedSignature;
    }

    /**
     * Builds an X.509 CertPath from the chain in the order the keystore gave it, encodes the path
     * as PkiPath, then base64.
     */
    private String encodeX509CertChainToBase64(Certificate[] chainCertificates) throws CertificateException {
        // Convert certificate chain to a list
        List chainCertificatesList = Arrays.asList(chainCertificates);

        // Generate CertPath 
        CertificateFactory certFactory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
        // Throws CertificateException if an element is not an X.509 certificate, and
        // GetCertificateChain reports that as an invalid chain.
        CertPath certPath = certFactory.generateCertPath(chainCertificatesList);

        // Get binary representation (= DER encoded X509 certificates)
        byte[] derCertChain = certPath.getEncoded(CERTIFICATION_CHAIN_ENCODING);

        // Get base64 encoded output
        return Base64Utils.base64Encode(derCertChain);
    }

    
    // Registers a Sun PKCS#11 provider for the given library and loads
    // the smart card keystore using the given PIN.
    private KeyStore loadKeyStoreFromSmartCard(String libraryFile, String cardPin)
            throws GeneralSecurityException, IOException {
    	
    	// The library name is one config line: a line break, or the "\n" that an inline config
    	// turns into one, would add lines of its own
    	if (libraryFile.contains("\n") || libraryFile.contains("\r") || libraryFile.contains("\\n")) {
    		// Rejected before the provider is touched; InternalInitialize wraps this error into
    		// its smart card message.
    		throw new KeyStoreException("Invalid PKCS#11 library name: " + libraryFile);
    	}

    	// Prepare config information about the PKCS#11 implementation provider
    	String providerConfig = "--name = SmartCard\n" +
                "library = " + libraryFile;

        try {
            // configure() returns a new provider built from the inline config, with a name derived
            // from the name entry, so every call yields the same name and takes the place of the
            // earlier registration.
            Provider pkcsProvider = Security.getProvider(SUN_PKCS11_PROVIDER_NAME).configure(providerConfig);

            // Replace old Sun PKCS#11 provider with a newly loaded one, logged out of the card
            // (a login holds for all of the library's sessions, and would let any PIN in)
            Provider oldProvider = Security.getProvider(pkcsProvider.getName());
            if (oldProvider != null) {
                ((AuthProvider) oldProvider).logout();
            }
            // The old provider must be removed by name first, because addProvider does nothing
            // when a provider with that name is already installed.
            Security.removeProvider(pkcsProvider.getName());
            Security.addProvider(pkcsProvider);
        } catch (Exception e) {
            // Uses the wrapped cause's message when there is one, otherwise the exception's own
            // message.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new KeyStoreException("Can initialize Sun PKCS#11 security provider. Reason: " + cause.getMessage());
        }

        // Get the password,
        // then load the keystore from the smart card
        char[] smartcardPasswordCharacters = cardPin.toCharArray();

        // Get a PKCS#11 keystore from the new provider.
        KeyStore smartCardKeyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE);

        // Logging into the keystore will log us into the smart card.
        smartCardKeyStore.load(null, smartcardPasswordCharacters);

        return smartCardKeyStore;
    }

    private PrivateKeyAndCertChain getPrivateKeyAndCertChain(KeyStore smartCardKeyStore)
            throws GeneralSecurityException {

        // Only the first alias of the keystore is used
        Enumeration e = smartCardKeyStore.aliases();
        // An empty keystore fails here instead of producing a result with null fields.
        if (!e.hasMoreElements()) {
            throw new KeyStoreException("The keystore is empty!");
        }

        // Get the alias and the private key for the alias
        String alias = (String) e.nextElement();
        // Either value may come back null when the alias has no chain or no key, and
        // InternalInitialize checks only the key.
        Certificate[] certificationChain = smartCardKeyStore.getCertificateChain(alias);
        // Passes a null password because the load with the PIN has already logged the session into
        // the card.
        PrivateKey privateKey = (PrivateKey) smartCardKeyStore.getKey(alias, null);

        PrivateKeyAndCertChain result = new PrivateKeyAndCertChain();
        result.mCertificationChain = certificationChain;
        result.mPrivateKey = privateKey;
        
        return result;              
    }
}
