package com.vallenex.android.interfaces;

import android.content.Context;

import com.vallenex.android.backoffice.EdgeHttpCommunicator;

public interface EdgeCommunicator extends Communicator {
    /**
     * Custom log identifier for EdgeCommunicator class source
     */
    String TAG = EdgeCommunicator.class.getSimpleName();

    /**
     * Communicator builder.
     */
    class Builder {
        private static final boolean URL_FACTORY = false;

        /**
         * Initializes the communicator with the given certificate resource.
         * @param context
         * @param asCertId
         */
        public static void initialize(final Context context, final int asCertId) {
            // The certificate setup must run before the communicator is constructed. The new
            // instance is not stored here.
            EdgeHttpCommunicator.initialize(context, asCertId);
            new EdgeHttpCommunicator(context);
        }

        public static EdgeCommunicator getInstance() {
            return EdgeHttpCommunicator.getInstance();
        }
        public static EdgeCommunicator newInstance() {
            return EdgeHttpCommunicator.getNewInstance();
        }
    }
}
