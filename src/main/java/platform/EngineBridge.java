/*
 * Declares what an engine-side bridge must provide: a readiness check, a state listener,
 * view-handle attachment and callbacks, sizing and scaling, event dispatch, and track, enable and
 * state settings.
 */
package platform;

import common.EventPayload;

public interface EngineBridge {
    boolean isReady();

    void setListener(StateListener listener);

    long registerCallback(ViewHandle holder);

    void setSize(int width, int height);

    void setScale(int px, double mtRect, double filter);

    void dispatchEvent(PlatformEvent type, EventPayload payload);

    void setTrack(int track);

    void setEnabled(boolean enabled);

    void detach(ViewHandle holder);

    void attach(ViewHandle holder);

    void setState(int state);
}
