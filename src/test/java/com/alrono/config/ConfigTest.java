/*
 * Robolectric tests of the layer that picks and places dictionary databases: the locale chooser,
 * the chooser factory's shared state, the paths the database factory builds for each storage type,
 * how SD-card paths are joined, and NetUtil's connectivity check. The factories keep their state
 * in statics, so each test sets every value it relies on before asserting.
 */
package com.alrono.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.alrono.dictionary.db.AndroidApkDB;
import com.alrono.dictionary.db.AndroidSdDB;
import com.alrono.dictionary.db.DBChooser;
import com.alrono.dictionary.db.Database;
import com.alrono.dictionary.db.DefaultDBChooser;
import com.alrono.util.NetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The external storage root under Robolectric, used to build the expected paths.
     */
    String sd = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Test
    public void chooserMapsOnlyAddedChineseLocalesAndNamesTheDatabases() {
        // The current locale starts as the id given as the second argument, not one derived from
        // the Taiwan locale.
        DefaultDBChooser chooser = new DefaultDBChooser(Locale.TAIWAN, Database.LOCALE_EN);
        assertEquals(Database.LOCALE_EN, chooser.getCurrentLocale());
        chooser.addLocale(Locale.CHINA);
        chooser.setLocale(Locale.CHINA);
        assertEquals(Database.LOCALE_SC, chooser.getCurrentLocale());
        // Taiwan maps to TC because it was given at construction, while the bare Chinese locale
        // was never added and falls back to LOCALE_EN.
        assertEquals(Database.LOCALE_TC, chooser.getLocaleId(Locale.TAIWAN, false));
        assertEquals(Database.LOCALE_EN, chooser.getLocaleId(Locale.CHINESE, false));
        chooser.removeLocale(Locale.CHINA);
        // After removeLocale, setting China again falls back to English.
        chooser.setLocale(Locale.CHINA);
        assertEquals(Database.LOCALE_EN, chooser.getCurrentLocale());

        // Names and ids are checked separately: both mixed categories are named enen, while the
        // ids of the Chinese categories are the TC types.
        assertEquals("enen", chooser.getDatabaseName(Database.DB_CATEGORY_EN_CH));
        assertEquals("enen", chooser.getDatabaseName(Database.DB_CATEGORY_CH_EN));
        assertEquals(Database.DB_TYPE_TC_TC, chooser.getDatabaseId(Database.DB_CATEGORY_CH_CH));
        assertEquals(Database.DB_TYPE_TC_EN, chooser.getDatabaseId(Database.DB_CATEGORY_CH_EN));
        // CH_CH and EN_EN have no name in this chooser, so each must throw
        // IllegalArgumentException.
        for (int bad : new int[] { Database.DB_CATEGORY_CH_CH, Database.DB_CATEGORY_EN_EN })
            try {
                chooser.getDatabaseName(bad);
                fail();
            } catch (IllegalArgumentException expected) {
            }
    }

    @Test
    public void chooserFactoryMapsLocalesAndResetsTheCurrentChooser() {
        // Indexes 0, Config.DEFAULT_LOCALE and 2 map to China, Taiwan and English; 3 is out of
        // range and gives null.
        assertEquals(Locale.CHINA, DBChooserFactory.getLocale(0));
        assertEquals(Locale.TAIWAN, DBChooserFactory.getLocale(Config.DEFAULT_LOCALE));
        assertEquals(Locale.ENGLISH, DBChooserFactory.getLocale(2));
        assertNull(DBChooserFactory.getLocale(3));
        DBChooser old = DBChooserFactory.getDefaultDBChooser();
        DBChooserFactory.setCurrentDBChooser(DBChooserFactory.getDBChooser(Locale.ENGLISH));
        // reset drops the cached default chooser and makes a new default the current one, undoing
        // the English chooser set just before.
        DBChooserFactory.reset();
        assertNotSame(old, DBChooserFactory.getDefaultDBChooser());
        assertSame(DBChooserFactory.getDefaultDBChooser(), DBChooserFactory.getCurrentDBChooser());
    }

    @Test
    public void databaseFactoryPlacesEachConfigType() {
        // DatabaseFactory keeps its chooser, context, directory and config type in statics, so all
        // four are set before any getInstance.
        DatabaseFactory.setDBChooser(DBChooserFactory.getDefaultDBChooser());
        DatabaseFactory.setUpFileSysContext(ctx);
        DatabaseFactory.setUpFileSysDir("dict.db");
        DatabaseFactory.setConfigType(DatabaseFactory.CONFIG_TYPE_SDCARD);
        // The SD-card type joins the storage root, the directory and the name, adding .idx and
        // .dat.
        assertEquals("idxFile=" + sd + "/dict.db/enen.idx, dataFile=" + sd + "/dict.db/enen.dat",
                DatabaseFactory.getInstance("enen", 0).toString());
        DatabaseFactory.setConfigType(DatabaseFactory.CONFIG_TYPE_APP_DATAFILE);
        // The app data file type puts the same directory under the app's files folder.
        assertEquals("idxFile=/data/data/" + ctx.getPackageName() + "/files/dict.db/enen.idx, dataFile=/data/data/"
                + ctx.getPackageName() + "/files/dict.db/enen.dat", DatabaseFactory.getInstance("enen", 0).toString());
        DatabaseFactory.setUpFileSysDir("/system/lib");
        DatabaseFactory.setConfigType(DatabaseFactory.CONFIG_TYPE_RANDOM_SYSTEM_DIR);
        // The system directory type uses the directory as an absolute path, unchanged.
        assertEquals("idxFile=/system/lib/enen.idx, dataFile=/system/lib/enen.dat", DatabaseFactory.getInstance("enen", 0).toString());
        DatabaseFactory.setConfigType(DatabaseFactory.CONFIG_TYPE_APK);
        Database apk = DatabaseFactory.getInstance("enen", 0);
        assertTrue(apk instanceof AndroidApkDB);
        // APK-backed databases report that they do not support random access files.
        assertFalse(apk.supportRandomAccessFile());
        DatabaseFactory.setConfigType(-1);
        // An unknown config type yields null rather than throwing.
        assertNull(DatabaseFactory.getInstance("enen", 0));
        // Of these three, only TCTC is a valid category.
        assertTrue(DatabaseFactory.isValidDbCategory(Config.DB_TYPE_TCTC));
        assertFalse(DatabaseFactory.isValidDbCategory(Config.DB_TYPE_ENSC));
        assertFalse(DatabaseFactory.isValidDbCategory(Config.DB_TYPE_ENEN));
    }

    @Test
    public void sdDatabaseJoinsDirectoryAndFileName() {
        assertEquals(new File(sd + "/dict/en.idx"), new AndroidSdDB("enen", "dict", "en").getFile(Database.TYPE_IDX));
        // Leading slashes on the directory or the name do not double up in the path.
        assertEquals(new File(sd + "/dict/en.dat"), new AndroidSdDB("enen", "/dict", "/en").getFile(Database.TYPE_DATA));
        // A null directory places the file directly at the storage root.
        assertEquals(new File(sd + "/en.idx"), new AndroidSdDB("enen", null, "en").getFile(Database.TYPE_IDX));
    }

    @Test
    public void netUtilCountsOnlyConnectedNetworks() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected Wi-Fi network, while the mobile network is only
        // connecting.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(NetUtil.isConnected(ctx));
        // Asking about the mobile type alone gives false, because it is still connecting.
        assertFalse(NetUtil.isConnected(ctx, NetUtil.CON_TYPE_MOBILE));
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network at all, the check gives false.
        assertFalse(NetUtil.isConnected(ctx));
    }
}
