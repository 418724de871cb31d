/*
 * Describes one stored item as an XML type, with all five properties written as attributes of its
 * element: type, id, size, SHA-1 hash and encryption flag.
 */
package br.gov.tordetra.copiaseguranca.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "br.gov.tordetra.copiaseguranca", name = "RecursoType")
public class Recurso {
	private String tipo;
	private String id;
	/**
	 * Being an int, the size cannot exceed Integer.MAX_VALUE bytes.
	 */
	private int tamanho;
	private String hashSha1;
	private boolean criptografado;

	@XmlAttribute
	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public int getTamanho() {
		return tamanho;
	}

	public void setTamanho(int tamanho) {
		this.tamanho = tamanho;
	}

	@XmlAttribute
	public String getHashSha1() {
		return hashSha1;
	}

	public void setHashSha1(String hashSha1) {
		this.hashSha1 = hashSha1;
	}

	/**
	 * The is-prefixed getter is what JAXB binds, so the attribute is named criptografado.
	 */
	@XmlAttribute
	public boolean isCriptografado() {
		return criptografado;
	}

	public void setCriptografado(boolean criptografado) {
		this.criptografado = criptografado;
	}
}
