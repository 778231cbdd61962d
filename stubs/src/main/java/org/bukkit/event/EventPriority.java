// Stand-in for the server API's EventPriority; handlers run in the order they were registered.
package org.bukkit.event;

public enum EventPriority {
    NORMAL
}
