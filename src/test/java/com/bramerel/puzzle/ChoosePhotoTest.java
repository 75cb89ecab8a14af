/*
 * Robolectric tests for the photo picker. Each test builds ChoosePhotoActivity over pictures made
 * by the inherited photo helper. It then checks the grid adapter, the selected strip m_selList,
 * the chosen list m_puzzleList, the count label and the latest toast. The tests expect the picker
 * to open with the first nine pictures already chosen, to refuse a tenth with the max-selection
 * toast, to need at least two to start the puzzle, and to choose everything again after the
 * storage permission is granted.
 */
package com.bramerel.puzzle;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoosePhotoTest extends TestPhotos {

    static ChoosePhotoActivity picker() {
        return Robolectric.buildActivity(ChoosePhotoActivity.class).setup().get();
    }

    static String count(ChoosePhotoActivity picker) {
        // The label is expected to read as the number followed by the selunit string, for example
        // "9" plus that unit.
        return ((TextView) picker.findViewById(R.id.photo_adel_selnum)).getText().toString().trim();
    }

    static ImageView stripPhoto(ChoosePhotoActivity picker, int index) {
        return (ImageView) picker.m_selList.getChildAt(index).findViewById(R.id.photo_img);
    }

    static void tapGrid(ChoosePhotoActivity picker, int position) {
        GridView grid = picker.findViewById(R.id.photo_adel_plist);
        // Clicks the grid position with no view, passing the position as the id as well.
        grid.performItemClick(null, position, position);
    }

    @Test
    public void gridHoldsImagesOfFolderAndSubFoldersFirstNineChosen() throws Exception {
        // Eight pictures go at the top level. Two more sit in sub folders at depths one and two,
        // one of them with an upper-case extension. The text file must not appear in the grid.
        HashSet<String> images = new HashSet<String>();
        for (int i = 0; i < 8; i++) {
            images.add(photo("p" + i + ".jpg", 40 + 10 * i, 30 + 5 * i, Color.rgb(20 * i, 0, 0)));
        }
        images.add(photo("sub/deeper/q1.png", 50, 70, Color.GREEN));
        images.add(photo("sub/q2.JPEG", 64, 48, Color.BLUE));
        made(new File(DCIM, "notes.txt")).createNewFile();

        ChoosePhotoActivity picker = picker();
        GridView grid = picker.findViewById(R.id.photo_adel_plist);
        HashSet<String> shown = new HashSet<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown.add((String) grid.getAdapter().getItem(i));
        }
        // The grid's items are compared as a set, so their order is not checked here.
        assertEquals(images, shown);
        assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());

        // Of ten pictures only nine are chosen, and they match the first nine grid positions in
        // grid order.
        assertEquals(9, picker.m_selList.getChildCount());
        assertEquals(9, picker.m_puzzleList.size());
        for (int i = 0; i < 9; i++) {
            assertEquals(grid.getAdapter().getItem(i), picker.m_puzzleList.get(i).getUrl());
            assertNotNull(stripPhoto(picker, i).getDrawable());
        }
        assertEquals("9" + picker.getString(R.string.photo_adel_selunit), count(picker));
        // Choosing all at start stops at nine, which leaves the max-selection toast as the latest
        // one.
        assertEquals(picker.getString(R.string.photo_adel_maxsel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsAddToAndTakeOffTheStrip() throws Exception {
        for (int i = 0; i < 10; i++) {
            photo("p" + i + ".png", 30, 30 + i, Color.rgb(0, 20 * i, 0));
        }
        ChoosePhotoActivity picker = picker();
        // Clears the toast from opening, so the check below sees only the tap's toast.
        ShadowToast.reset();
        // Position 9 is the one picture not chosen. With nine already chosen, tapping it adds
        // nothing.
        tapGrid(picker, 9);
        assertEquals(9, picker.m_selList.getChildCount());
        assertEquals(picker.getString(R.string.photo_adel_maxsel), ShadowToast.getTextOfLatestToast());

        // Each click on the first strip photo removes it and moves the next one to index 0, so two
        // clicks take the count from 9 to 7.
        stripPhoto(picker, 0).performClick();
        stripPhoto(picker, 0).performClick();
        assertEquals(7, picker.m_selList.getChildCount());
        assertEquals(7, picker.m_puzzleList.size());
        assertEquals("7" + picker.getString(R.string.photo_adel_selunit), count(picker));

        // Now there is room, so the tapped picture is added at the end of the list, index 7.
        tapGrid(picker, 9);
        assertEquals(8, picker.m_selList.getChildCount());
        assertEquals("8" + picker.getString(R.string.photo_adel_selunit), count(picker));
        GridView grid = picker.findViewById(R.id.photo_adel_plist);
        assertEquals(grid.getAdapter().getItem(9), picker.m_puzzleList.get(7).getUrl());
    }

    @Test
    public void startNeedsTwoPhotosThenOpensPuzzleWithThem() throws Exception {
        String first = photo("a.jpg", 40, 40, Color.RED);
        String second = photo("b.jpg", 40, 40, Color.GREEN);
        ChoosePhotoActivity picker = picker();
        // Both pictures are chosen on opening, and this leaves one.
        stripPhoto(picker, 1).performClick();

        picker.findViewById(R.id.photo_adel_ptbtn).performClick();
        assertEquals(picker.getString(R.string.photo_adel_minsel), ShadowToast.getTextOfLatestToast());
        // Only the storage permission request may be started, no puzzle.
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        // With only one picture chosen the puzzle must not open.
        assertTrue(asked == null || asked.intent.getComponent() == null);

        // Adds the removed picture back.
        tapGrid(picker, 1);
        picker.findViewById(R.id.photo_adel_ptbtn).performClick();
        // The earlier call already took any permission request, so this is the next started
        // activity.
        Intent intent = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(PuzzleActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<ImageInfo> infos = intent.getParcelableArrayListExtra(ChoosePhotoConst.KEY_PUZZLE_IMAGE_INFO_LIST);
        HashSet<String> urls = new HashSet<String>();
        for (ImageInfo info : infos) {
            urls.add(info.getUrl());
        }
        // Compared as sets, since the order of the passed list is not fixed.
        assertEquals(new HashSet<String>(java.util.Arrays.asList(first, second)), urls);
    }

    @Test
    public void grantedPermissionAfterTooFewRefillsTheStripAfresh() throws Exception {
        for (int i = 0; i < 3; i++) {
            photo("g" + i + ".jpg", 30, 30, Color.rgb(0, 0, 60 * i));
        }
        ChoosePhotoActivity picker = picker();
        stripPhoto(picker, 0).performClick();
        stripPhoto(picker, 0).performClick();
        // Leaves one of three pictures chosen and presses start, which asks for the storage
        // permission.
        picker.findViewById(R.id.photo_adel_ptbtn).performClick();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        // The results go back with the picker's own request code, so it treats them as the answer
        // to its request.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        // All three are chosen again, not the one left plus more, so the strip is rebuilt from
        // scratch.
        assertEquals(3, picker.m_puzzleList.size());
        assertEquals(3, picker.m_selList.getChildCount());
        assertEquals("3" + picker.getString(R.string.photo_adel_selunit), count(picker));
    }
}
