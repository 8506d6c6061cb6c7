/* Stand-in for the Bukkit API's PermissionAttachment: the nodes it sets on its player. Not the real API. */
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Map;

public class PermissionAttachment {

    private final Map<String, Boolean> permissions = new HashMap<>();

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }
}
