/*
 * Adapts Retrofit's Callback to two optional Kotlin function slots. onResponse passes the whole
 * Response to the success slot, including HTTP error codes. onFailure passes the Throwable from a
 * network or conversion failure to the failure slot. When a slot is null, that event is dropped.
 */
package net.fenvavo.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResponseHandler<T> implements Callback<T>
{
    private Function1<? super Throwable, Unit> onFailure;
    private Function1<? super Response<T>, Unit> onSuccess;

    @Override
    public void onResponse(final Call<T> call, final Response<T> response) {
        // The field is read once into a local, so a setter running between the null check and the
        // invoke cannot lead to a call on null.
        final Function1<? super Response<T>, Unit> onSuccess = this.onSuccess;
        if (onSuccess != null) {
            onSuccess.invoke(response);
        }
    }

    @Override
    public void onFailure(final Call<T> call, final Throwable throwable) {
        final Function1<? super Throwable, Unit> onFailure = this.onFailure;
        if (onFailure != null) {
            onFailure.invoke(throwable);
        }
    }

    /**
     * Set the slots before the call is enqueued, so that a result arriving early is not missed.
     */
    public final void setOnFailure(final Function1<? super Throwable, Unit> onFailure) {
        this.onFailure = onFailure;
    }

    public final void setOnSuccess(final Function1<? super Response<T>, Unit> onSuccess) {
        this.onSuccess = onSuccess;
    }
}
