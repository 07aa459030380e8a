package webview;

import android.net.http.SslCertificate;

import java.util.Collections;
import java.util.List;

import messaging.MessageHandler;
import messaging.MessageReply;

/**
 * Serves one SslCertificateDName channel, picked by index (see
 * CommonUtils.setUpSslCertificateChannels): 0 getCName, 1 getDName, 2 getOName, 3 getUName of the
 * distinguished name given as the only argument. The reply is [name part], or the failure as
 * WebViewApi.wrapError encodes it.
 */
public final class SslCertificateHandler implements MessageHandler {
    public final int index;

    /** The names are read from the instance the message carries, so api is not kept. */
    public SslCertificateHandler(WebViewApi api, int index) {
        this.index = index;
    }

    @Override
    public void onMessage(Object message, MessageReply reply) {
        List result;
        try {
            SslCertificate.DName name = (SslCertificate.DName) ((List) message).get(0);
            String value;
            switch (index) {
                case 0:
                    value = name.getCName();
                    break;
                case 1:
                    value = name.getDName();
                    break;
                case 2:
                    value = name.getOName();
                    break;
                default:
                    value = name.getUName();
                    break;
            }
            result = Collections.singletonList(value);
        } catch (Throwable th) {
            result = WebViewApi.wrapError(th);
        }
        reply.L(result);
    }
}
