package v3;

import android.content.Context;

/**
 * The factory WebViewPigeonHandler.createFactory builds for type codes other than 11.
 */
public final class c_2 implements v3.a_2 {
    public final Context context;
    public final u3.h_2 provider;

    public c_2(Context context, u3.h_2 provider) {
        this.context = context;
        this.provider = provider;
    }
}
