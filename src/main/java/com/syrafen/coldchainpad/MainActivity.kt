/*
 * Runs one camera test on screen and posts its results to a server. onCreate copies the launch
 * intent's string extras into the delegate's params and hands them to init. It then registers
 * three callbacks: one for lines and pictures, one for start and end status, and a FormPoster for
 * the network. After that it opens the delegate, and onDestroy closes it. FormPoster form-encodes
 * each record, posts it on its own thread and reports either the response body or the error text
 * to the listener.
 */
package com.syrafen.coldchainpad

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Pair
import android.widget.ImageView
import android.widget.TextView
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * The pad's screen: the test's step lines and the camera's picture. The launch intent's string
 * extras are the delegate's params; "server" among them is the results server's address.
 */
class MainActivity : Activity() {
    /**
     * One delegate per activity instance: it is created with the activity, opened at the end of
     * onCreate and closed in onDestroy.
     */
    private val delegate = SerialDexDelegateImpl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val status = requireViewById<TextView>(R.id.status)
        val lines = requireViewById<TextView>(R.id.lines)
        val picture = requireViewById<ImageView>(R.id.picture)

        val extras = intent.extras
        val params = HashMap<String, String>()
        // Only String extras are kept, because getString gives null for any other type and that
        // key is skipped. An intent with no extras leaves params empty.
        extras?.keySet()?.forEach { key -> extras.getString(key)?.let { params[key] = it } }
        delegate.init(params)
        delegate.delieveUiValue(object : ISerialDexUiValueCallback {
            override fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int) {
                // An empty path marks a plain text line, which is appended with its own newline.
                // Any other value is a file path that is decoded and shown. A file that fails to
                // decode gives a null bitmap, which clears the picture. The status int in
                // value.first.second is not used here.
                if (value.second.isEmpty()) lines.append(value.first.first + "\n")
                else picture.setImageBitmap(BitmapFactory.decodeFile(value.second))
            }
        })
        delegate.delieveStatusEvent(object : ISerialDexStatusCallback {
            override fun start(pos: Int) {
                status.setText(R.string.test_started)
                // Clearing at each start means a second test run while the activity lives shows
                // only its own lines and picture.
                lines.text = ""
                picture.setImageDrawable(null)
            }

            override fun end(success: Boolean, pos: Int) {
                status.setText(if (success) R.string.test_passed else R.string.test_failed)
            }
        })
        // Without a "server" extra the address is null, so every URL starts with "null/". Such a
        // URL has no protocol, and each post then ends in onFailed.
        delegate.delieveNetEvent(FormPoster(params["server"]))
        delegate.open()
    }

    override fun onDestroy() {
        delegate.close()
        super.onDestroy()
    }
}

/** Posts each record as a form to <server>/<methodName>, off the main thread. */
class FormPoster(private val server: String?) : ISerialDexNetCallback {
    override fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener) {
        // The form string is built on the caller's thread before the worker starts, so later
        // changes to datas don't reach this post. Each key and value is URL-encoded; for example
        // {a="b c"} gives "a=b+c". Pairs follow the map's iteration order.
        val form = datas.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        // Each call starts a new thread, and the listener is called on that thread rather than on
        // the main thread.
        thread(name = "net-$methodName") {
            try {
                val connection = URL("$server/$methodName").openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(form.toByteArray()) }
                val code = connection.responseCode
                // Non-2xx answers carry their body on errorStream, which can be null. In that case
                // the body falls back to "".
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                // For example, a 404 with body "no" is reported as "HTTP 404 no".
                if (code in 200..299) listener.onSuccess(body) else listener.onFailed("HTTP $code $body")
            } catch (e: Exception) {
                // Refused connections, 10 s timeouts and malformed URLs all land here. A null
                // message falls back to the exception's toString.
                listener.onFailed(e.message ?: e.toString())
            }
        }
    }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")
}
