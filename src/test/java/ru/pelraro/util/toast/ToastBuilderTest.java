package ru.pelraro.util.toast;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ToastBuilderTest {

    @Test
    public void showsALongToastWithTheText() {
        ToastBuilder.from(RuntimeEnvironment.getApplication()).error().text("Can not change transport").longDuration().show();

        assertEquals("Can not change transport", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
