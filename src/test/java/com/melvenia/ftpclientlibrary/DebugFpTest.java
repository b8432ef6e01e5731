package com.melvenia.ftpclientlibrary;

import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DebugFpTest {
    @Test
    public void fp() throws Exception {
        App app = App.getInstance();
        System.out.println("EXT " + Environment.getExternalStorageDirectory() + " canon " + Environment.getExternalStorageDirectory().getCanonicalPath());
        ProviderInfo info = app.getPackageManager().resolveContentProvider(AppConstants.fileProviderAuthority, 128);
        System.out.println("INFO " + info + " meta " + (info == null ? null : info.metaData));
        XmlResourceParser in = info.loadXmlMetaData(app.getPackageManager(), "android.support.FILE_PROVIDER_PATHS");
        int t;
        while ((t = in.next()) != 1) {
            if (t == 2) System.out.println("TAG " + in.getName() + " name=" + in.getAttributeValue(null, "name") + " path=" + in.getAttributeValue(null, "path"));
        }
        try {
            System.out.println("URI " + FileProvider.getUriForFile(app, AppConstants.fileProviderAuthority, new File(app.getCacheDir(), "x")));
        } catch (Exception e) { System.out.println("CACHE FAIL " + e); }
        System.out.println("URI " + FileProvider.getUriForFile(app, AppConstants.fileProviderAuthority, new File(Environment.getExternalStorageDirectory(), "x")));
    }
}
