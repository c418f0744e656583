/*
 * Checks EncryptedDataSource, which reads encrypted media files, against files that encrypt writes
 * in the same layout. One test exports such a file through ExportControllerTest's helper and
 * expects the decrypted bytes, with no request for the remote copy. The other opens the source at
 * several offsets and lengths and compares each read with the plain bytes.
 */
package app.player.media;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.download.ExportControllerTest;
import stubserver.MediaApi;
import support.ServerTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class EncryptedDataSourceTest extends ServerTest {

    /** Lays data out as the source reads it: [64-byte salt][16-byte IV][AES-CTR data]. */
    static File encrypt(byte[] plain, byte[] iv) throws Exception {
        // The salt is fixed, and PBKDF2-SHA512 with 1024 rounds gives a 128-bit AES key. The
        // source has to derive the same key for the round trip to pass.
        byte[] salt = new byte[64];
        Arrays.fill(salt, (byte) 7);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                .generateSecret(new PBEKeySpec("PASSWORD_PLACEHOLDER".toCharArray(), salt, 1024, 128)).getEncoded();
        // CTR with no padding keeps the encrypted data the same length as the plain data. So plain
        // byte n sits at file offset 80 + n.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        File file = File.createTempFile("lesson", ".enc", context().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(salt);
            out.write(iv);
            out.write(cipher.doFinal(plain));
        }
        return file;
    }

    @Test
    public void exportDecryptsTheLocalFile() throws Exception {
        byte[] pdf = MediaApi.FILES.get("media/notes.pdf");
        File encrypted = encrypt(pdf, new byte[16]);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent intent = ExportControllerTest.export(activity, "file9",
                Uri.parse(server.baseUrl() + "main/media/notes.pdf"), Uri.fromFile(encrypted), ".pdf");
        assertArrayEquals(pdf, Files.readAllBytes(new File(intent.getStringExtra("file")).toPath()));
        // The source URL points at the server, so the file's absence from the log shows that the
        // export read the local encrypted copy.
        assertFalse(server.log.toString().contains("notes.pdf"));
    }

    @Test
    public void readsFromAnyPositionWithTheCounterMovedOnAndWrapped() throws Exception {
        byte[] plain = new byte[1000];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) (i * 31 + 5);
        // the counter overflows 2^128 from the third block on
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0xFF);
        // Block 0 uses counter FF…FE and block 1 uses FF…FF. Block 2 wraps to all zeros, so reads
        // from offset 32 on need the increment carried through all 16 bytes.
        iv[15] = (byte) 0xFE;
        Uri uri = Uri.fromFile(encrypt(plain, iv));
        // Offsets 0 and 16 start on block boundaries, 5 starts inside block 0, 33 and 40 fall in
        // the wrapped block 2, and 999 is the last byte.
        for (int position : new int[]{0, 5, 16, 33, 40, 999}) {
            EncryptedDataSource source = new EncryptedDataSource();
            // Each read is up to 100 bytes, fewer near the end: from 999 only one byte is left.
            int length = Math.min(100, plain.length - position);
            assertEquals(length, source.open(new DataSpec(uri, position, length)));
            byte[] read = new byte[length];
            // read may return fewer bytes than asked for, so the loop continues until the span is
            // filled.
            for (int done = 0; done < length; )
                done += source.read(read, done, length - done);
            // -1 right after the requested length shows the source stops at the DataSpec length.
            assertEquals(-1, source.read(new byte[1], 0, 1));
            source.close();
            assertArrayEquals("from " + position, Arrays.copyOfRange(plain, position, position + length), read);
        }
        // with no length given, the rest of the file is read
        EncryptedDataSource source = new EncryptedDataSource();
        // Skipping 900 of the 1000 bytes leaves 100, which open reports when the length is unset
        // (-1).
        assertEquals(plain.length - 900, source.open(new DataSpec(uri, 900, -1)));
        source.close();
    }
}
