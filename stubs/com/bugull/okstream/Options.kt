// Stand-in for the okstream serial library's Options (not served): the settings that
// SerialConnectionManager reads.
package com.bugull.okstream

class Options private constructor(
    val isDebug: Boolean,
    /** Cuts a read into frames; when set, each frame goes to onRecvAction instead of onReceive. */
    val parser: ((ByteArray) -> List<ByteArray>)?,
    val readInterval: Long,
    val writeDelay: Long
) {
    class OptionsBuilder {
        private var isDebug = false
        private var parser: ((ByteArray) -> List<ByteArray>)? = null
        private var readInterval = 100L
        private var writeDelay = 0L

        fun isDebug(isDebug: Boolean) = apply { this.isDebug = isDebug }
        fun parser(parser: ((ByteArray) -> List<ByteArray>)?) = apply { this.parser = parser }
        fun readInterval(ms: Long) = apply { readInterval = ms }
        fun writeDelay(ms: Long) = apply { writeDelay = ms }
        fun build() = Options(isDebug, parser, readInterval, writeDelay)
    }
}
