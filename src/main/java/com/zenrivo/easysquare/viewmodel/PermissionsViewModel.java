/*
 * Publishes a list of permission names as LiveData, starting empty. Each addPermissions call
 * rebuilds the list from the permissions currently granted to a fixed package name, then appends
 * the given name.
 */
package com.zenrivo.easysquare.viewmodel;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

public class PermissionsViewModel extends AndroidViewModel
{
    private final MutableLiveData<List<String>> permissions = new MutableLiveData<>();

    @SuppressWarnings("ConstantConditions")
    public PermissionsViewModel(Application application)
    {
        super(application);

        permissions.setValue(new ArrayList<>());
    }


    /**
     * Names added earlier survive only if they are granted by now, and a name that is already
     * granted ends up in the list twice.
     */
    public void addPermissions(String permission)
    {
        List<String> permissionsList = getGrantedPermissions();

        permissionsList.add(permission);
        permissions.setValue(permissionsList);
    }

    public LiveData<List<String>> getPermissions()
    {
        return permissions;
    }


    /**
     * Returns granted names by testing the REQUESTED_PERMISSION_GRANTED bit of each flag, which
     * sits at the same index as its name in requestedPermissions. On any exception the names
     * gathered before it are returned, none if the package lookup itself failed.
     */
    private List<String> getGrantedPermissions()
    {
        List<String> permissionsList = new ArrayList<>();

        /*
        If PackageManager.GET_PERMISSIONS is ignored,  pi.requestedPermissionsFlags could be null, so
        a null pointer exception occours.

        Entry pi.requestedPermissionsFlags entry is indicates flag REQUESTED_PERMISSION_GRANTED
        if permission granted
         */
        try
        {
            PackageInfo pi = getApplication().getPackageManager().getPackageInfo("com.easysquare.live.immosupport", PackageManager.GET_PERMISSIONS);
            for(int i = 0; i < pi.requestedPermissions.length; i++)
            {
                if((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                    permissionsList.add(pi.requestedPermissions[i]);
            }
        }
        catch(Exception e)
        {
            /*
            Exception occurred, return permissionList unchanged
             */
        }

        return permissionsList;
    }

}
