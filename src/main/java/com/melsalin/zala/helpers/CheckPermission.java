/*
 * Checks and requests Android runtime permissions for an Activity and tries to detect when the
 * user has blocked further requests. Three constructors run process at once for a single
 * permission, while the constructor that takes only a request code leaves the permission unset so
 * multiProcess can be used. Permission names are flagged with 1 in shared preferences. A later
 * denial of a flagged name, with no rationale to show, is read as a blocked request and reported
 * through isDNDOn. hasPermission only reports whether the permission was already granted when
 * process ran, because the result of a request arrives in the Activity's
 * onRequestPermissionsResult.
 */
package com.melsalin.zala.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public class CheckPermission {

  private static final String TAG = CheckPermission.class.getSimpleName();
  private String PREF_NAME = "USER_PREFERENCES";
  private String PERM_PREF_NAME = "USER_PREFERENCES";
  /**
   * This default is used by the constructors that take no request code.
   */
  private int requestCode = 49;
  SharedPreferences sharedPreferences;
  SharedPreferences.Editor editor;
  private Context mContext;
  private String mPermission, mMessage = "Please give required permissions";
  private boolean rValue = false, dndOn = false;

  //Constructor without an immediate permission check
  public CheckPermission(Context context, int requestCode) {
    mContext = context;
    this.requestCode = requestCode;
    sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    editor = sharedPreferences.edit();
  }

  //Single Permission Check
  public CheckPermission(Context context, String permission) {
    mContext = context;
    mPermission = permission;
    sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    editor = sharedPreferences.edit();
    process();

  }

  //Single Permission Check with RequestCode
  public CheckPermission(Context context, String permission, int requestCode) {
    mContext = context;
    mPermission = permission;
    this.requestCode = requestCode;
    sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    editor = sharedPreferences.edit();
    process();

  }

  //Single Permission Check with Custom Message
  public CheckPermission(Context context, String permission, String message) {
    mContext = context;
    mPermission = permission;
    mMessage = message;
    sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    editor = sharedPreferences.edit();
    process();

  }

  public Context getContext() {
    return mContext;
  }

  public void setContext(Context context) {
    mContext = context;
  }

  public String getPermission() {
    return mPermission;
  }

  public void setPermission(String permission) {
    mPermission = permission;
  }

  //Custom Message Get and Set Functions
  public String getMessage() {
    return mMessage;
  }

  public void setMessage(String message) {
    mMessage = message;
  }

  //requestCode Get and Set
  public int getREQUEST_CODE_ASK_PERMISSIONS() {
    return requestCode;
  }

  public void setREQUEST_CODE_ASK_PERMISSIONS(int REQUEST_CODE_ASK_PERMISSIONS) {
    this.requestCode = REQUEST_CODE_ASK_PERMISSIONS;
  }

  /**
   * Below M, or when the permission is already granted, it sets rValue and returns. Otherwise it
   * casts mContext to Activity and requests the permission again, leaving rValue false.
   */
  public void process() {

    Log.d(TAG, "IN PROCESS");
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      int hasCurrentPermission = ContextCompat.checkSelfPermission(mContext, mPermission);
      if (hasCurrentPermission != PackageManager.PERMISSION_GRANTED) {
        // The rationale check is false both before the first request and after the user blocks
        // requests. The stored flag tells these apart: the first pass finds 0 and writes 1, and a
        // later pass finds 1 and sets dndOn.
        if (!ActivityCompat
            .shouldShowRequestPermissionRationale((Activity) mContext, mPermission)) {
          //Asked before without a rationale: the user chose not to be asked again
          if (sharedPreferences.getInt(mPermission, 0) == 1) {
            dndOn = true;
          }
          editor.putInt(mPermission, 1);
          // apply writes asynchronously and commit writes synchronously; both store the same edit.
          editor.apply();
          editor.commit();
        }
        ActivityCompat
            .requestPermissions((Activity) mContext, new String[]{mPermission}, requestCode);
        Log.d(TAG, "Checking the permission");

      }
      else {
        rValue = true;
      }
    }
    else {
      rValue = true;
    }
  }

  /**
   * Flags every name in the array with 1, granted or not, then requests the whole array only if at
   * least one permission is denied. rValue is never set here, so hasPermission keeps its earlier
   * value.
   */
  public void multiProcess(String[] permission) {
    int permission_dnd = 0;
    for (String permission_ : permission) {
      int hasCurrentPermission = ActivityCompat.checkSelfPermission(mContext, permission_);
      if (hasCurrentPermission != PackageManager.PERMISSION_GRANTED) {
        if (!ActivityCompat
            .shouldShowRequestPermissionRationale((Activity) mContext, permission_)) {
          if (sharedPreferences.getInt(permission_, 0) == 1) {
            permission_dnd++;
          }
        }
      }
      editor.putInt(permission_, 1);
    }
    editor.commit();
    editor.apply();

    // dndOn is set only when every permission counted. Two permissions where one still offers a
    // rationale give 1, not 2, so dndOn is not set. An empty array gives 0 == 0 and does set it.
    if (permission.length == permission_dnd) {
      dndOn = true;
    }

    if (!hasPermissions(mContext, permission)) {
      ActivityCompat.requestPermissions((Activity) mContext, permission, requestCode);
    }
  }

  /**
   * Returns true below M, or when context or permissions is null, without checking anything.
   * Otherwise it returns false at the first denied permission.
   */
  public boolean hasPermissions(Context context, String... permissions) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
        && context != null && permissions != null) {
      for (String permission : permissions) {
        if (ActivityCompat.checkSelfPermission(context, permission)
            != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }

  public boolean hasPermission() {  //Custom Function to return permission
    return rValue;
  }

  /**
   * The Cancel button has no listener, so it only closes the dialog.
   */
  private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
    new AlertDialog.Builder(mContext)
        .setMessage(message)
        .setPositiveButton("OK", okListener)
        .setNegativeButton("Cancel", null)
        .create()
        .show();
  }

  public boolean isDNDOn() {
    return dndOn;
  }

}
