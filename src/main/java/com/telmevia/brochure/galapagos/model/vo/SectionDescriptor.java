/*
 * Serializable section name and server version, both initially null.
 */
package com.telmevia.brochure.galapagos.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {
	public String name = null;
	public Integer serverVersion = null;
}
