// Stand-in for the okstream serial library's SerialData (not served): the bytes of one read.
package com.bugull.okstream.pojo

class SerialData(val rawData: ByteArray?)
