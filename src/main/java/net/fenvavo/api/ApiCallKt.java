package net.fenvavo.api;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ApiCallKt {
    public static final <T> void enqueueWith(final i.b_2<T> call, final Function1<? super ResponseHandler<T>, Unit> block) {
        final ResponseHandler<T> responseHandler = new ResponseHandler<>();
        block.invoke(responseHandler);
        call.a(responseHandler);
    }
}
