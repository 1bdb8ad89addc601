/*
 * Tests EncryptedPrefs. It stores the user's key pair and friends' public keys in an
 * EncryptedSharedPreferences file named "app_encrypted_prefs", along with typed values. Writes go
 * through the static setters and the instance put and are read back. The raw SharedPreferences
 * file is then opened to check that neither names nor values appear in it as plain text. setUp
 * clears the cached instance so each test builds a store on its own device.
 */
package com.selsatec.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPrefsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
        // each test is a new process: the store opens the prefs of this test's device
        Field instance = EncryptedPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target works because the field is static.
        instance.set(null, null);
    }

    @Test
    public void keysAreStoredEncryptedOnTheDeviceAndReadBack() throws Exception {
        Map<String, String> pair = new HashMap<>();
        // The pair map uses the names "pbk" and "prk"; getLocalUserPrivateKey returns the "prk"
        // entry.
        pair.put("pbk", "MY-PUBLIC-KEY");
        pair.put("prk", "MY-PRIVATE-KEY");
        EncryptedPrefs.setLocalUserKeyPair(app, pair);
        EncryptedPrefs.setLocalUserToFriendPublicKey(app, "400001", "FRIEND-PUBLIC-KEY");

        assertEquals(pair, EncryptedPrefs.getLocalUserKeyPair(app));
        assertEquals("MY-PRIVATE-KEY", EncryptedPrefs.getLocalUserPrivateKey(app));
        assertEquals("FRIEND-PUBLIC-KEY", EncryptedPrefs.getLocalUserToFriendPublicKey(app, "400001"));

        String onDisk = app.getSharedPreferences("app_encrypted_prefs", Context.MODE_PRIVATE).getAll().toString();
        // Every stored value contains "KEY", and stored names begin with "__l_u_". The raw file
        // must show neither, and on failure the message prints the whole file.
        assertFalse(onDisk, onDisk.contains("KEY") || onDisk.contains("__l_u_"));
        MasterKey master = new MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        // Opens the same file on its own with the same schemes. Reading "__l_u_to_400001__" pins
        // the stored name format: a prefix, the friend id, then a suffix.
        assertEquals("FRIEND-PUBLIC-KEY", EncryptedSharedPreferences.create(app, "app_encrypted_prefs", master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).getString("__l_u_to_400001__", null));
    }

    @Test
    public void blankKeysAndHalfPairsAreNotStored() {
        // A blank key for friend 400002, a blank friend id, and a pair lacking "prk" must all be
        // refused.
        EncryptedPrefs.setLocalUserToFriendPublicKey(app, "400002", "  ");
        EncryptedPrefs.setLocalUserToFriendPublicKey(app, " ", "KEY");
        Map<String, String> half = new HashMap<>();
        half.put("pbk", "ONLY-PUBLIC");
        EncryptedPrefs.setLocalUserKeyPair(app, half);

        // Absent string entries read back as "", not null.
        assertEquals("", EncryptedPrefs.getLocalUserToFriendPublicKey(app, "400002"));
        assertEquals("", EncryptedPrefs.getLocalUserToFriendPublicKey(app, " "));
        assertTrue(EncryptedPrefs.getLocalUserKeyPair(app).isEmpty());
        assertEquals("", EncryptedPrefs.getLocalUserPrivateKey(app));
    }

    @Test
    public void typedValuesComeBackAsStoredOrAsTheDefault() {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(app);
        // put is overloaded by value type: int, boolean, long and a list.
        prefs.put("count", 7);
        prefs.put("on", true);
        prefs.put("when", 5L);
        prefs.put("list", new java.util.ArrayList<>());

        assertEquals(7, prefs.get("count", Integer.class, 0));
        assertEquals(true, prefs.get("on", Boolean.class, false));
        assertEquals(5L, prefs.get("when", Long.class, 0L));
        // Asking for a type other than the one stored returns the default: "count" holds 7, but as
        // a String it gives "none". The stored list comes back as the default in the same way.
        assertEquals("none", prefs.get("count", String.class, "none"));
        assertEquals("none", prefs.get("list", java.util.List.class, "none"));
    }
}
