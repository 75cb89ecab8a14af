/*
 * Checks the rules behind the puzzle screen without running its screens: ImageInfo through a
 * Parcel, which clip regions a TemplateInfo keeps, template loading from given JSON and from the
 * real assets, save type and path defaults, image writing and image name matching. The activities
 * are only built with get(), so onCreate never runs and any field the code needs, such as mAssets,
 * is set by hand.
 */
package com.bramerel.puzzle;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on, where a fault would not show at once. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A fresh folder for each test, removed after it.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void imageInfoKeepsEverythingButItsStripViewThroughAParcel() {
        ImageInfo info = new ImageInfo();
        // No image view and a strip view that is set: the copy must report view id -1 and no strip
        // view, so views do not cross the parcel.
        info.setImgView(null);
        info.setFlag(-1);
        info.setUrl("/sdcard/DCIM/a.jpg");
        // Two statuses, indices 0 and 1, must come back with equal centre, degree and scale,
        // compared exactly.
        info.setStatus(0, 10, 20, 30, 0.5f, -1);
        info.setStatus(1, 40, 50, 60, 2f, -1);
        // Only index 1 is marked as not first; index 0 must still read as first after the copy.
        info.setFirstEnter(1, false);
        info.setSelListItem(new android.view.View(Robolectric.buildActivity(android.app.Activity.class).get()));

        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // The read must start from the beginning of what was written.
        parcel.setDataPosition(0);
        ImageInfo copy = ImageInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(-1, copy.getImgViewId());
        assertEquals(-1, copy.getFlag());
        assertEquals("/sdcard/DCIM/a.jpg", copy.getUrl());
        for (int i = 0; i < 2; i++) {
            ImageStatus s = info.getStatus(i), c = copy.getStatus(i);
            assertArrayEquals(new float[] {s.getCenterX(), s.getCenterY(), s.getDegree(), s.getScale()},
                    new float[] {c.getCenterX(), c.getCenterY(), c.getDegree(), c.getScale()}, 0);
        }
        assertTrue(copy.isFirstEnter(0));
        assertFalse(copy.isFirstEnter(1));
        assertNull(copy.getSelListItem());
    }

    /**
     * Pairs a flat list of x, y values into points; an odd count would throw at xy[i + 1].
     */
    private static ArrayList<PointF> points(float... xy) {
        ArrayList<PointF> list = new ArrayList<PointF>();
        for (int i = 0; i < xy.length; i += 2) {
            list.add(new PointF(xy[i], xy[i + 1]));
        }
        return list;
    }

    @Test
    public void templateDropsRegionsOfTooFewPointsOrNoArea() {
        TemplateInfo tp = new TemplateInfo(0, "t", 2, 600, 900);
        // Two points are too few, (0,0)-(5,0)-(9,0) and (3,3)-(3,8)-(3,1) each lie on one line and
        // have no area, so only the last triangle is kept; its bounds run from the smallest to the
        // largest x and y, 20, 10 to 90, 70.
        tp.addClipRegion(points(0, 0, 100, 100));
        tp.addClipRegion(points(0, 0, 5, 0, 9, 0));
        tp.addClipRegion(points(3, 3, 3, 8, 3, 1));
        tp.addClipRegion(points(50, 10, 90, 40, 20, 70));
        assertEquals(1, tp.getClips().size());
        assertEquals(new android.graphics.RectF(20, 10, 90, 70), tp.getRect(0));
        // An index past the end or below zero yields null rather than throwing.
        assertNull(tp.getRect(1));
        assertNull(tp.getRect(-1));
    }

    /** A puzzle screen reading the given template file; not started. */
    public static class JsonPuzzle extends PuzzleActivity {
        /**
         * Returned by the overridden reader whatever file name or assets it is given.
         */
        String mJson;

        @Override
        protected String LoadJsonFile(String sFName, android.content.res.AssetManager amInStream) {
            return mJson;
        }
    }

    @Test
    public void loadTemplateKeepsOnlyTheCountsTemplatesWithRegions() {
        JsonPuzzle puzzle = Robolectric.buildActivity(JsonPuzzle.class).get();
        String triangle = "[{\"x\":0,\"y\":0},{\"x\":10,\"y\":0},{\"x\":10,\"y\":10}]";
        String line = "[{\"x\":0,\"y\":0},{\"x\":10,\"y\":0},{\"x\":20,\"y\":0}]";
        // Entry a is of type 3 and is dropped for count 2, and b's only region lies on one line
        // and is dropped. c, with width 0 and height −5, is expected to come out at 960 by 1080,
        // and d keeps 300 by 400. For count 4 no entry matches, leaving an empty list and
        // INVALID_TEMP_INDEX.
        puzzle.mJson = "[{\"type\":3,\"thumb\":\"a\",\"width\":1,\"height\":1,\"clips\":[" + triangle + "]},"
                + "{\"type\":2,\"thumb\":\"b\",\"width\":0,\"height\":-5,\"clips\":[" + line + "]},"
                + "{\"type\":2,\"thumb\":\"c\",\"width\":0,\"height\":-5,\"clips\":[" + triangle + "," + triangle + "]},"
                + "{\"type\":2,\"thumb\":\"d\",\"width\":300,\"height\":400,\"clips\":[" + triangle + "]}]";
        puzzle.LoadTemplate(2);
        assertEquals(2, puzzle.mTemplateInfos.size());
        assertEquals(0, puzzle.mSelTempIndex);
        assertEquals(960, puzzle.mTemplateInfos.get(0).getDesignWidth());
        assertEquals(1080, puzzle.mTemplateInfos.get(0).getDesignHeight());
        assertEquals(2, puzzle.mTemplateInfos.get(0).getClips().size());
        assertEquals(400, puzzle.mTemplateInfos.get(1).getDesignHeight());

        puzzle.LoadTemplate(4);
        assertEquals(0, puzzle.mTemplateInfos.size());
        assertEquals(PuzzleActivity.INVALID_TEMP_INDEX, puzzle.mSelTempIndex);
    }

    @Test
    public void everyCountThePickerAllowsHasTwoTemplatesWithASlotPerPhoto() {
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class).get();
        // With onCreate not run, mAssets is set by hand so LoadTemplate reads the shipped template
        // file; every count from 2 to MAX_SELECTED_ALLOW inclusive is tried.
        puzzle.mAssets = puzzle.getAssets();
        for (int count = 2; count <= ChoosePhotoActivity.MAX_SELECTED_ALLOW; count++) {
            puzzle.LoadTemplate(count);
            assertTrue(puzzle.mTemplateInfos.size() >= 2);
            for (TemplateInfo tp : puzzle.mTemplateInfos) {
                assertEquals(count, tp.getClips().size());
            }
        }
    }

    @Test
    public void saveTypeAndPathFallBackToPngUnderExternalStorage() {
        Bundle data = new Bundle();
        // A null bundle or an empty type both fall back to png.
        assertEquals("png", PuzzleActivity.getSaveType(null));
        data.putString(ChoosePhotoConst.KEY_PUZZLE_SAVE_IMAGE_TYPE, "");
        assertEquals("png", PuzzleActivity.getSaveType(data));
        data.putString(ChoosePhotoConst.KEY_PUZZLE_SAVE_IMAGE_TYPE, "jpg");
        assertEquals("jpg", PuzzleActivity.getSaveType(data));

        // A null bundle or null type gives no path; without a path extra the default is Puzzle/PT
        // plus the type's ending under external storage, and a given path wins even when its
        // ending differs from the type.
        assertNull(PuzzleActivity.getSavePath(null, "png"));
        assertNull(PuzzleActivity.getSavePath(data, null));
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Puzzle/PT.jpg",
                PuzzleActivity.getSavePath(data, "jpg"));
        data.putString(ChoosePhotoConst.KEY_PUZZLE_PATH_SAVE, "/sdcard/x/y.png");
        assertEquals("/sdcard/x/y.png", PuzzleActivity.getSavePath(data, "jpg"));
    }

    @Test
    public void saveImageTakesItsFormatFromTheEndingAndNeverOverwrites() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        File png = new File(mFolder.getRoot(), "new/dir/a.png");
        File jpg = new File(mFolder.getRoot(), "b.JPG");
        // The missing parent folders new/dir must be made; PNG files open with byte 0x89 and JPEG
        // with 0xFF, and the capital .JPG ending still writes JPEG.
        assertTrue(PuzzleActivity.saveImage(bmp, png.getPath()));
        assertTrue(PuzzleActivity.saveImage(bmp, jpg.getPath()));
        assertEquals((byte) 0x89, Files.readAllBytes(png.toPath())[0]);
        assertEquals((byte) 0xFF, Files.readAllBytes(jpg.toPath())[0]);

        byte[] before = Files.readAllBytes(png.toPath());
        // Writing to an existing file returns false and leaves its bytes unchanged; a null bitmap
        // or an empty path also returns false.
        assertFalse(PuzzleActivity.saveImage(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888), png.getPath()));
        assertTrue(Arrays.equals(before, Files.readAllBytes(png.toPath())));
        assertFalse(PuzzleActivity.saveImage(null, jpg.getPath()));
        assertFalse(PuzzleActivity.saveImage(bmp, ""));
    }

    @Test
    public void imageFileTestGoesByTheLastEndingInAnyCase() {
        // The ending is matched in any case and only the last one counts, so g.txt.png passes and
        // b.png.txt fails; the bare name gif is expected to pass, while jpgx and d.jp fail.
        for (String name : new String[] {"a.jpg", "b.JPEG", "c.Png", "d.bmp", "e.gif", "f.webp", "g.txt.png", "gif"}) {
            assertTrue(name, ChoosePhotoActivity.IsValidImageFile(name));
        }
        for (String name : new String[] {"a.txt", "b.png.txt", "c.", "jpgx", "d.jp"}) {
            assertFalse(name, ChoosePhotoActivity.IsValidImageFile(name));
        }
    }
}
