package app.sensor;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import app.log.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Работа с USB-устройством: открытие, чтение отчётов и отправка управляющих запросов.
 */
class UsbDeviceHandle implements DeviceInfo {
    private final UsbManager usbManager;//используемый менеджер
    protected final UsbDevice device;
    private int vendorId;
    private int productId;
    private int bcdDevice;
    private int maxPacketSize;
    private int pollCount;
    private String serialNumber;
    private String name;

    private UsbDeviceConnection connection;

    private UsbRequest request;
    private UsbEndpoint endpoint;

    /**
     * The device is opened during construction. If that fails, connection stays null and
     * serialNumber, bcdDevice and maxPacketSize keep their defaults.
     */
    public UsbDeviceHandle(UsbManager manager, UsbDevice device) {
        this.device = device;
        this.usbManager = manager;
        productId = device.getProductId();
        vendorId = device.getVendorId();
        open();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setPollCount(int pollCount)
    {
        this.pollCount = pollCount;
    }

    //Читает из подключенного USB-устройства отчёт размером 64 байта.
    // #requestWait - блокирующий вызов.
    public boolean readReport(byte[] rawData)
    {
        // Reads are fixed at 64 bytes. A shorter rawData gets the first rawData.length bytes,
        // while a longer one makes get throw, which returns false.
        ByteBuffer byteBuffer = ByteBuffer.allocate(64);
        try
        {
            // One request is created and reused for every read, and close() releases it. Without
            // an open connection and endpoint its setup throws, which returns false.
            if(request == null)
            {
                request = new UsbRequest();
                request.initialize(connection,endpoint);
            }
            //запрос чтения
            request.queue(byteBuffer,64);
            UsbRequest recResult = connection.requestWait();//в результате получен обработанный запрос
            // If requestWait returns another request, rawData is left unchanged and true is still
            // returned. The Buffer cast keeps position() bound to Buffer on runtimes lacking the
            // ByteBuffer override.
            if(recResult == request)
            {
                ((Buffer) byteBuffer).position(0);
                byteBuffer.get(rawData);
            }
        }catch (Exception e)
        {
            Logger.logThrowable(e);
            return false;
        }
        return true;
    }

    @Override
    public int getVendorId() {

        return vendorId;
    }

    public void sendControl(byte [] command)
    {
        final int TIMEOUT_MILS = 2000;
        // There are up to three attempts, and a 20 ms pause follows each failed one, including the
        // last. After that it returns without signalling failure.
        for(int i = 0; i < 3; i++)
        {
            // These are USB HID SET_REPORT arguments: class request to the interface, with the
            // value's high byte being report type 3 (Feature) and its low byte report ID 2.
            if(connection.controlTransfer(0x21,//requestType
                    0x0009,//request
                    0x0302,//value
                    0,//index
                    command,
                    command.length,
                    TIMEOUT_MILS) > -1) //В случае успеха возвращается количество переданных байт.
            {
                return;//пытаемся (передаём данные) 3 раза и выходим

            }
            try
            {
                //приостанов потока
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Logger.logThrowable(e);
            }
        }
    }

    @Override
    public int getProductId() {
        return productId;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    public void close() {
        try {
            //закрываем связь и запрос
            if (connection != null) {
                connection.close();
            }
            if (request != null) {
                request.close();
                request = null;
            }
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
    }

    int getMaxPacketSize() {
        return maxPacketSize;
    }

    public int getPollCount() {
        return pollCount;
    }

    int getBcdDevice() {
        return bcdDevice;
    }

    //Открывает устройство, захватывает интерфейс (до 3 попыток) и читает серийный номер.
    @SuppressLint("DefaultLocale")
    public void open() {
        // Only interface 0 and its endpoint 0 are ever used.
        if(device == null || usbManager == null) {
            return;
        }
        if(device.getInterfaceCount()<1){
            Logger.debug("count not find interface");
            return;
        }
        final UsbInterface intf = device.getInterface(0);
        connection = usbManager.openDevice(device);
        if (connection == null) {
            return;
        }
        // claim interface with little delay.
        for(int i=0;i<3;i++)
        {
            // Passing true lets Android detach a kernel driver bound to the interface.
            boolean result=connection.claimInterface(intf,true);
            if(result)
            {
                //интерфейс захвачен - сохраняем конечную точку
                endpoint=intf.getEndpoint(0);
                maxPacketSize = endpoint.getMaxPacketSize();//сохраняем размер пакета
                byte[] rawDescriptors = connection.getRawDescriptors();
                // bcdDevice из дескриптора устройства
                bcdDevice = ((rawDescriptors[13] & 0xFF) << 8) + (rawDescriptors[12] & 0xFF);
                byte [] serial_number = new byte[255];// try to get serial number string
                int len;
                // This is a standard GET_DESCRIPTOR request for a string. The reply starts with
                // two header bytes and then UTF-16LE text, so len 34 yields 16 characters.
                len = connection.controlTransfer(0x80, 0x6,
                        ((0x3) << 8) | (rawDescriptors[16] & 0xFF),
                        0, serial_number, 0xFF, 0);
                if ((len >= 0) && (serial_number[2] != (byte) 0xFF))
                {
                    try {
                        serialNumber = new String(serial_number, 2, len - 2, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        serialNumber = String.format("%016d", 0);
                        Logger.logThrowable(e);
                    }
                }
                else {
                    // The fallback is sixteen zeros.
                    serialNumber = String.format("%016d", 0);
                }
                Logger.debug("Serial number is %s", serialNumber);
                break;//всё прошло успешно
            }
            else//ошибка захвата интерфейса - ждём
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Logger.logThrowable(e);
                }
            }
        }
    }

    //Открывает устройство и пытается захватить интерфейс (до 3 попыток).
     public Boolean tryClaimInterface() {
        if(device == null || usbManager == null) {
            return false;
        }
        // The device must have at least one interface, because getInterface(0) throws otherwise.
        // Unlike open(), this sets no endpoint and reads no descriptors.
        final UsbInterface intf = device.getInterface(0);
        // An earlier connection, e.g. the constructor's, is closed first.
        close();
        // Открываем подключение
        connection = usbManager.openDevice(device);
        if (connection == null) {
            return false;
        }
        for(int i=0;i<3;i++)
        {
            if(connection.claimInterface(intf,true))
            {
                return true;
            }
            else
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    Logger.logThrowable(e);
                }
            }
        }
        return false;
    }
}
