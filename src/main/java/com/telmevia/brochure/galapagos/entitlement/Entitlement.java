/*
 * Value object that describes one entitlement by product, type, subscriber and subscriber type,
 * with value equality over all four fields; any of them may be null.
 */
package com.telmevia.brochure.galapagos.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement {
	
	public String productId = null;
	public String type = null;
	public String subscriberId = null;
	public String subscriberType = null;

	public Entitlement()
	{
	}
	
	public Entitlement(String productId, String type, String subscriberId, String subscriberType)
	{
		this.productId = productId;
		this.type = type;
		this.subscriberId = subscriberId;
		this.subscriberType = subscriberType;
	}
	
	/**
	 * Prints all four fields, nulls included, in the Guava toString helper format.
	 */
	public String toString() {
		return MoreObjects
			.toStringHelper(this)
			.add("productId", productId)
			.add("type", type)
			.add("subscriberId", subscriberId)
			.add("subscriberType", subscriberType)
			.toString();
	}
	
	public int hashCode()
	{
		// Hashes exactly the four fields that equals compares, so objects that are equal always
		// get equal hashes.
		return Objects.hashCode(productId, type, subscriberId, subscriberType);
	}
	
	public boolean equals(Object object)
	{
		boolean areEqual = false;
		
		// instanceof also rejects null, so equals(null) returns false; an instance of a subclass
		// can still compare equal.
		if (object instanceof Entitlement) {
			Entitlement rhs = (Entitlement)object;
			areEqual = Objects.equal(this.productId, rhs.productId) &&
					   Objects.equal(this.type, rhs.type) &&
					   Objects.equal(this.subscriberId, rhs.subscriberId) &&
					   Objects.equal(this.subscriberType, rhs.subscriberType);
		}
		
		return areEqual;
	}
}
