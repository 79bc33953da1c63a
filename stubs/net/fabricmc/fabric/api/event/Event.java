// Stand-in for Fabric API's event: keeps its handlers in order and hands the game one invoker
// that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> handlers = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(Collections.unmodifiableList(this.handlers));
    }

    public void register(T handler) {
        this.handlers.add(handler);
    }

    public T invoker() {
        return this.invoker;
    }

    public int handlerCount() {
        return this.handlers.size();
    }
}
