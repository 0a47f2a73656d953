/*
 * Checks runtime permissions and, when any are missing, asks the system for only those. The user's
 * answer arrives later in onRequestPermissionsResult, where permissionGranted interprets it.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    /**
     * @param activity the activity to check permissions
     * @param requestCode an identifier to check this permission in onRequestPermissionsResult()
     * @param permissions an array of permissions
     */
    fun requestPermission(activity:Activity?, requestCode:Int, vararg permissions:String):Boolean{
        var granted = 1
        val permissionsNeeded = ArrayList<String>()

        for (permission in permissions){
            val permissionCheck = ContextCompat.checkSelfPermission(activity!!,permission)
            val hasPermission= permissionCheck == PackageManager.PERMISSION_GRANTED
            // The bitwise and keeps granted at 1 only while every permission so far is held. An
            // empty list leaves it at 1, so the method returns true.
            granted = granted and if(hasPermission) 1 else 0
            if(!hasPermission){
                permissionsNeeded.add(permission)
            }
        }

        if(granted ==1){
            return true
        }else{
            ActivityCompat.requestPermissions(activity!!, permissionsNeeded.toTypedArray(),requestCode)
            // Returns false right after requesting, before the user has answered.
            return false
        }
    }

    fun permissionGranted(requestCode:Int,permissionCode:Int,grantResults:IntArray): Boolean{
        // Only the first grant result is examined.
        return requestCode == permissionCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }
}
