/*
 * Lists the multiscreen device kinds. Each one pairs a device class with the string used for that
 * kind in server messages. findByType turns an incoming string into a constant, and instantiate
 * then builds a device of that kind through reflection and sets its identifier, name and
 * communicator class. The wire string is not always the constant name: WINDOWS_TAB is sent as
 * "MICROSOFT_TABLET", so server strings must go through findByType rather than valueOf.
 */
package com.vallenex.android.constants;

import com.vallenex.android.multiscreen.AbsMSECommunicator;
import com.vallenex.android.multiscreen.ItvAndroidPhoneDevice;
import com.vallenex.android.multiscreen.ItvAndroidTabDevice;
import com.vallenex.android.multiscreen.ItvDummyDevice;
import com.vallenex.android.multiscreen.ItvIpadDevice;
import com.vallenex.android.multiscreen.ItvIphoneDevice;
import com.vallenex.android.multiscreen.ItvPcDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.ItvStbDevice;
import com.vallenex.android.multiscreen.ItvWindowsTabDevice;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;

public enum ItvScreenType {
    STB(ItvStbDevice.class, "STB"),
    IPAD(ItvIpadDevice.class, "IPAD"),
    IPHONE(ItvIphoneDevice.class, "IPHONE"),
    ANDROID_TABLET(ItvAndroidTabDevice.class, "ANDROID_TABLET"),
    ANDROID_PHONE(ItvAndroidPhoneDevice.class, "ANDROID_PHONE"),
    PC(ItvPcDevice.class, "PC"),
    WINDOWS_TAB(ItvWindowsTabDevice.class, "MICROSOFT_TABLET"),
    DUMMY(ItvDummyDevice.class, "DUMMY");

    private static final String TAG = ItvScreenType.class.getSimpleName();

    /**
     * Must name an ItvScreenDevice subclass with an accessible no-argument constructor. Otherwise
     * instantiate logs and returns null, or its cast throws ClassCastException.
     */
    private Class<?> deviceClass;
    private String typeString;

    /**
     *
     * @param deviceCls       An ItvScreenDevice subclass
     * @param typeString      The string representation of the enum for server communication
     */
    ItvScreenType(Class<?> deviceCls, String typeString) {
        this.deviceClass = deviceCls;
        this.typeString = typeString;
    }

    /**
     * Builds a new device on each call. The setters run only after construction succeeds. If
     * reflection fails, the error is logged and null is returned, so callers must handle a missing
     * device.
     */
    public ItvScreenDevice instantiate(
                final Object id,
                final String name,
                final Class<? extends AbsMSECommunicator> communicatorClass
    ) {
        ItvScreenDevice screenDevice = null;

        try {
            screenDevice = (ItvScreenDevice) deviceClass.newInstance();

            screenDevice.setIdentifier(id);
            screenDevice.setName(name);
            screenDevice.setCommunicator(communicatorClass);
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, e.toString());
        }

        return screenDevice;
    }

    public String getTypeString() {
        return typeString;
    }

    /**
     * Compares against typeString, not the enum name. For example, "MICROSOFT_TABLET" returns
     * WINDOWS_TAB, while "WINDOWS_TAB" or a null typeStr matches nothing, is logged, and throws
     * UnknownScreenTypeException.
     */
    public static ItvScreenType findByType(String typeStr) throws UnknownScreenTypeException {
        for(ItvScreenType screenType : values()) {
            if(screenType.getTypeString().equals(typeStr)) {
                return screenType;
            }
        }
        ItvLog.e(TAG, "Unknown device type " + typeStr);
        throw new UnknownScreenTypeException(typeStr);
    }
}
