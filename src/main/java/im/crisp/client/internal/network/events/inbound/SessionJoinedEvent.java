package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

/**
 * The chat session that a website's chat joined.
 */
public final class SessionJoinedEvent {

    @NonNull
    private final String sessionId;

    public SessionJoinedEvent(@NonNull final String sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }
}
