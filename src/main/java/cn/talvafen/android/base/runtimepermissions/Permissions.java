package cn.talvafen.android.base.runtimepermissions;

/**
 * 系统权限申请返回标识
 */
enum Permissions {

    /**
     * The permission got granted
     */
    GRANTED,

    /**
     * The permission got denied by the user
     */
    DENIED,

    /**
     * The permission was not found in {@link android.Manifest.permission}
     */
    NOT_FOUND

}
