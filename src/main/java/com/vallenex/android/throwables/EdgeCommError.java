package com.vallenex.android.throwables;

import java.util.HashMap;

import org.apache.http.ParseException;
import org.json.JSONObject;

public class EdgeCommError {

    /**
     * An extended error message about the response.
     */
    public static final String ADDITIONAL_MESSAGE = "additionalMessage";

    /**
     * JSON key of the error code.
     */
    public static final String RETURN_CODE = "code";
    /**
     * JSON key of the message describing the error.
     */
    public static final String MESSAGE = "message";
    public static final String MINERVA_ERROR = "MinervaError";
    /**
     * JSON key of the error name.
     */
    public static final String NAME = "name";

    /**
     * Code for the error where the user attempted to reassign the
     * device to a new user.
     */
    public static final int SUBSCRIBED_TO_ANOTHER_CUSTOMER = 1103;
    /**
     * Code for the error when a customer has tried to add too many devices to their account.
     */
    public static final int MAX_DEVICES_REACHED = 1108;
    /**
     * Code for the error when a purchase limit has been exceeded.
     */
    public static final int PURCHASE_LIMIT_EXCEEDED = 1304;
    /**
     * Code for the error with provisioning the device.
     */
    public static final int LOGIN_STATUS_MSG_PROVISION_PROBLEM = 1105;
    /**
     * Error code returned when the username and the credential don't match.
     */
    public static final int UNABLE_TO_MATCH_USERNAME = -1000;

    /**
     * This HashMap is used to convert String errors from JSON responses to
     * integer codes.
     */
    private static final HashMap<String, Integer> CODE_MAP = new HashMap<String, Integer>();
    static {
        // Two different server codes map to MAX_DEVICES_REACHED, so the constant alone does not
        // tell which one was received.
        CODE_MAP.put("0002-1103", SUBSCRIBED_TO_ANOTHER_CUSTOMER);
        CODE_MAP.put("0002-1108", MAX_DEVICES_REACHED);
        CODE_MAP.put("0004-1107", MAX_DEVICES_REACHED);
        CODE_MAP.put("0001-1304", PURCHASE_LIMIT_EXCEEDED);
        CODE_MAP.put("0004-1105", LOGIN_STATUS_MSG_PROVISION_PROBLEM);
        // HashMap allows a null key. A response with no "code" looks up null and gets -1. An
        // unlisted code gets null, which getReturnCode also reports as -1.
        CODE_MAP.put(null, -1);
    }

    private Integer returnCode;
    private String message;
    private String name;
    private String additionalMessage = null;

    public EdgeCommError() {
    }

    /**
     * The code is stored as given and is not translated through CODE_MAP.
     */
    public EdgeCommError(int returnCode, String message) {
        this.returnCode = returnCode;
        this.message = message;
    }

    public EdgeCommError(JSONObject error) throws ParseException {

        if (error != null) {
            // The null fallback makes a missing "code" hit the null entry in CODE_MAP.
            returnCode = EdgeCommError.CODE_MAP.get(error.optString(
                EdgeCommError.RETURN_CODE, null));
            // optString without a fallback gives an empty string for a missing key, so message and
            // name are never null here. additionalMessage can be null.
            message = error.optString(EdgeCommError.MESSAGE);
            name = error.optString(EdgeCommError.NAME);
            additionalMessage = error.optString(EdgeCommError.ADDITIONAL_MESSAGE,
                null);
        }
        else {
            // A null object is reported as a ParseException, so callers handle it like malformed
            // input.
            throw new ParseException("Error JSON cannot be null");
        }
    }

    /**
     * The name of the error.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the mapped error code, or -1 if none is known.
     */
    public int getReturnCode() {
        return (returnCode != null) ? returnCode : -1;
    }

    /**
     * A message describing the error.
     */
    public String getMessage() {
        return message;
    }

    /**
     * An extended error message about the response.
     */
    public String getAdditionalInfo() {
        return additionalMessage;
    }

    @Override
    public String toString() {
        // This prints the raw field, so an unmapped code shows as "null", not -1.
        return "Code: " + this.returnCode + " Message: " + this.message
            + " Name: " + this.name;
    }

}
