/*
 * Immutable result for one runtime permission: its name and whether it was granted. Two results
 * are equal only when both name and grant state match, and hashCode mixes the same two fields as
 * name.hashCode() * 31 plus 1 when granted, keeping it consistent with equals.
 */
package cn.norvofen.bigcaption.permission;

public class Permission {
    public final boolean granted;
    public final String name;

    public Permission(String permissionName, boolean isGranted) {
        name = permissionName;
        granted = isGranted;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            Permission permission = (Permission)obj;
            if (granted != permission.granted) {
                return false;
            }
            return name.equals(permission.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + (granted ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + '\'' + ", granted=" + granted + '}';
    }
}
