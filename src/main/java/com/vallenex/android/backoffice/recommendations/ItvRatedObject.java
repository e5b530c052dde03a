/*
 * Wraps rated items in the common object model. The JSON constructor leaves all parsing to
 * ItvCommonObject; the type constructor only sets the inherited type.
 */
package com.vallenex.android.backoffice.recommendations;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONObject;

/**
 * A recommended item, or a recommendations category.
 */
public class ItvRatedObject extends ItvCommonObject {
	public ItvRatedObject(JSONObject json) {
		super(json);
	}

	/**
	 * An empty placeholder of the given type.
	 */
	public ItvRatedObject(ItvObjectType type) {
		this.type = type;
	}
}
