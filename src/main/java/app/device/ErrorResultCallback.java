package app.device;

import j5.l_2;
import platform.k_2;
import w4.h0_2;

public final class ErrorResultCallback implements l_2 {
    public final int kind; public final Object target;

    public ErrorResultCallback(final int kind, final Object target) { this.kind = kind; this.target = target; }

    @Override
    public final Object c(final Object v) {
        // Kind 0 treats v as an optional Throwable: null gives result.d(null), otherwise the error
        // "vlc" carries only the simple class name. Other kinds pass holder.m wrapped in h0_2 on
        // to target.
        switch (kind) { case 0:
                Throwable error = (Throwable) v;
                if (error == null) { ((k_2) target).d(null); }
                else { ((k_2) target).a("vlc", error.getClass().getSimpleName(), null); }
                return y4.g_2.a; default: l_2 callback = (l_2) target;
                y4.d_2 holder = (y4.d_2) v;
                callback.c(new h0_2(holder.m));
                return y4.g_2.a; }
    }
}
