package app.device;

import functions.ValueMapper;

import platform.ChannelResult;

import core.ResultHolder;

import w4.h0_2;

public final class ErrorResultCallback implements ValueMapper {
    public final int kind; public final Object target;

    public ErrorResultCallback(final int kind, final Object target) { this.kind = kind; this.target = target; }

    @Override
    public final Object apply(final Object v) {
        // Kind 0 treats v as an optional Throwable: null gives result.success(null), otherwise the error
        // "vlc" carries only the simple class name. Other kinds pass holder.value wrapped in h0_2 on
        // to target.
        switch (kind) { case 0:
                Throwable error = (Throwable) v;
                if (error == null) { ((ChannelResult) target).success(null); }
                else { ((ChannelResult) target).error("vlc", error.getClass().getSimpleName(), null); }
                return kotlin.Unit.INSTANCE; default: ValueMapper callback = (ValueMapper) target;
                ResultHolder holder = (ResultHolder) v;
                callback.apply(new h0_2(holder.value));
                return kotlin.Unit.INSTANCE; }
    }
}
