/*
 * Adds the content stream and key to a Recurso. Both are marked @XmlTransient, so marshalling
 * writes only the inherited attributes.
 */
package br.gov.tordetra.copiaseguranca.bean;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.xml.bind.annotation.XmlTransient;

public class RecursoStream extends Recurso {
	private InputStream streamEntrada;

	private SecretKey secretKey;

	/**
	 * Excluded from XML because a stream cannot be serialized as an attribute.
	 */
	@XmlTransient
	public InputStream getStreamEntrada() {
		return streamEntrada;
	}

	public void setStreamEntrada(InputStream streamEntrada) {
		this.streamEntrada = streamEntrada;
	}

	@XmlTransient
	public SecretKey getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(SecretKey secretKey) {
		this.secretKey = secretKey;
	}
}
