/*
 * Holds the metadata of a backup for JAXB binding. The root element carries the version and
 * creation date as attributes, followed by one child element per Recurso.
 */
package br.gov.tordetra.copiaseguranca.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "copiaseguranca")
@XmlType(namespace = "br.gov.tordetra.copiaseguranca", name = "MetadadosType")
public class Metadados {
	private String versao;
	private Date dataCriacão;
	/**
	 * Starts as an empty ArrayList, so a new object marshals with no recurso elements and callers
	 * can add to the returned collection without calling the setter.
	 */
	private Collection<Recurso> recursos = new ArrayList<Recurso>();

	@XmlAttribute
	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	@XmlAttribute
	public Date getDataCriacão() {
		return dataCriacão;
	}

	public void setDataCriacão(Date dataCriacão) {
		this.dataCriacão = dataCriacão;
	}

	/**
	 * Each item is written as a repeated recurso element directly under the root, with no wrapping
	 * element.
	 */
	@XmlElement(name = "recurso")
	public Collection<Recurso> getRecursos() {
		return recursos;
	}

	public void setRecursos(Collection<Recurso> recursos) {
		this.recursos = recursos;
	}
}
