/*
 * Drives the puzzle screen end to end under Robolectric. Each test first makes solid-coloured
 * photos and lets the picker send them on through puzzleIntent. Most tests then build the puzzle
 * screen from the delivered intent and wait until every photo view is shown. They press buttons,
 * dispatch raw touch events to the puzzle area, or pass results between screens with answer, and
 * check template placement, gestures, background choice, saving and reselection. mPicker is set by
 * puzzleIntent, so that call must come first in any test that later answers back to the picker.
 */
package com.bramerel.puzzle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest extends TestPhotos {
    /**
     * One colour per photo index: photo "p" + i gets COLORS[i], and the save test maps a view back
     * to its colour through that digit, so five colours cap a test at five photos.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};
    /**
     * The size every test photo is made at; handle uses these as the unscaled extents, so they
     * must match what photo is given.
     */
    private static final int PHOTO_W = 60, PHOTO_H = 50;

    /**
     * Set by puzzleIntent; later tests answer the puzzle's result back to it and read its grid and
     * strip lists.
     */
    private ChoosePhotoActivity mPicker;

    /** Makes count photos; the picker chooses all, less the strip's last ones past keep. */
    private Intent puzzleIntent(int count, int keep) throws Exception {
        // count above COLORS.length would throw ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < count; i++) {
            photo("p" + i + ".jpg", PHOTO_W, PHOTO_H, COLORS[i]);
        }
        mPicker = ChoosePhotoTest.picker();
        // Each click at strip position keep is expected to take that entry off, so the loop ends
        // with exactly keep left; for example count 5 and keep 3 clicks position 3 twice, and keep
        // at or above count clicks nothing.
        while (mPicker.m_selList.getChildCount() > keep) {
            ChoosePhotoTest.stripPhoto(mPicker, keep).performClick();
        }
        // Confirming starts the puzzle screen for a result; its intent is read from the picker's
        // shadow and passed through delivered before use.
        mPicker.findViewById(R.id.photo_adel_ptbtn).performClick();
        return delivered(shadowOf(mPicker).getNextStartedActivityForResult().intent);
    }

    private PuzzleActivity puzzle(Intent intent, int photos) throws Exception {
        // setup runs create, start and resume, but the photos are laid out later, hence the wait.
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();
        waitUntilLaid(puzzle, photos);
        return puzzle;
    }

    /**
     * Done only when exactly photos views exist and all are VISIBLE; an empty area passes the
     * visibility loop and then fails the count check.
     */
    private static void waitUntilLaid(final PuzzleActivity puzzle, final int photos) throws Exception {
        waitUntil(() -> {
            for (SingleTouchView view : photos(puzzle)) {
                if (view.getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
            return photos(puzzle).size() == photos;
        });
    }

    /**
     * Every child of the puzzle area is cast to SingleTouchView, so a child of any other type
     * would throw ClassCastException.
     */
    private static ArrayList<SingleTouchView> photos(PuzzleActivity puzzle) {
        ArrayList<SingleTouchView> views = new ArrayList<SingleTouchView>();
        for (int i = 0; i < puzzle.mPuzzleArea.getChildCount(); i++) {
            views.add((SingleTouchView) puzzle.mPuzzleArea.getChildAt(i));
        }
        return views;
    }

    /** The index of the template at whose slot centres the photos stand, in child order; -1 for none. */
    private static int template(PuzzleActivity puzzle) {
        // A template fits only when its type equals the child count and child i stands at slot i's
        // centre scaled from design size to area size, within half a pixel; for example a slot
        // centre x of 300 on a 960 design width over a 480 wide area expects x 150. The first
        // template that fits is returned.
        PuzzleAreaLayout area = puzzle.mPuzzleArea;
        for (int t = 0; t < puzzle.mTemplateInfos.size(); t++) {
            TemplateInfo tp = puzzle.mTemplateInfos.get(t);
            boolean stands = tp.getType() == area.getChildCount();
            for (int i = 0; stands && i < area.getChildCount(); i++) {
                RectF slot = tp.getRect(i);
                PointF center = ((SingleTouchView) area.getChildAt(i)).getCenterPoint();
                stands = Math.abs(center.x - slot.centerX() * area.getWidth() / tp.getDesignWidth()) < 0.5f
                        && Math.abs(center.y - slot.centerY() * area.getHeight() / tp.getDesignHeight()) < 0.5f;
            }
            if (stands) {
                return t;
            }
        }
        return -1;
    }

    private static void touch(View target, int action, float x, float y) {
        // Down time and event time are the same instant and meta state is 0; the event is recycled
        // after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * One MOVE jumps straight to the end point, so the gesture code sees a single step before the
     * pause.
     */
    private static void drag(View target, PointF from, PointF to) {
        touch(target, MotionEvent.ACTION_DOWN, from.x, from.y);
        touch(target, MotionEvent.ACTION_MOVE, to.x, to.y);
        touch(target, MotionEvent.ACTION_UP, to.x, to.y);
        pause();
    }

    private static void tap(View target, PointF at) {
        // A tap is a drag of zero length: DOWN, MOVE and UP at one point, then the pause.
        drag(target, at, at);
    }

    /** The corner handle: the photo's bottom right, turned and scaled about its centre. */
    private static PointF handle(SingleTouchView view) {
        // Rotates the half extents (dx, dy) about the centre: x adds dx cos − dy sin, y adds dx
        // sin + dy cos. A mirrored photo negates dx; for example scale 1, 0 degrees and no mirror
        // put the handle at the centre plus (30, 25).
        double rad = Math.toRadians(view.getDegree());
        float dx = (view.isFlip() ? -1 : 1) * view.getScale() * PHOTO_W / 2;
        float dy = view.getScale() * PHOTO_H / 2;
        PointF c = view.getCenterPoint();
        return new PointF((float) (c.x + dx * Math.cos(rad) - dy * Math.sin(rad)),
                (float) (c.y + dx * Math.sin(rad) + dy * Math.cos(rad)));
    }

    @Test
    public void photosStandAtTemplateSlotsScaledToAThirdOfTheArea() throws Exception {
        PuzzleActivity puzzle = puzzle(puzzleIntent(3, 3), 3);
        // Any index of 0 or above means the photos stand at the slot centres of some template.
        assertTrue(template(puzzle) >= 0);
        PuzzleAreaLayout area = puzzle.mPuzzleArea;
        float third = area.getWidth() / 3f, thirdH = area.getHeight() / 3f;
        for (SingleTouchView view : photos(puzzle)) {
            Rect box = view.getBoundingBox();
            assertTrue(Math.abs(view.getDegree()) <= 45);
            // The box spans a third of the area on one side and at least that on the other, within
            // the rounding of the small photo's box.
            assertTrue(box.width() >= third * 0.95f && box.height() >= thirdH * 0.95f);
            assertTrue(Math.abs(box.width() / third - 1) < 0.05f || Math.abs(box.height() / thirdH - 1) < 0.05f);
        }
    }

    @Test
    public void aPhotoThatCannotBeDecodedIsDropped() throws Exception {
        Intent intent = puzzleIntent(3, 3);
        // The second chosen photo is overwritten with three bytes that no decoder reads as an
        // image, after the picker chose it but before the puzzle screen loads it, so only two
        // views are expected.
        String broken = mPicker.m_puzzleList.get(1).getUrl();
        Files.write(new File(broken).toPath(), new byte[] {1, 2, 3});
        PuzzleActivity puzzle = puzzle(intent, 2);
        assertEquals(2, puzzle.mImgInfo.size());
        for (SingleTouchView view : photos(puzzle)) {
            assertFalse(broken.equals(view.getImgInfo().getUrl()));
        }
    }

    @Test
    public void leftAndRightLayPhotosInAnotherTemplate() throws Exception {
        PuzzleActivity puzzle = puzzle(puzzleIntent(3, 3), 3);
        // Template switching wraps round; with 4 templates and first 0, right gives 1 and two
        // lefts then give 3.
        int first = template(puzzle);
        int count = puzzle.mTemplateInfos.size();
        puzzle.findViewById(R.id.photo_puzzle_btnr).performClick();
        assertEquals((first + 1) % count, template(puzzle));
        puzzle.findViewById(R.id.photo_puzzle_btnl).performClick();
        puzzle.findViewById(R.id.photo_puzzle_btnl).performClick();
        assertEquals((first - 1 + count) % count, template(puzzle));
    }

    @Test
    public void touchFocusesDragsTurnsSizesAndMirrors() throws Exception {
        PuzzleActivity puzzle = puzzle(puzzleIntent(3, 3), 3);
        PuzzleAreaLayout area = puzzle.mPuzzleArea;
        SingleTouchView view = photos(puzzle).get(0);

        // A tap on a photo should focus it and move it to the end of child order, where it draws
        // on top.
        tap(area, view.getCenterPoint());
        assertTrue(view.isFocus());
        assertSame(view, area.getChildAt(area.getChildCount() - 1));

        // Copied into a new PointF so start keeps the value from before the drag, whatever
        // getCenterPoint returns afterwards.
        PointF start = new PointF(view.getCenterPoint().x, view.getCenterPoint().y);
        drag(area, start, new PointF(start.x + 20, start.y + 10));
        assertEquals(start.x + 20, view.getCenterPoint().x, 0.01f);
        assertEquals(start.y + 10, view.getCenterPoint().y, 0.01f);

        // The handle moved 30 degrees further round the centre, and 1.2 times as far from it.
        float degree = view.getDegree(), scale = view.getScale();
        PointF c = view.getCenterPoint(), h = handle(view);
        double rad = Math.toRadians(30);
        float dx = h.x - c.x, dy = h.y - c.y;
        drag(area, h, new PointF((float) (c.x + 1.2 * (dx * Math.cos(rad) - dy * Math.sin(rad))),
                (float) (c.y + 1.2 * (dx * Math.sin(rad) + dy * Math.cos(rad)))));
        // Tolerances of 0.1 degree and 0.01 scale allow for float rounding through the
        // trigonometry.
        assertEquals(degree + 30, view.getDegree(), 0.1f);
        assertEquals(scale * 1.2f, view.getScale(), 0.01f);

        // A press and release at the centre with no MOVE is expected to leave the photo
        // unmirrored, while tap, which adds a MOVE and a pause, mirrors it without moving its
        // centre.
        touch(area, MotionEvent.ACTION_DOWN, c.x, c.y);
        touch(area, MotionEvent.ACTION_UP, c.x, c.y);
        assertFalse(view.isFlip());
        tap(area, c);
        assertTrue(view.isFlip());
        assertEquals(c, view.getCenterPoint());

        // A tap at (1, 1) is expected to leave no photo focused.
        tap(area, new PointF(1, 1));
        for (SingleTouchView photo : photos(puzzle)) {
            assertFalse(photo.isFocus());
        }
    }

    @Test
    public void backgroundTakesAColourThenAPictureAndCloseKeepsIt() throws Exception {
        PuzzleActivity puzzle = puzzle(puzzleIntent(2, 2), 2);
        // The background picture list must hold three entries before the background screen is
        // opened.
        waitUntil(() -> puzzle.m_afBgImgList.size() == 3);

        SelBkImgActivity pick = openBackground(puzzle);
        // The colour grid holds six entries; item 2 is expected to become the area's ColorDrawable
        // with that exact colour.
        assertEquals(6, pick.m_bgColorGrid.getAdapter().getCount());
        pick.m_bgColorGrid.performItemClick(null, 2, 2);
        answer(puzzle, pick);
        assertEquals(0xFFE53935, ((ColorDrawable) puzzle.mPuzzleArea.getBackground()).getColor());

        pick = openBackground(puzzle);
        assertEquals(3, pick.m_bgImgGrid.getAdapter().getCount());
        // Grid items are asset names carrying an ".asset" marker; removing it gives the path to
        // open from assets, whose corner pixel is compared with a pixel near the corner of the
        // background's bitmap.
        String url = (String) pick.m_bgImgGrid.getAdapter().getItem(0);
        pick.m_bgImgGrid.performItemClick(null, 0, 0);
        answer(puzzle, pick);
        Drawable picture = puzzle.mPuzzleArea.getBackground();
        Bitmap expected = BitmapFactory.decodeStream(puzzle.getAssets().open(url.replace(".asset", "")));
        assertEquals(expected.getPixel(0, 0), ((BitmapDrawable) picture).getBitmap().getPixel(5, 5));

        pick = openBackground(puzzle);
        // Closing the background screen without a choice must keep the very same Drawable
        // instance, not just an equal one.
        pick.findViewById(R.id.photo_selbg_btn_x).performClick();
        answer(puzzle, pick);
        assertSame(picture, puzzle.mPuzzleArea.getBackground());
    }

    @Test
    public void backgroundPressedWhileTheAssetsAreWalkedStillOffersEveryPicture() throws Exception {
        Intent intent = puzzleIntent(2, 2);
        // The walk logs each asset before it adds it; the log holds the walk until the button has
        // been pressed, or two seconds have passed.
        CountDownLatch pressed = new CountDownLatch(1);
        PrintStream log = ShadowLog.stream;
        // Only println(String) is overridden and it never calls super, so log lines are not
        // printed. Each line containing deepFile waits up to two seconds on the latch, and on
        // timeout counts it down itself so later lines pass at once.
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                try {
                    if (line.contains("deepFile") && !pressed.await(2, TimeUnit.SECONDS)) {
                        pressed.countDown();
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // The finally block puts the original log stream back so later tests log normally.
        try {
            PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();
            SelBkImgActivity pick = openBackground(puzzle);
            // The background screen was opened while the walk may still be held; releasing the
            // latch lets it finish, and the grid must still end with all three pictures.
            pressed.countDown();
            assertEquals(3, pick.m_bgImgGrid.getAdapter().getCount());
        } finally {
            ShadowLog.stream = log;
        }
    }

    /**
     * Clicks the background button and builds the background screen from the intent the puzzle
     * screen started for a result.
     */
    private static SelBkImgActivity openBackground(PuzzleActivity puzzle) {
        puzzle.findViewById(R.id.photo_puzzle_btnxbj).performClick();
        Intent intent = delivered(shadowOf(puzzle).getNextStartedActivityForResult().intent);
        return Robolectric.buildActivity(SelBkImgActivity.class, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void answer(android.app.Activity to, android.app.Activity from) {
        // The finishing screen must already be finishing; its own intent, result code and
        // delivered result intent go to receiveResult on the starting screen, which pairs them
        // with the request it started and hands the result back as onActivityResult would.
        ShadowActivity shadow = shadowOf(from);
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadow.getResultCode(), delivered(shadow.getResultIntent()));
    }

    @Test
    public void saveWritesStampedJpegOfThePuzzleAndPickerShowsIt() throws Exception {
        made(new File("/sdcard/Puzzle/PT.jpg"));
        PuzzleActivity puzzle = puzzle(puzzleIntent(3, 3), 3);
        puzzle.findViewById(R.id.photo_puzzle_btn_save).performClick();
        waitUntil(puzzle::isFinishing);
        // The saved path comes back in the result extra and must be PT, eight digits, a dash, six
        // digits and .jpg under /sdcard/Puzzle.
        String path = shadowOf(puzzle).getResultIntent().getStringExtra(ChoosePhotoConst.KEY_PUZZLE_PATH_SAVE);
        made(new File(path));
        assertTrue(path, path.matches("/sdcard/Puzzle/PT\\d{8}-\\d{6}\\.jpg"));
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // A JPEG file always opens with bytes FF D8.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        Bitmap saved = BitmapFactory.decodeFile(path);
        for (SingleTouchView view : photos(puzzle)) {
            // Each photo's centre pixel must be within 40 per channel of that photo's colour, room
            // left for JPEG loss; p2.jpg, for instance, gives digit 2 and so COLORS[2], blue.
            int pixel = saved.getPixel((int) view.getCenterPoint().x, (int) view.getCenterPoint().y);
            int color = COLORS[Integer.parseInt(view.getImgInfo().getUrl().replaceAll(".*/p(\\d)\\.jpg", "$1"))];
            assertTrue(Math.abs(Color.red(pixel) - Color.red(color)) < 40
                    && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                    && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40);
        }

        // Back in the picker, the toast must be the finished text followed by the path, and the
        // preview dialog must close on its exit view.
        answer(mPicker, puzzle);
        assertEquals(mPicker.getString(R.string.photo_puzzle_finished) + path, ShadowToast.getTextOfLatestToast());
        DialogView preview = (DialogView) ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        preview.findViewById(R.id.exit_dialog).performClick();
        assertFalse(preview.isShowing());
    }

    @Test
    public void closeCancelsAndAFailedSaveSaysSo() throws Exception {
        Intent intent = puzzleIntent(2, 2);
        PuzzleActivity puzzle = puzzle(intent, 2);
        // Closing without saving sends the cancel result, which the picker reports with the cancel
        // toast.
        puzzle.findViewById(R.id.photo_puzzle_btn_x).performClick();
        answer(mPicker, puzzle);
        assertEquals(mPicker.getString(R.string.photo_puzzle_cancel), ShadowToast.getTextOfLatestToast());

        // A plain file stands where the save path needs a folder, so writing notAFolder/PT.jpg
        // cannot succeed; the screen still finishes and the picker shows the failed toast. The
        // same intent is reused with the extra added.
        File notAFolder = made(new File(DCIM, "file"));
        new FileOutputStream(notAFolder).close();
        intent.putExtra(ChoosePhotoConst.KEY_PUZZLE_PATH_SAVE, notAFolder.getPath() + "/PT.jpg");
        puzzle = puzzle(intent, 2);
        puzzle.findViewById(R.id.photo_puzzle_btn_save).performClick();
        waitUntil(puzzle::isFinishing);
        answer(mPicker, puzzle);
        assertEquals(mPicker.getString(R.string.photo_puzzle_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingPhotosRelaysThemInATemplateOfTheNewCount() throws Exception {
        // Five photos are made and three kept, so two stay unchosen in the grid; the first laid
        // photo is the one taken off later.
        PuzzleActivity puzzle = puzzle(puzzleIntent(5, 3), 3);
        String takenOff = photos(puzzle).get(0).getImgInfo().getUrl();
        // unused ends as the grid's photos less the three laid ones, two here; 3 − 1 + 2 gives the
        // four expected after reselection.
        ArrayList<String> unused = new ArrayList<String>(mPicker.m_listInputImageBig);
        for (SingleTouchView view : photos(puzzle)) {
            unused.remove(view.getImgInfo().getUrl());
        }

        ChoosePhotoActivity picker = openPicker(puzzle);
        assertEquals(3, picker.m_selList.getChildCount());
        // Only the three strip entries are searched and at most one is clicked off.
        for (int i = 0; i < 3; i++) {
            if (picker.m_puzzleList.get(i).getUrl().equals(takenOff)) {
                ChoosePhotoTest.stripPhoto(picker, i).performClick();
                break;
            }
        }
        for (String url : unused) {
            ChoosePhotoTest.tapGrid(picker, picker.m_listInputImageBig.indexOf(url));
        }
        picker.findViewById(R.id.photo_adel_ptbtn).performClick();
        answer(puzzle, picker);
        waitUntilLaid(puzzle, 4);
        HashSet<String> urls = new HashSet<String>();
        for (SingleTouchView view : photos(puzzle)) {
            urls.add(view.getImgInfo().getUrl());
        }
        assertFalse(urls.contains(takenOff));
        assertTrue(urls.containsAll(unused));
        // After reselection the template list is reloaded for four photos, so its first entry must
        // be of type 4.
        assertEquals(4, puzzle.mTemplateInfos.get(0).getType());
        assertTrue(template(puzzle) >= 0);

        // Reopening the picker and confirming with no change must leave every photo at its centre,
        // in the same child order.
        ArrayList<PointF> places = new ArrayList<PointF>();
        for (SingleTouchView view : photos(puzzle)) {
            places.add(new PointF(view.getCenterPoint().x, view.getCenterPoint().y));
        }
        picker = openPicker(puzzle);
        picker.findViewById(R.id.photo_adel_ptbtn).performClick();
        answer(puzzle, picker);
        waitUntilLaid(puzzle, 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(places.get(i), photos(puzzle).get(i).getCenterPoint());
        }
    }

    private static ChoosePhotoActivity openPicker(PuzzleActivity puzzle) {
        // Clicks the photos button and builds the picker from the intent the puzzle screen started
        // for a result.
        puzzle.findViewById(R.id.photo_puzzle_btn_photos).performClick();
        Intent intent = delivered(shadowOf(puzzle).getNextStartedActivityForResult().intent);
        return Robolectric.buildActivity(ChoosePhotoActivity.class, intent).setup().get();
    }
}
