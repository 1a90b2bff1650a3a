/*
 * Shared Base64 flag: NO_WRAP output has no line breaks.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Base64

object KsfUtils {
    const val BASE64_FLAG = Base64.NO_WRAP
}
