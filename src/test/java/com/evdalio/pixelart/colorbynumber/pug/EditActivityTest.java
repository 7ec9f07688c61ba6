/*
 * Robolectric tests that drive the editor by touching NumView and clicking its buttons. They check
 * cell colours, progress, completion text, saved files, database rows, exported media and shared
 * intents. Further tests call the video encoder, the share helper and the scaled bitmap decoder
 * directly. picture writes one fixed 12×12 image under any name, and open starts EditActivity on
 * it. tap, cellColor and colourAll reach private views and the board through field.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.TestServer;
import com.evdalio.pixelart.colorbynumber.adapter.ColorAdapter;
import com.evdalio.pixelart.colorbynumber.bean.ColorBean;
import com.evdalio.pixelart.colorbynumber.databaseAPI.dao.GreenDaoUtils;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.util.BitmapUtils;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;
import com.evdalio.pixelart.colorbynumber.util.PixelBoard;
import com.evdalio.pixelart.colorbynumber.view.BackgroundSurfaceView;
import com.evdalio.pixelart.colorbynumber.video.FrameListener;
import com.evdalio.pixelart.colorbynumber.video.VideoEncoder;
import com.evdalio.pixelart.colorbynumber.view.NumView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pixelart.unicorn.colorbynumber.paintbynumber.R;
import stubserver.StubServer;
import stubshadows.ShadowVideoCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor on a 12×12 picture with three colours in its top row: blue (number 1) at columns 0
 * and 1, green (2) at column 2, red (3) at column 3; the rest is white and has no number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowVideoCodec.class)
public class EditActivityTest {
    private static final int BLUE = 0xFF0000FF;
    private static final int GREEN = 0xFF00FF00;
    private static final int RED = 0xFFFF0000;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void fillsMarksWrongCellsErasesAndFinishesAColour() {
        EditActivity activity = open(picture("tri.png")).get();
        ColorAdapter palette = (ColorAdapter) ((RecyclerView) activity.findViewById(R.id.editor_palette)).getAdapter();
        ProgressBar progress = activity.findViewById(R.id.editor_color_progress);
        // Three entries, one per numbered colour; white has no number and gets no entry.
        assertEquals(3, palette.getItemCount());
        activity.findViewById(R.id.editor_zoom).performClick();

        tap(activity, 0, 0);
        assertEquals(BLUE, cellColor(activity, 0));
        // Blue has two cells (columns 0 and 1), so one coloured cell gives progress 1 out of a
        // maximum of 2.
        assertEquals(1, progress.getProgress());
        assertEquals(2, progress.getMax());

        tap(activity, 2, 0);
        // Blue is still selected and cell 2 belongs to green, so the cell gets a wrong mark, blue
        // at alpha 160, and the wrong-colour toast appears.
        assertEquals(Color.argb(160, 0, 0, 255), cellColor(activity, 2));
        assertEquals(activity.getString(R.string.editor_wrong_color), ShadowToast.getTextOfLatestToast());

        // The first eraser click makes taps erase: cell 0 goes back to white and blue's progress
        // drops to 0.
        activity.findViewById(R.id.editor_eraser).performClick();
        tap(activity, 0, 0);
        assertEquals(Color.WHITE, cellColor(activity, 0));
        assertEquals(0, progress.getProgress());

        // A second eraser click makes taps colour again, so colouring both blue cells finishes
        // blue but not green.
        activity.findViewById(R.id.editor_eraser).performClick();
        tap(activity, 0, 0);
        tap(activity, 1, 0);
        assertTrue(palette.getFinished().get(0));
        assertFalse(palette.getFinished().get(1));
        // Runs the work posted to the main looper before the first palette row's finish icon is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = ((RecyclerView) activity.findViewById(R.id.editor_palette)).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.new_color_finish_iv).getVisibility());
    }

    @Test
    public void erasedWrongMarkStillLetsThePictureCompleteAndTheCompletionFollowsTheEraser() {
        final EditActivity activity = open(picture("wrong.png")).get();
        RecyclerView palette = activity.findViewById(R.id.editor_palette);
        TextView completion = activity.findViewById(R.id.editor_completion);
        // from the first frame the numbers' cells are the picture's, at the zoomed-out scale
        float[] values = new float[9];
        ((Matrix) field(activity.findViewById(R.id.editor_num_view), "matrix")).getValues(values);
        float cell = ((PixelBoard) field(activity, "pixelBoard")).getCellSize();
        // Before any zoom click, NumView's squareSize must already equal the board's cell size
        // times the x scale of NumView's matrix.
        assertEquals(cell * values[Matrix.MSCALE_X], (Float) field(activity.findViewById(R.id.editor_num_view), "squareSize"), 0.01f);
        activity.findViewById(R.id.editor_zoom).performClick();

        tap(activity, 0, 0);
        // Palette row 1 is green, the colour numbered 2, which makes the tap on cell 2 correct.
        palette.getChildAt(1).findViewById(R.id.color_iv).performClick();
        tap(activity, 2, 0);
        // Two of the four numbered cells are now right: blue at 0 and green at 2.
        assertEquals("50%", completion.getText().toString());
        tap(activity, 1, 0);
        // Cell 1 belongs to blue, so green lands there as a wrong mark at alpha 160.
        assertEquals(Color.argb(160, 0, 255, 0), cellColor(activity, 1));

        // The eraser removes both the wrong mark at 1 and the correct green at 2, and the
        // completion text falls with it.
        activity.findViewById(R.id.editor_eraser).performClick();
        tap(activity, 1, 0);
        tap(activity, 2, 0);
        assertEquals(Color.WHITE, cellColor(activity, 2));
        assertEquals("30%", completion.getText().toString());

        // Even after a wrong mark was made and erased, colouring every numbered cell finishes blue
        // and brings the picture to 100%. The replay view then becomes visible once the main
        // looper has run.
        colourAll(activity);
        assertTrue(((ColorAdapter) palette.getAdapter()).getFinished().get(0));
        assertEquals("100%", completion.getText().toString());
        TestServer.await(() -> activity.findViewById(R.id.editor_replay).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leavingSavesTheWorkAndMyWorkReopensItNewestFirst() {
        ActivityController<EditActivity> first = open(picture("first.png"));
        first.get().findViewById(R.id.editor_zoom).performClick();
        tap(first.get(), 0, 0);
        // Leaving the editor saves the work: a file named after the picture with finish appended,
        // and one user-page row per picture.
        first.pause().stop().destroy();
        assertTrue(new File(context.getFilesDir(), "first.pngfinish").exists());
        assertEquals(1, GreenDaoUtils.queryUserPage().size());

        ActivityController<EditActivity> second = open(picture("second.png"));
        second.get().findViewById(R.id.editor_zoom).performClick();
        tap(second.get(), 1, 0);
        second.pause().stop().destroy();
        assertEquals(2, GreenDaoUtils.queryUserPage().size());

        // After My Work is selected and the looper has idled, both saved pictures are listed, and
        // the first cell opens second.png, the picture left last.
        UnicornActivity home = Robolectric.buildActivity(UnicornActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_work);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView grid = home.findViewById(R.id.recyclerview);
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view_bitmap).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("second.png", next.getStringExtra("file_name"));

        EditActivity reopened = Robolectric.buildActivity(EditActivity.class, next).setup().get();
        // The reopened work keeps blue at cell 1. Cell 0, never tapped in this work, reads 0
        // rather than white, and the progress bar reads 1.
        assertEquals(BLUE, cellColor(reopened, 1));
        assertEquals(0, cellColor(reopened, 0));
        assertEquals(1, ((ProgressBar) reopened.findViewById(R.id.editor_color_progress)).getProgress());
    }

    @Test
    public void downloadedPictureColouredToTheEndReplaysExportsAndShares() throws Exception {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.share";
        target.activityInfo.name = "com.example.share.Send";
        target.nonLocalizedLabel = "Share app";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("video/*"), target);

        // the library's first picture, downloaded from the stand-in server by its grid
        final UnicornActivity home = Robolectric.buildActivity(UnicornActivity.class).setup().get();
        final RecyclerView library = home.findViewById(R.id.recyclerview);
        // Waits until the grid has an adapter and a holder at position 0, so there is a cell to
        // click once the server's data has arrived.
        TestServer.await(() -> library.getAdapter() != null && library.findViewHolderForAdapterPosition(0) != null);
        library.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view_bitmap).performClick();
        final Intent[] next = new Intent[1];
        // The intent is started asynchronously, so the wait polls for it and stores it in next[0].
        // An array is used because the lambda can capture only effectively final variables.
        TestServer.await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        String name = next[0].getStringExtra("file_name");
        // the grid has closed the downloaded file by the time the editor opens it
        String downloaded = new File(context.getFilesDir(), name).getCanonicalPath();
        // Every descriptor under /proc/self/fd, as on Linux, must resolve to a path other than the
        // downloaded file.
        for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(downloaded.equals(fd.getCanonicalPath()));

        final EditActivity activity = Robolectric.buildActivity(EditActivity.class, next[0]).setup().get();
        activity.findViewById(R.id.editor_zoom).performClick();
        colourAll(activity);
        TestServer.await(() -> activity.findViewById(R.id.editor_replay).getVisibility() == View.VISIBLE);
        // Colouring the whole picture writes the finish file next to the downloaded picture.
        assertTrue(new File(context.getFilesDir(), name + "finish").exists());

        activity.findViewById(R.id.editor_export).performClick();
        final ProgressBar progress = activity.findViewById(R.id.editor_export_progress);
        // Export runs until its progress bar reaches 100. The video then lies under PixelArt in
        // external storage, is non-empty, and has been handed to the media scanner.
        TestServer.await(() -> progress.getProgress() == 100);
        File video = new File(Environment.getExternalStorageDirectory(), "PixelArt/" + name + ".mp4");
        assertTrue(video.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));

        // After the export a dialog lists share targets; its first item is the activity registered
        // above, and picking it starts an ACTION_SEND to that component.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share app", dialog.getListView().getAdapter().getItem(0).toString());
        dialog.getListView().performItemClick(null, 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.share.Send", sent.getComponent().getClassName());
        // The video goes out as a content URI with read permission granted, and reading it through
        // the resolver reports as many bytes available as the file holds.
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(video.length(), context.getContentResolver().openInputStream(uri).available());
    }

    @Test
    public void gifButtonEncodesTheFramesIntoAGifAndTheReplayAndVideoTakeThemInNameOrder() throws Exception {
        File frames = new File(context.getCacheDir(), "anim.png");
        frames.mkdirs();
        // Two frame files of four lines each, in a cache folder named after the picture.
        Files.write(new File(frames, "1").toPath(), "FF0000FF\n00FF00FF\n0000FFFF\nFFFFFFFF\n".getBytes());
        Files.write(new File(frames, "2").toPath(), "0000FFFF\nFF0000FF\n00FF00FF\n000000FF\n".getBytes());
        // a folder among the frames cannot be read as one and is left out
        new File(frames, "3").mkdir();
        // Marks anim.png in the preferences as both a GIF name and a finished GIF name before the
        // editor opens.
        AppPreferences.getInstance().addGifFileName("anim.png");
        AppPreferences.getInstance().addFinishedGifName("anim.png");

        EditActivity activity = open(picture("anim.png")).get();
        activity.findViewById(R.id.editor_gif).performClick();
        byte[] gif = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "PixelArt/anim.png.gif").toPath());
        assertEquals("GIF89a", new String(gif, 0, 6));
        // The graphic control extensions counted here give the number of frames written; with two,
        // the folder 3 was not encoded.
        int frameCount = 0;
        for (int i = 0; i + 2 < gif.length; i++) {
            // each frame starts with a graphic control extension: 0x21 0xF9 0x04
            if (gif[i] == 0x21 && gif[i + 1] == (byte) 0xF9 && gif[i + 2] == 0x04) {
                frameCount++;
            }
        }
        assertEquals(2, frameCount);

        // Unlike the GIF, the lists that the replay and the export read keep the folder, with all
        // three entries in name order.
        List<File> inNameOrder = Arrays.asList(new File(frames, "1"), new File(frames, "2"), new File(frames, "3"));
        final BackgroundSurfaceView replay = activity.findViewById(R.id.editor_replay);
        activity.findViewById(R.id.editor_zoom).performClick();
        colourAll(activity);
        TestServer.await(() -> replay.getVisibility() == View.VISIBLE);
        // the frames the replay reads when its surface is created
        replay.loadGifFrames();
        assertEquals(inNameOrder, field(replay, "gifFiles"));
        activity.findViewById(R.id.editor_export).performClick();
        // Clicking export fills the pixel view's own gifFiles with the same list before its
        // progress reaches 100.
        assertEquals(inNameOrder, field(activity.findViewById(R.id.editor_pixel_view), "gifFiles"));
        final ProgressBar progress = activity.findViewById(R.id.editor_export_progress);
        TestServer.await(() -> progress.getProgress() == 100);
    }

    @Test
    public void encoderFinishesAZeroDurationVideoAndStopsFromAnotherThread() throws Exception {
        // drawing opens on the fifth drawn frame. The drawing thread then waits up to 1 s on
        // stopped, so stop() below is called while encode is in the middle of a frame.
        final CountDownLatch drawing = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        final List<String> errors = new CopyOnWriteArrayList<>();
        FrameListener listener = new FrameListener() {
            // Both encoders share this one listener, so the fifth frame is counted across both
            // runs.
            private int frames;

            @Override public void drawFrame(Canvas canvas) {
                if (++frames == 5) {
                    drawing.countDown();
                    try {
                        stopped.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }

            @Override public void onFinished() {
            }

            @Override public void onProgress(String progress) {
            }

            @Override public void onError(String msg) {
                errors.add(String.valueOf(msg));
            }
        };
        final File zeroFile = new File(context.getCacheDir(), "zero.mp4");
        final VideoEncoder zero = new VideoEncoder(listener, 2);
        Thread encoding = new Thread(() -> zero.encode(0, 16, 16, zeroFile.getPath()));
        encoding.start();
        // A zero-duration encode must end on its own within 5 s. ended is read before the stop
        // request, so the request cannot be what ended it.
        encoding.join(5000);
        boolean ended = !encoding.isAlive();
        // Set anyway, then joined again, so a thread that is still running is told to stop before
        // the test moves on.
        zero.setStopRequested(true);
        encoding.join(5000);
        assertTrue(ended);
        assertTrue(zeroFile.length() > 0);

        final VideoEncoder running = new VideoEncoder(listener, 2);
        Thread second = new Thread(() -> running.encode(60, 16, 16, new File(context.getCacheDir(), "long.mp4").getPath()));
        second.start();
        // Waits until the second encode is inside its fifth frame, stops it from this thread, and
        // only then lets the frame return; the encoding thread must then end within 5 s.
        assertTrue(drawing.await(5, TimeUnit.SECONDS));
        running.stop();
        stopped.countDown();
        second.join(5000);
        assertFalse(second.isAlive());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void sharedTextCarriesATypeAndANullBodyStillShares() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An HTML body still goes out as text/plain inside the chooser's EXTRA_INTENT.
        CommonUtils.shareContent(activity, "Subject", "<b>Hello</b>", null, null);
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", sent.getType());
        CommonUtils.shareContent(activity, "Subject", null, null, null);
        sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void scaledStreamDecodeReadsTheImage() throws Exception {
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), picture("stream.png")))) {
            // Decoding the 12-pixel-wide picture with a target of 6 gives a bitmap 6 pixels wide.
            assertEquals(6, BitmapUtils.decodeStreamScaled(in, 6).getWidth());
        }
    }

    private ActivityController<EditActivity> open(String name) {
        // The editor finds its picture through the file_name extra; setup carries the activity
        // through to a visible, resumed state.
        Intent intent = new Intent(context, EditActivity.class).putExtra("file_name", name);
        return Robolectric.buildActivity(EditActivity.class, intent).setup();
    }

    /** Writes the test picture into the app's files, where the editor looks first. */
    private String picture(String name) {
        Bitmap bitmap = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, BLUE);
        bitmap.setPixel(1, 0, BLUE);
        bitmap.setPixel(2, 0, GREEN);
        bitmap.setPixel(3, 0, RED);
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return name;
    }

    /** Chooses each colour in the palette and taps all its cells. */
    private static void colourAll(EditActivity activity) {
        RecyclerView palette = activity.findViewById(R.id.editor_palette);
        PixelBoard board = (PixelBoard) field(activity, "pixelBoard");
        // Assumes palette row number - 1 holds colour number. Each cell index splits into column
        // index % width and row index / width, so index 14 on a 12-wide board is column 2, row 1.
        for (int number = 1; number <= palette.getAdapter().getItemCount(); number++) {
            palette.getChildAt(number - 1).findViewById(R.id.color_iv).performClick();
            for (ColorBean cell : board.getColorBeans()) {
                if (cell.getColorNum() == number) {
                    tap(activity, cell.getIndex() % board.getWidth(), cell.getIndex() / board.getWidth());
                }
            }
        }
    }

    /** Taps the cell's centre on NumView, wherever its zoom and pan have put it. */
    private static void tap(EditActivity activity, int col, int row) {
        NumView view = activity.findViewById(R.id.editor_num_view);
        float[] values = new float[9];
        ((Matrix) field(view, "matrix")).getValues(values);
        float size = (Float) field(view, "squareSize");
        // The screen position is the matrix translation plus the cell centre times squareSize:
        // with translation 10 and squareSize 20, column 2 gives x = 10 + 2.5 × 20 = 60. The matrix
        // scale is not applied on top of squareSize.
        float x = values[Matrix.MTRANS_X] + (col + 0.5f) * size;
        float y = values[Matrix.MTRANS_Y] + (row + 0.5f) * size;
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same point and time, with no move between them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int cellColor(EditActivity activity, int index) {
        // Bean map keys are cell indices, row × width + column, so along the top row the index
        // equals the column.
        return ((PixelBoard) field(activity, "pixelBoard")).getBeanMap().get(index).getDrawColor();
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only in the object's own class, not in its superclasses, and
            // any failure becomes an AssertionError that fails the test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
