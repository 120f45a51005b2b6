// Stand-in for XXPermissions' OnPermissionCallback (com.github.getActivity:XXPermissions, not on Maven Central).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
