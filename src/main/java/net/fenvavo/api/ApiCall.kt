/*
 * Creates a ResponseHandler, runs the caller's block on it so that onSuccess (or its alias
 * onResponse) and onFailure can store callbacks through setOnSuccess and setOnFailure, and then
 * hands the handler to Retrofit's enqueue as the call's callback.
 */
package net.fenvavo.api

import retrofit2.Call
import retrofit2.Response

fun <T> enqueueWith(call: Call<T>, block: ResponseHandler<T>.(ResponseHandler<T>) -> Unit) {
    val responseHandler = ResponseHandler<T>()
    responseHandler.block(responseHandler)
    call.enqueue(responseHandler)
}

@JvmName("enqueueCall")
fun <T> Call<T>.enqueueWith(block: ResponseHandler<T>.(ResponseHandler<T>) -> Unit) = enqueueWith(this, block)

fun <T> ResponseHandler<T>.onSuccess(block: Response<T>.(Response<T>) -> Unit) = setOnSuccess { it.block(it) }

fun <T> ResponseHandler<T>.onResponse(block: Response<T>.(Response<T>) -> Unit) = onSuccess(block)

fun <T> ResponseHandler<T>.onFailure(block: (Throwable) -> Unit) = setOnFailure(block)
