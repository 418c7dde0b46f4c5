package im.crisp.client.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUrlsTest {

    private static final String BASE_URL = "https://image.chatservice.example";

    @Test
    public void avatarUrlEncodesTheNameAndDefaultsItsSize() {
        assertEquals(BASE_URL + "/avatar/operator/abc/200/?avatar=Jo+Doe%26Co",
                ImageUrls.avatarUrl(ImageUrls.AvatarType.OPERATOR, "abc", "Jo Doe&Co"));
        assertEquals(BASE_URL + "/avatar/website/w1/64/?avatar=unknown",
                ImageUrls.avatarUrl(ImageUrls.AvatarType.WEBSITE, "w1", null, 64));
    }

    @Test
    public void resizeUrlEncodesTheWholeUrlAndOriginalUrlKeepsIt() {
        assertEquals(BASE_URL + "/process/resize/?url=https%3A%2F%2Fx.example%2Fa%3Fb%3D1"
                        + "&width=10&height=20",
                ImageUrls.resizeUrl("https://x.example/a?b=1", 10, 20));
        assertEquals(BASE_URL + "/process/original/?url=a%3Fb",
                ImageUrls.originalUrl("a%3Fb"));
    }

    @Test
    public void onlyStillImagesLargerThanOnePixelAreReal() {
        Bitmap twoByTwo = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Bitmap onePixelHigh = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
        BitmapDrawable still = new BitmapDrawable(null, twoByTwo);
        assertTrue(ImageUrls.isRealDrawable(still));
        assertFalse(ImageUrls.isRealDrawable(new BitmapDrawable(null, onePixelHigh)));
        assertFalse(ImageUrls.isRealDrawable(new ColorDrawable(0xFF000000)));
        GifDrawable gif = new GifDrawable(RuntimeEnvironment.getApplication(),
                new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter())),
                UnitTransformation.get(), 2, 2, twoByTwo);
        assertFalse(ImageUrls.isRealDrawable(gif));

        assertTrue(ImageUrls.isRealBitmap(twoByTwo));
        assertFalse(ImageUrls.isRealBitmap(onePixelHigh));
    }
}
