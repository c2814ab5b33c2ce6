/*
 * Robolectric tests of MyApplication's image helpers: loading a PNG from a local HTTP server into
 * a view and into a bitmap, scaling to fit a box, re-encoding, base64, and saving to the public
 * Pictures directory.
 */
package com.brivolix.app;

import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Base64;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.File;
import static android.graphics.Bitmap.CompressFormat.*;
import static com.brivolix.app.util.http.HttpSendTest.await;
import static org.junit.Assert.*;

// Image helpers of MyApplication
@RunWith(RobolectricTestRunner.class)
public class ImageHelpersTest {
    private final MyApplication app = AppTestSupport.app();

    private static Bitmap red(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    private static String size(Bitmap b) { return b.getWidth() + "x" + b.getHeight(); }

    @Test
    public void imageFromServerReachesViewAndBitmap() throws Exception {
        byte[] png = app.imageConvertByteArray(red(40, 20), PNG, 100);
        try (LocalServer server = new LocalServer().serve("/img/a.png", "image/png", png)) {
            // HOST makes relative paths such as /img/a.png resolve against the local server.
            app.configGetInfo().put("HOST", server.base());
            ImageView view = new ImageView(app);
            app.imageLoadUrlForView("/img/a.png", view);
            // The view is filled asynchronously, so the test polls until a drawable appears.
            await(() -> view.getDrawable() != null);
            Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals("40x20", size(shown));
            assertEquals(Color.RED, shown.getPixel(1, 1));
            assertEquals("40x20", size(app.imageLoadUrl(server.base() + "/img/a.png")));
        }
    }

    @Test
    public void scaleKeepsShapeAndEncodersKeepImage() throws Exception {
        // Fits within 100x100 and keeps the ratio: 400x200 scales by 0.25 to 100x50 and 200x400 to
        // 50x100, while 30x20 already fits and keeps its size.
        assertEquals("100x50", size(app.imageScaleBitmap(red(400, 200), 100, 100)));
        assertEquals("30x20", size(app.imageScaleBitmap(red(30, 20), 100, 100)));
        Bitmap tall = app.imageScaleBitmap(red(200, 400), 100, 100);
        assertEquals("50x100", size(tall));

        // JPEG is lossy, so the red channel is only checked to stay above 200.
        Bitmap jpeg = app.imageCompressBitmap(red(50, 100), JPEG, 80);
        assertEquals("50x100", size(jpeg));
        assertTrue(Color.red(jpeg.getPixel(5, 5)) > 200);
        byte[] b64 = Base64.decode(app.imageConvertBase64(tall, PNG, 100), Base64.DEFAULT);
        assertEquals("50x100", size(BitmapFactory.decodeByteArray(b64, 0, b64.length)));

        // The file is named after the given name plus .jpg, inside the public Pictures directory.
        String path = app.imageSaveToFile("shot", tall);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(new File(pictures, "shot.jpg").getAbsolutePath(), path);
        assertEquals("50x100", size(BitmapFactory.decodeFile(path)));
    }
}
