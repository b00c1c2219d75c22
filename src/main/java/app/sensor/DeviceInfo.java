package app.sensor;

/** Базовая информация об устройстве. */
public interface DeviceInfo {

    String getName();

    int getVendorId();

    int getProductId();

    /**
     * For UsbDeviceHandle this is null when open() never claimed the interface.
     */
    String getSerialNumber();

}
