/*
 * Reads a Ktor HttpResponse body on a background coroutine and passes the result to a callback
 * instead of returning it. Each function launches in its own new scope on Dispatchers.Default, so
 * the caller returns at once and the callback runs later on a worker thread. Any failure is passed
 * as the second argument, with a null value.
 */
package org.norredex.supabase

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.utils.io.readBuffer
import io.ktor.utils.io.core.readFully
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

fun HttpResponse.toBuffer(callback: (java.nio.ByteBuffer?, Exception?) -> Void?){
    val scope=CoroutineScope(Dispatchers.Default+ Job())
    scope.launch {
        try {
            val length=this@toBuffer.contentLength()
            // A response without a Content-Length header gets two nulls: no buffer and no error.
            if(length==null){
                callback(null,null)
                return@launch
            }
            // The direct buffer is sized to the declared length, and the channel is read into it.
            val value = java.nio.ByteBuffer.allocateDirect(length.toInt())
            this@toBuffer.bodyAsChannel().readBuffer().readFully(value)
            callback(value,null)
        }catch (x:Exception){
            callback(null,x)
        }
    }

}
fun HttpResponse.toJSON( callback:(JsonElement?,Exception?)->Void?){
    val scope=CoroutineScope(Dispatchers.Default+ Job())
    scope.launch {
        try {
            // The body is first decoded as a JsonArray. If that throws, the second attempt decodes
            // it as a JsonObject, and only that attempt's exception is reported.
            callback(this@toJSON.body<JsonArray>(),null)
            return@launch
        }catch (e:Exception){
            // Not an array; fall back to reading the body as an object
        }
        try {
            callback(this@toJSON.body<JsonObject>(),null)
        }catch (x:Exception){
            callback(null,x)
        }

    }
}
fun HttpResponse.toText(callback: (String?, Exception?) -> Void?){
    val scope=CoroutineScope(Dispatchers.Default+ Job())
    scope.launch {
        try {
            val value=this@toText.bodyAsText()
            callback(value,null)
        }catch (x:Exception){
            callback(null,x)
        }
    }

}
