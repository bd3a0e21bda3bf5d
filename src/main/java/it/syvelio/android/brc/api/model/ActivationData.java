/*
 * Read-only, serializable record of one activation: when it happened, for which customer and for
 * which device serial number. Nothing in this class assigns the fields, so values only come out
 * through the getters.
 */
package it.syvelio.android.brc.api.model;

import java.io.Serializable;
import java.util.Date;

public class ActivationData implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 132455264438974595L;

    private Date activationDate;

    private String customerName;

    private String deviceSerialNumber;

    public Date getActivationDate() {
        return activationDate;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    @Override
    public String toString() {
        return "ActivationData{" + "customerName='" + customerName + '\'' + ", deviceSerialNumber='"
               + deviceSerialNumber + '\'' + ", activationDate=" + activationDate + '}';
    }
}
