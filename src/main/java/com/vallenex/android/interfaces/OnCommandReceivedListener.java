package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.AbsMSECommunicator;

import java.net.InetAddress;

public interface OnCommandReceivedListener {
    /**
     * Receives and processes incoming initial command
     * @param senderAddress     the address of the sender
     * @param jsonCommand       the received command in JSON form
     * @param cls               the incoming communicator class
     * @return                  the response message
     */
    String onCommandReceived(InetAddress senderAddress, final String jsonCommand,
                             final Class<? extends AbsMSECommunicator> cls);

    /**
     * Takes a JSON response from a sender. Unlike onCommandReceived, it returns nothing to send
     * back.
     */
    void onResponseReceived(InetAddress senderAddress, final String jsonResponse);
}
