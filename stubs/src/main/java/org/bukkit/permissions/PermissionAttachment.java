// Stand-in for the server API's PermissionAttachment.
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Map;

public final class PermissionAttachment {
    private final Map<String, Boolean> permissions = new HashMap<>();

    public void setPermission(String name, boolean value) {
        this.permissions.put(name, value);
    }

    public Map<String, Boolean> getPermissions() {
        // Returns the live map; Bukkit returns a copy.
        return this.permissions;
    }
}
