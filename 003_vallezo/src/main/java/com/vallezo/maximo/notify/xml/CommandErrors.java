/*
 * Wraps a list of CommandError entries as a commanderrors XML root for JAXB, with each entry
 * written as a commanderror element. The list stays null until addError or setErrors supplies one.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commanderrors", namespace = "http://www.vallezo.com/maximo/notify")
public class CommandErrors {

	List<CommandError> errors;

	public CommandErrors() {
	}

	@XmlElement(name = "commanderror", namespace = "http://www.vallezo.com/maximo/notify")
	public List<CommandError> getErrors() {
		return errors;
	}

	public void setErrors(List<CommandError> errors) {
		this.errors = errors;
	}

	/**
	 * Creates the list on the first add, so a fresh instance marshals with no commanderror
	 * elements at all.
	 */
	public void addError(CommandError error) {
		if (errors == null)
			errors = new ArrayList<CommandError>();

		errors.add(error);
	}

}
