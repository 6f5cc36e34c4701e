/* Stand-in for Paper API org.bukkit.event.EventException (1.21.11): thrown by an EventExecutor. */
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable throwable) {
        super(throwable);
    }

    public EventException(String message) {
        super(message);
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }
}
