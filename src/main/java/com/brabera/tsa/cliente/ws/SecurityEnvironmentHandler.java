/*
 * Supplies keys and trust decisions to XWSS for the client, both when securing a request and when
 * verifying a reply. Each instance loads the keystore and truststore named in
 * configuracionCliente. handle answers each callback in turn: private and symmetric keys come from
 * the keystore with one shared password, a SAML 1.1 assertion is built for nombre.cert when a SAML
 * binding is asked for, and a certificate is accepted only if the truststore holds it. Any other
 * callback raises UnsupportedCallbackException, and other failures surface as
 * IllegalStateException naming the handler.
 */
package com.brabera.tsa.cliente.ws;

import com.sun.xml.wss.impl.callback.CertificateValidationCallback;
import com.sun.xml.wss.impl.callback.DecryptionKeyCallback;
import com.sun.xml.wss.impl.callback.DynamicPolicyCallback;
import com.sun.xml.wss.impl.callback.EncryptionKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureKeyCallback;
import com.sun.xml.wss.impl.policy.mls.AuthenticationTokenPolicy;
import com.sun.xml.wss.saml.Assertion;
import com.sun.xml.wss.saml.SAMLAssertionFactory;
import com.sun.xml.wss.saml.Subject;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * CallbackHandler que el cliente entrega a XWSS: da las claves del almacén del cliente
 * (firma, clave simétrica) y la aserción SAML del certificado configurado, y sólo acepta
 * respuestas firmadas con un certificado del almacén de confianza.
 */
public class SecurityEnvironmentHandler implements CallbackHandler {

	private final String nombre;
	/**
	 * Initializers run in declaration order, so rs must stay above password, which reads it.
	 */
	private final ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
	/**
	 * One password opens the keystore and every key in it.
	 */
	private final char[] password = rs.getString("password.keystore").toCharArray();
	private final KeyStore keyStore;
	private final KeyStore trustStore;

	public SecurityEnvironmentHandler(String nombre) throws Exception {
		this.nombre = nombre;
		// KeyStore.getInstance(File, char[]) detects the store type and loads it. A wrong path or
		// password throws from the constructor, which GeneradorTS turns into null.
		this.keyStore = KeyStore.getInstance(new File(rs.getString("location.keystore")), password);
		this.trustStore = KeyStore.getInstance(new File(rs.getString("location.trustkeystore")), rs.getString("password.trustkeystore").toCharArray());
	}

	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		try {
			for (Callback callback : callbacks) {
				if (callback instanceof SignatureKeyCallback && ((SignatureKeyCallback) callback).getRequest() instanceof SignatureKeyCallback.PrivKeyCertRequest) {
					SignatureKeyCallback.PrivKeyCertRequest peticion = (SignatureKeyCallback.PrivKeyCertRequest) ((SignatureKeyCallback) callback).getRequest();
					// An alias-based request, such as certificateAlias in the SAML configuration,
					// names its own alias; a plain X509Token gets nombre.cert.
					String alias = peticion instanceof SignatureKeyCallback.AliasPrivKeyCertRequest ? ((SignatureKeyCallback.AliasPrivKeyCertRequest) peticion).getAlias() : rs.getString("nombre.cert");
					// KeyStore.getKey gives null for an unknown alias, so a wrong alias passes
					// null on rather than failing here.
					peticion.setPrivateKey((PrivateKey) keyStore.getKey(alias, password));
					peticion.setX509Certificate((X509Certificate) keyStore.getCertificate(alias));
				} else if (callback instanceof EncryptionKeyCallback && ((EncryptionKeyCallback) callback).getRequest() instanceof EncryptionKeyCallback.AliasSymmetricKeyRequest) {
					EncryptionKeyCallback.AliasSymmetricKeyRequest peticion = (EncryptionKeyCallback.AliasSymmetricKeyRequest) ((EncryptionKeyCallback) callback).getRequest();
					// Encryption and decryption read the same secret-key entry by alias. An entry
					// that is not a secret key fails the cast and is reported as
					// IllegalStateException.
					peticion.setSymmetricKey((SecretKey) keyStore.getKey(peticion.getAlias(), password));
				} else if (callback instanceof DecryptionKeyCallback && ((DecryptionKeyCallback) callback).getRequest() instanceof DecryptionKeyCallback.AliasSymmetricKeyRequest) {
					DecryptionKeyCallback.AliasSymmetricKeyRequest peticion = (DecryptionKeyCallback.AliasSymmetricKeyRequest) ((DecryptionKeyCallback) callback).getRequest();
					peticion.setSymmetricKey((SecretKey) keyStore.getKey(peticion.getAlias(), password));
				} else if (callback instanceof DynamicPolicyCallback && ((DynamicPolicyCallback) callback).getSecurityPolicy() instanceof AuthenticationTokenPolicy.SAMLAssertionBinding) {
					DynamicPolicyCallback dpc = (DynamicPolicyCallback) callback;
					// The binding is cloned and the copy is set back, so the policy object XWSS
					// passed in is left as it was.
					AuthenticationTokenPolicy.SAMLAssertionBinding binding = (AuthenticationTokenPolicy.SAMLAssertionBinding) ((AuthenticationTokenPolicy.SAMLAssertionBinding) dpc.getSecurityPolicy()).clone();
					binding.setAssertion(crearAsercionSAML((X509Certificate) keyStore.getCertificate(rs.getString("nombre.cert"))));
					dpc.setSecurityPolicy(binding);
				} else if (callback instanceof CertificateValidationCallback) {
					((CertificateValidationCallback) callback).setValidator(certificado -> {
						try {
							return trustStore.getCertificateAlias(certificado) != null;
						} catch (Exception e) {
							// A keystore error rejects the certificate through XWSS's own
							// validation exception.
							throw new CertificateValidationCallback.CertificateValidationException(e);
						}
					});
				} else {
					throw new UnsupportedCallbackException(callback);
				}
			}
		} catch (UnsupportedCallbackException e) {
			// Rethrown as it is, so the generic catch below does not wrap it.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Error en el manejador de seguridad " + nombre, e);
		}
	}

	/**
	 * Aserción SAML 1.1 (sender-vouches) cuyo sujeto es el certificado indicado.
	 */
	private org.w3c.dom.Element crearAsercionSAML(X509Certificate certificado) throws Exception {
		SAMLAssertionFactory factoria = SAMLAssertionFactory.newInstance(SAMLAssertionFactory.SAML1_1);
		// The subject is the certificate's distinguished name in RFC 2253 form, from getName(). It
		// is confirmed sender-vouches with no key material, so the message signature must back it.
		Subject sujeto = factoria.createSubject(
				factoria.createNameIdentifier(certificado.getSubjectX500Principal().getName(), null, "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName"),
				factoria.createSubjectConfirmation(Collections.singletonList("urn:oasis:names:tc:SAML:1.0:cm:sender-vouches"), (org.w3c.dom.Element) null, (org.w3c.dom.Element) null));
		GregorianCalendar ahora = new GregorianCalendar();
		// The ID gets a leading underscore because a UUID may start with a digit, which an XML ID
		// cannot. The issuer is ident.aplicacion, and the issue instant and the authentication
		// share one time.
		Assertion asercion = factoria.createAssertion("_" + UUID.randomUUID(), rs.getString("ident.aplicacion"), ahora, null, null,
				Collections.singletonList(factoria.createAuthenticationStatement("urn:oasis:names:tc:SAML:1.0:am:X509-PKI", ahora, sujeto, null, null)));
		return asercion.toElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
	}
}
