/*
 * Fills itself with one object per JSON array element, built through ItvJSONParser either with one
 * given class or with the browse class of each element's contentType; elements that fail to build
 * are skipped. It remembers an element class so toArray can return a typed array.
 * getAllNonRestricted filters the list through each element's isRestricted.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A list of back-office objects that can fill itself from a JSON array.
 */
public class ItvList<T> extends ArrayList<T> {
	private static final String TAG = ItvList.class.getSimpleName();

	/**
	 * Component type of the arrays toArray() returns: the class the list was parsed with or the
	 * component type of the array it was built from, else CommonInfo.
	 */
	private Class<?> elementClass = CommonInfo.class;

	public ItvList() {
	}

	public ItvList(int capacity) {
		super(capacity);
	}

	public ItvList(Collection<? extends T> collection) {
		super(collection);
	}

	public ItvList(T[] array) {
		super(Arrays.asList(array));
		// Records the array's runtime component type, so an ItvPlayableObject[] gives back an
		// ItvPlayableObject[] from toArray.
		elementClass = array.getClass().getComponentType();
	}

	/**
	 * Adds an object of the given class for every element of the array and returns this list. An
	 * element that cannot be built is logged and left out.
	 */
	public ItvList<T> parseFromJSONArray(JSONArray array, Class<? extends T> cls) {
		// Set before parsing, so even an empty JSON array makes toArray return this class.
		elementClass = cls;
		for (int i = 0; i < array.length(); i++)
			addParsed(cls, array.optJSONObject(i));
		return this;
	}

	/**
	 * As parseFromJSONArray(array, cls), the class of each element being the browse class of its
	 * "contentType".
	 */
	public ItvList<T> parseFromJSONArray(JSONArray array) {
		// This form leaves elementClass unchanged.
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			addParsed(ItvObjectType.valueOfOpt(json.optString("contentType", ItvObjectType.GENERIC.name())).browseClass, json);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	private void addParsed(Class<?> cls, JSONObject json) {
		try {
			add((T) ItvJSONParser.parse(cls, json));
		} catch (ReflectiveOperationException e) {
			// Exceptions thrown by a constructor arrive as InvocationTargetException and are
			// logged by their cause. A missing public JSONObject constructor is logged as the
			// exception itself.
			ItvLog.w(TAG, cls.getSimpleName() + " not built: " + (e.getCause() != null ? e.getCause() : e));
		}
	}

	/**
	 * A typed array, also when the list is empty. Elements that do not fit the element class make
	 * it an Object array.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T[] toArray() {
		Object[] elements = super.toArray();
		Class<?> cls = elementClass;
		// Falls back to Object as soon as one element is not an instance; a null element, for
		// example, already gives an Object array.
		for (Object element : elements)
			if (!cls.isInstance(element))
				cls = Object.class;
		return Arrays.copyOf(elements, elements.length, (Class<? extends T[]>) Array.newInstance(cls, 0).getClass());
	}

	/**
	 * The elements in an array of the given class, empty for an empty list.
	 */
	@SuppressWarnings("unchecked")
	public <X> X[] toCastArray(Class<X> cls) {
		// The array is exactly size() long, so ArrayList.toArray fills it in place. An element not
		// of class X makes it throw ArrayStoreException.
		return toArray((X[]) Array.newInstance(cls, size()));
	}

	/**
	 * The elements that parental control does not restrict.
	 */
	public ItvList<T> getAllNonRestricted() {
		ItvList<T> result = new ItvList<T>();
		// Every element must implement ParentalyRestricted, or the cast throws ClassCastException.
		// The result keeps the original order and uses the default element class.
		for (T element : this)
			if (!((ParentalyRestricted) element).isRestricted())
				result.add(element);
		return result;
	}
}
