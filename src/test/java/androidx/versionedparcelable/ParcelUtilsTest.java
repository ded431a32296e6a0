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

        Parcelable wrapped = ParcelUtils.toParcelable(icon);
        assertEquals("content://a/1", ((IconCompat) ParcelUtils.fromParcelable(wrapped)).getUri().toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ParcelUtils.toOutputStream(icon, out);
        IconCompat read = ParcelUtils.fromInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("content://a/1", read.getUri().toString());

        Bundle bundle = new Bundle();
        ParcelUtils.putVersionedParcelable(bundle, "one", icon);
        ParcelUtils.putVersionedParcelableList(bundle, "list", Arrays.asList(icon, IconCompat.createWithContentUri("content://a/2")));
        assertEquals("content://a/1", ((IconCompat) ParcelUtils.getVersionedParcelable(bundle, "one")).getUri().toString());
        List<IconCompat> list = ParcelUtils.getVersionedParcelableList(bundle, "list");
        assertEquals("content://a/2", list.get(1).getUri().toString());
        assertNull(ParcelUtils.getVersionedParcelable(bundle, "missing"));
        assertNull(ParcelUtils.getVersionedParcelableList(bundle, "missing"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsOtherParcelables() {
        ParcelUtils.fromParcelable((Parcelable) new Bundle());
    }
}
