package androidx.versionedparcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.graphics.drawable.IconCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParcelUtilsTest {

    @Test
    public void versionedParcelablesRoundTrip() {
        IconCompat icon = IconCompat.createWithContentUri("content://a/1");

        Parcelable wrapped = c_2.a(icon);
        assertEquals("content://a/1", ((IconCompat) c_2.a(wrapped)).getUri().toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c_2.a(icon, out);
        IconCompat read = c_2.a(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("content://a/1", read.getUri().toString());

        Bundle bundle = new Bundle();
        c_2.a(bundle, "one", icon);
        c_2.a(bundle, "list", Arrays.asList(icon, IconCompat.createWithContentUri("content://a/2")));
        assertEquals("content://a/1", ((IconCompat) c_2.a(bundle, "one")).getUri().toString());
        List<IconCompat> list = c_2.b(bundle, "list");
        assertEquals("content://a/2", list.get(1).getUri().toString());
        assertNull(c_2.a(bundle, "missing"));
        assertNull(c_2.b(bundle, "missing"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsOtherParcelables() {
        c_2.a((Parcelable) new Bundle());
    }
}
