/*
 * Holds the inputs for one injection request: the Android context, the session and chat
 * identifiers, the inject mode, a resumed flag and the prior messages. The constructor replaces
 * null strings with empty ones, a null injectMode with "normal" and a null history with an empty
 * list. ctx and the history list are stored as given.
 */
package net.ai.mt.agent.inject;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import net.ai.mt.model.AgentMsg;

public final class InjectContext {

    public final Context ctx;
    public final String sessionId;
    public final String chatMode;
    public final String injectMode;
    public final boolean resumed;
    public final List<AgentMsg> history;

    /**
     * Used for a fresh request: resumed is false and history is empty.
     */
    public InjectContext(Context ctx, String sessionId, String chatMode, String injectMode) {
        this(ctx, sessionId, chatMode, injectMode, false, null);
    }

    public InjectContext(Context ctx, String sessionId, String chatMode, String injectMode,
                         boolean resumed, List<AgentMsg> history) {
        this.ctx = ctx;
        this.sessionId = sessionId == null ? "" : sessionId;
        this.chatMode = chatMode == null ? "" : chatMode;
        this.injectMode = injectMode == null ? "normal" : injectMode;
        this.resumed = resumed;
        this.history = history == null ? Collections.<AgentMsg>emptyList() : history;
    }
}
