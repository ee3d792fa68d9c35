package app.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * A Handler that holds its messages back while its screen is paused: each message
 * that storeMessage() keeps is delivered by resume(), the others are dropped.
 */
public abstract class BaseMessageHandler extends Handler {

    private final ArrayList<Message> pending = new ArrayList<Message>();
    private boolean paused = false;

    public abstract void processMessage(Message msg);

    protected abstract boolean storeMessage(Message msg);

    public final void resume() {
        paused = false;
        while (!pending.isEmpty()) {
            sendMessage(pending.remove(0));
        }
    }

    public final void pause() {
        paused = true;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (!paused) {
            processMessage(msg);
        } else if (storeMessage(msg)) {
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            pending.add(copy);
        }
    }
}
