import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * Opens an APK path in the package installer; on API 26+, while the app may not install packages,
 * it opens the unknown-sources settings screen instead.
 */
public class AndroidInstaller{

    public void   OpenAPKFile(String mApkUri,Activity mActivity){
        String mimeDefault = "application/vnd.android.package-archive";

        File apkFile=null;
        if (!TextUtils.isEmpty(mApkUri)) {
            Uri apkUri = Uri.parse(mApkUri);
            apkFile=new File(apkUri.getPath());
        }
        if(apkFile!=null)
        {
            try
            {
                Intent intentInstall = new Intent(Intent.ACTION_VIEW);
                intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager mPackManager=mActivity.getPackageManager();
                String packName=mActivity.getPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority is the package name plus ".fileprovider", so a provider with
                    // exactly that authority must be declared, or getUriForFile throws into the
                    // catch below.
                    Uri puri = FileProvider.getUriForFile(mActivity, packName+".fileprovider", apkFile);
                    intentInstall.setDataAndType(puri,mimeDefault);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                        boolean hasInstallPermission=mPackManager.canRequestPackageInstalls();

                        if(!hasInstallPermission){

                            startInstallPermissionSettingActivity(mActivity);
                            return;
                        }
                    }

                }else{

                    intentInstall.setDataAndType(Uri.fromFile(apkFile),mimeDefault);
                }
                mActivity.startActivity(intentInstall);
            }catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity(Activity mActivity)    {

        String packName=mActivity.getPackageName();

        Intent intent=new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:" + packName));

        mActivity.startActivityForResult(intent,1);
    }
}
