/*
 * Checks the extension classes against a Main activity built by Robolectric. It tests that the
 * launcher intent resolves to Main and the loader hands out that same activity, and that screen
 * size and package name come from the device configuration. It also tests that mpEmail turns its
 * four fields into a send intent, and that mpFile.renameDir answers each failure with its own
 * negative code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import ru.melteria.digest.Main;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Each test gets a fresh directory, deleted afterwards, so a rename never meets another test's
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Main activity;

    @Before
    public void start() {
        // setup() runs Main through onCreate, where LoaderActivity stores it in m_Activity, so
        // each test starts with that activity in place.
        activity = Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void launcherStartsMainAndHandsItToTheExtensions() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        assertSame(activity, LoaderActivity.m_Activity);
        assertSame(activity, LoaderAPI.getActivity());
    }

    /**
     * The qualifiers fix a 400 by 700 dp portrait screen at mdpi, where one dp is one pixel, so
     * width and height come back as 400 and 700.
     */
    @Test
    @Config(qualifiers = "w400dp-h700dp-port-mdpi")
    public void funcGivesScreenSizeAndPackage() {
        mpAndroidFunc func = new mpAndroidFunc();
        assertEquals(400, func.mpAndroidFuncGetScreenWidth());
        assertEquals(700, func.mpAndroidFuncGetScreenHeight());
        assertEquals("ru.melteria.digest", func.mpAndroidFuncGetPackageName());
    }

    @Test
    public void emailComposeSendsTheFields() {
        assertEquals(0, new mpEmail().mpEmailCompose("a@example.com", "Digest", "<b>News</b>", "/sdcard/a.pdf"));
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/html", sent.getType());
        assertArrayEquals(new String[] {"a@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Digest", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("News", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals("file:///sdcard/a.pdf", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void emailComposeLeavesEmptyFieldsOutAndFailsWithoutMailApp() {
        assertEquals(0, new mpEmail().mpEmailCompose("", "", "", ""));
        // With every field empty, the started intent carries no extras at all, so empty strings
        // are left out rather than sent.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity().getExtras());
        // From here on, startActivity throws when no activity handles the intent, which
        // mpEmailCompose must report as -1.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(-1, new mpEmail().mpEmailCompose("a@example.com", "", "", ""));
    }

    @Test
    public void renameDirRenames() throws Exception {
        File src = folder.newFolder("src");
        File dst = new File(folder.getRoot(), "dst");
        // Source and destination travel as one string joined by a colon, and 0 means the rename
        // succeeded.
        assertEquals(0, mpFile.renameDir(src + ":" + dst));
        assertEquals(false, src.exists());
        assertEquals(true, dst.isDirectory());
    }

    @Test
    public void renameDirErrors() throws Exception {
        File src = folder.newFolder("src");
        File file = folder.newFile("file");
        // Expected codes are -5 without a colon, -2 when the source is missing or is a plain file,
        // -3 when the destination already exists, and -4 when the destination's parent directory
        // does not exist.
        assertEquals(-5, mpFile.renameDir(src.getPath()));
        assertEquals(-2, mpFile.renameDir(new File(folder.getRoot(), "none") + ":" + folder.getRoot() + "/x"));
        assertEquals(-2, mpFile.renameDir(file + ":" + folder.getRoot() + "/x"));
        assertEquals(-3, mpFile.renameDir(src + ":" + file));
        assertEquals(-4, mpFile.renameDir(src + ":" + folder.getRoot() + "/no/such/parent"));
    }
}
