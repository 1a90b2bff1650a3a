// Stand-in for android_serialport_api's SerialPortFinder (not served): the device files of the
// folder that the system property serialport.dir names (default /dev).
package android_serialport_api

import java.io.File

class SerialPortFinder {
    val allDevicesPath: Array<String>
        get() = File(System.getProperty("serialport.dir", "/dev")).listFiles().orEmpty()
            .map { it.path }.sorted().toTypedArray()
}
