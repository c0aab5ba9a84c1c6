/*
 * Static helpers for environment checks. checkNetwork combines a user-consent flag, a cached
 * permission check and the active network's state, and getActiveNetworkType maps the network type
 * to a small code. On one manufacturer's devices from Android 6.0, the permission helpers check
 * the app op together with the runtime grant; elsewhere they use PermissionChecker alone.
 * Permissions listed as newer than the running API level are skipped. The rest are small utilities
 * for class lookup, stream closing, dp conversion and package lookup.
 */
package com.duapps.ad.video.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

/**
 * 系统/网络信息工具集(配置信息/标示信息等)
 */
public class VideoSDKUtils {
    /** 用户是否同意联网，不同意时网络检查始终返回false */
    public static boolean hasUserConsent = true;
    /**
     * Maps a permission to the API level it first exists on; a permission with no entry counts as
     * present on every level.
     */
    private static final HashMap<String, Integer> MIN_SDK_PERMISSIONS = new HashMap<String, Integer>(8);

    /**
     * Caches only a positive result: once true it is never rechecked, while false is re-evaluated
     * on each call.
     */
    private static boolean hasNetPerm = false;

    /**
     * 检查给定名称的类对象是否存在
     *
     * @param className class的全名称
     * @return 如果找到返回true，否则返回false
     */
    public static boolean checkClassExist(String className) {
        boolean isClassExist = false;
        try {
            // Errors other than ClassNotFoundException, such as a failing static initializer,
            // propagate to the caller.
            Class.forName(className);
            isClassExist = true;
        } catch (ClassNotFoundException ignored) {
        }
        return isClassExist;
    }

    public static boolean checkNetwork(Context context) {

        boolean result = false;
        try {
            if (!hasUserConsent) {
                return false;
            }
            if (!hasNetworkPermission(context)) {
                return false;
            }
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = null;
            if (connectivity != null) {
                info = connectivity.getActiveNetworkInfo();
            }
            result = (info != null && info.isConnectedOrConnecting());
        } catch (Exception e) {
            // Any failure, for example a null context, yields false.
            e.printStackTrace();
        }
        return result;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    public static int dip2px(Context context, float dpVal) {
        // Adding 0.5 before truncating rounds to the nearest value for non-negative input: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /* 获取当前联网类型 */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                int type = info.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    return 1;
                }else if (type == ConnectivityManager.TYPE_MOBILE) {
                    return 2;
                }
            }
        }
        // 0 covers no connectivity service, no active network, and any type other than Wi-Fi or
        // mobile.
        return 0;
    }

    /** 判断是否有联网权限 */
    private static boolean hasNetworkPermission(Context context) {
        if (!hasNetPerm) {
            // INTERNET goes through the batch check, which first skips permissions not on this API
            // level, while ACCESS_NETWORK_STATE is checked directly.
            hasNetPerm = hasSelfPermissions(context, Manifest.permission.INTERNET)// 是否有联网权限
                    && hasSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);// 是否能获取联网状态
        }
        return hasNetPerm;
    }

    private static boolean hasSelfPermission(Context context, String permission) {
        boolean r = false;
        // On devices from the manufacturer named here running Android 6.0 or later, the check also
        // requires the matching app op to be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M// android 6.0以上
                && ("Xiaomi").equalsIgnoreCase(Build.MANUFACTURER)) {
            r = hasSelfPermissionForXiaomi(context, permission);
        } else {
            try {
                // A RuntimeException from the checker is swallowed and leaves the result false.
                r = PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            } catch (RuntimeException e) {
            }
        }
        return r;
    }

    private static boolean hasSelfPermissionForXiaomi(Context context, String permission) {
        String permissionToOp = AppOpsManagerCompat.permissionToOp(permission);
        // No runtime grant is checked in that case.
        if (permissionToOp == null) { // in case of normal permissions (e.g. INTERNET)
            return true;
        }
        // noteOp also records the access against this app's uid and package.
        int noteOp = AppOpsManagerCompat.noteOp(context, permissionToOp, Process.myUid(), context.getPackageName());
        return noteOp == AppOpsManagerCompat.MODE_ALLOWED && PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** 批量权限检查 */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // An empty list passes, and the first denied permission ends the loop with false.
        for (String permission : permissions) {
            if (permissionExists(permission) && !hasSelfPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /** 通过包名判断是否安装 */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        // A null context or an empty package name counts as not installed, as does any lookup
        // failure.
        if (context != null && !TextUtils.isEmpty(packageName)) {
            final PackageManager packageManager = context.getPackageManager();
            try {
                packageManager.getPackageInfo(packageName, 0);
                isInstalled = true;
            } catch (Exception e) {
            }
        }
        return isInstalled;
    }

    private static boolean permissionExists(String permission) {
        Integer minSdk = MIN_SDK_PERMISSIONS.get(permission);
        return null == minSdk || Build.VERSION.SDK_INT >= minSdk.intValue();
    }
}
