/*
 * Supplies the client's key pair, certificate and application URI for OPC UA connections.
 * initialize must run before the getters return anything but null. It loads a DER certificate and
 * a PKCS#8 private key from the configuration directory. When either file cannot be read, it
 * generates a new RSA key pair with a self-signed certificate and writes both files back, so later
 * runs reuse the same identity.
 */
package com.norsavia.datalinks.opcua;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Period;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;

public class ClientKeyPair {

	private static final String APP_NAME = "GriffinOpcUa";

	private KeyPair keypair = null;
	private X509Certificate certificate = null;

	/**
	 * Both files live in the platform configuration directory. The key file holds the bytes of the
	 * private key's getEncoded(), which initialize parses back as PKCS#8.
	 */
	File certFile = new File(PlatformSettings.GetCfgDirectory(), APP_NAME+".der");
	File privateKeyFile = new File(PlatformSettings.GetCfgDirectory(), APP_NAME+".pem");

	/**
	 * Stays the bare application name only when a loaded certificate carries no SAN URI; otherwise
	 * initialize or generateKeyPair replaces it.
	 */
	String applicationUri = APP_NAME;

	public ClientKeyPair() {
	}

	public KeyPair getKeyPair() {
		return keypair;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
	
	public String getApplicationUri() {
		return applicationUri;
	}
	
	public void initialize()throws CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, CertificateEncodingException, Exception {
		
		// Once both values are set, repeated calls return at once without touching the files.
		if(keypair != null && certificate != null) {
			return;
		}

		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			try(FileInputStream certIn = new FileInputStream(certFile)) {
				certificate = (X509Certificate) certFactory.generateCertificate(certIn);
			}
			
			// The certificate's SAN URI takes precedence, so the URI the client reports matches
			// the one inside its certificate.
			Optional<String> sanUri = CertificateUtil.getSanUri(certificate);
			if(sanUri.isPresent() == true){
				applicationUri = sanUri.get();
			}
			byte[] keyBytes = Files.readAllBytes(privateKeyFile.toPath());
			
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			// The private key is parsed with the algorithm of the certificate's public key, so the
			// pair is rebuilt from matching halves.
			KeyFactory keyFactory = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm());
			PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
			PublicKey publicKey = certificate.getPublicKey();
			keypair = new KeyPair(publicKey, privateKey);		
		} catch (IOException ioe) {
			// No stored certificate or key: create and store a new self-signed pair
			generateKeyPair();
		}

		// A normal return guarantees a key pair is in place; loading and generation each either
		// assign it or throw.
		if(keypair == null) {
			throw new GeneralSecurityException("Unable to generate key pair");
		}
	}

	/**
	 * Runs on any IOException while loading, such as a missing certificate or key file, and the
	 * fresh pair overwrites both files even if the certificate alone was readable.
	 */
	private void generateKeyPair()throws FileNotFoundException, IOException, CertificateEncodingException, NoSuchAlgorithmException, Exception {
		String hostName = InetAddress.getLocalHost().getHostName();
        String ipAddress = InetAddress.getLocalHost().getHostAddress();

		// For example, host "plc01" gives "urn:plc01:GriffinOpcUa", which is also written into the
		// certificate as its application URI.
		applicationUri = "urn:" + hostName + ":" + APP_NAME;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keypair = kpg.generateKeyPair();
        // The certificate lists the local host name and address as DNS and IP entries and stays
        // valid for ten years from creation.
        SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(keypair)
                .setCommonName(APP_NAME)
                .setOrganization("ExampleOrg")
                .setOrganizationalUnit("R&D")
                .setLocalityName("Exampleville")
                .setStateName("Example State")
                .setCountryCode("US")
                .setApplicationUri(applicationUri)
                .addDnsName(hostName)
                .addIpAddress(ipAddress)
                // Set the certificate validity period
                .setValidityPeriod(Period.ofYears(10));

        certificate = builder.build();

    	// The certificate is written before the key; if the key write fails, the next initialize
    	// finds no readable key and generates again.
    	try(FileOutputStream certOut = new FileOutputStream(certFile)) {
    		certOut.write(certificate.getEncoded());
    	}
    	try(FileOutputStream keyOut = new FileOutputStream(privateKeyFile)) {
    		keyOut.write((keypair.getPrivate().getEncoded()));
    	}
	}
}
