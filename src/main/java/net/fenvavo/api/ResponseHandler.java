package net.fenvavo.api;

import i.r;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResponseHandler<T> implements i.d_2<T>
{
    private Function1<? super Throwable, Unit> onFailure;
    private Function1<? super r<T>, Unit> onSuccess;

    @Override
    public void a(final i.b_2<T> call, final r<T> response) {
        final Function1<? super r<T>, Unit> onSuccess = this.onSuccess;
        if (onSuccess != null) {
            onSuccess.invoke(response);
        }
    }

    @Override
    public void a(final i.b_2<T> call, final Throwable throwable) {
        final Function1<? super Throwable, Unit> onFailure = this.onFailure;
        if (onFailure != null) {
            onFailure.invoke(throwable);
        }
    }

    public final void setOnFailure(final Function1<? super Throwable, Unit> onFailure) {
        this.onFailure = onFailure;
    }

    public final void setOnSuccess(final Function1<? super r<T>, Unit> onSuccess) {
        this.onSuccess = onSuccess;
    }
}
