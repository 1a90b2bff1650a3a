// Stand-in for the okserial library's SerialConnectionManager (not served). It opens the device
// file for reading and writing; a writer thread writes each sendable's bytes, writeDelay apart,
// and a reader thread hands what arrived every readInterval ms to the receivers. The line's baud
// rate is set up by whoever provides the device, not here.
package com.bugull.okserial

import android.util.Log
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class SerialConnectionManager(private val options: Options, private val path: String, val baudrate: Int) {
    private val receivers = CopyOnWriteArrayList<IActionReceiver>()
    private val outbox = LinkedBlockingQueue<ISendable>()
    private var input: FileInputStream? = null
    private var output: FileOutputStream? = null
    private var workers = emptyList<Thread>()

    fun open() {
        input = FileInputStream(path)
        output = FileOutputStream(path)
        workers = listOf(thread(name = "serial-read") { work { read() } }, thread(name = "serial-write") { work { write() } })
    }

    fun close() {
        workers.forEach { it.interrupt() }
        workers.forEach { it.join() }
        input?.close()
        output?.close()
        input = null
        output = null
    }

    fun send(sendable: ISendable) {
        outbox.put(sendable)
    }

    fun registerReceiver(receiver: IActionReceiver) {
        receivers.add(receiver)
    }

    fun unRegisterReceiver(receiver: IActionReceiver) {
        receivers.remove(receiver)
    }

    private fun work(step: () -> Unit) {
        try {
            while (!Thread.currentThread().isInterrupted) step()
        } catch (e: InterruptedException) {
        } catch (e: IOException) {
            Log.w(TAG, "$path: ${e.message}")
        }
    }

    private fun read() {
        Thread.sleep(options.readInterval)
        val stream = input ?: return
        val bytes = ByteArray(stream.available())
        if (bytes.isEmpty()) return
        val data = bytes.copyOf(stream.read(bytes))
        if (options.isDebug) Log.d(TAG, "read ${data.size} bytes")
        val parser = options.parser
        for (receiver in receivers) {
            if (parser == null) receiver.onReceive(SerialData(data)) else parser(data).forEach { receiver.onRecvAction(it) }
        }
    }

    private fun write() {
        val bytes = outbox.take().bytes()
        output?.apply { write(bytes); flush() }
        if (options.isDebug) Log.d(TAG, "wrote ${bytes.size} bytes")
        Thread.sleep(options.writeDelay)
    }

    private companion object {
        const val TAG = "okserial"
    }
}
