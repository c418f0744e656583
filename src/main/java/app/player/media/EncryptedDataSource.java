/*
 * Serves an AES-CTR encrypted local file to ExoPlayer as decrypted bytes. open records the spec.
 * Then setupCipher reads the file's 64-byte salt and 16-byte IV, derives the key and wraps the
 * file in a CipherStream, and skipToPosition seeks that stream to the requested offset. read
 * decrypts through the stream, counts down bytesRemaining and notifies the transfer listener, and
 * close releases it. Spec positions count from the first byte after that 80-byte header.
 */
package app.player.media;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedDataSource implements DataSource {

    public CipherStream cipherStream;
    public Uri uri;
    public boolean opened;
    public long bytesRemaining;
    public TransferListener transferListener;
    public DataSpec dataSpec;

    @Override
    public long open(DataSpec dataSpec) throws DecryptionException {
        this.dataSpec = dataSpec;
        // A second open before close keeps the current stream and position and returns the old
        // count, though dataSpec is still replaced for listener callbacks.
        if (opened) {
            return bytesRemaining;
        }
        // uri must be set first, since setupCipher opens the file from its path.
        uri = dataSpec.uri;
        try {
            setupCipher();
            skipToPosition(dataSpec);

            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesRemaining = dataSpec.length;
            } else {
                // CipherStream.available reports the raw file's remaining bytes. CTR without
                // padding keeps ciphertext and plaintext the same length, so this is the decrypted
                // length left.
                bytesRemaining = cipherStream.available();
                if (bytesRemaining == Integer.MAX_VALUE) {
                    bytesRemaining = C.LENGTH_UNSET;
                }
            }
        } catch (IOException e) {
            throw new DecryptionException(e);
        }
        opened = true;
        if (transferListener != null) {
            transferListener.onTransferStart(this, dataSpec, false);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int bytes) throws DecryptionException {
        // A zero-length request returns 0 even when nothing is left, ahead of the end-of-input
        // check.
        if (bytes == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        int bytesRead;
        try {
            if (bytesRemaining != C.LENGTH_UNSET) {
                // Clamps so a read never runs past the spec's length; 3 bytes remaining and a
                // 4096-byte request asks for 3.
                bytes = (int) Math.min(bytesRemaining, bytes);
            }
            bytesRead = cipherStream.read(buffer, offset, bytes);
        } catch (IOException e) {
            throw new DecryptionException(e);
        }

        // Reaching end of stream while bytes are still owed means the file is shorter than the
        // spec said, so it fails with an EOFException. With an unknown length this is a normal
        // end.
        if (bytesRead == -1) {
            if (bytesRemaining != C.LENGTH_UNSET) {
                throw new DecryptionException(new EOFException());
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= bytesRead;
        }
        if (transferListener != null) {
            transferListener.onBytesTransferred(this, dataSpec, false, bytesRead);
        }

        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws DecryptionException {
        // The stream and opened flag are cleared in finally, so the instance can be reopened even
        // if closing throws; onTransferEnd fires only after a successful open.
        uri = null;
        try {
            if (cipherStream != null) {
                cipherStream.close();
            }
        } catch (IOException e) {
            throw new DecryptionException(e);
        } finally {
            cipherStream = null;
            if (opened) {
                opened = false;
                if (transferListener != null) {
                    transferListener.onTransferEnd(this, dataSpec, false);
                }
            }
        }
    }

    /**
     * Wraps an IOException thrown while opening, reading or closing the data.
     */
    public static final class DecryptionException extends IOException {

        public DecryptionException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Reads the 64-byte salt and then the 16-byte IV, leaving the file at the first ciphertext
     * byte. The key comes from PBKDF2 with HMAC-SHA512, 1024 iterations and a 128-bit length, and
     * is used for AES in CTR mode without padding. On failure the file is closed and the error is
     * rethrown as IOException.
     */
    public final void setupCipher() throws IOException {
        File file = new File(uri.getPath());
        FileInputStream fileInputStream = new FileInputStream(file);
        byte[] salt = new byte[64];
        fileInputStream.read(salt);
        byte[] iv = new byte[16];
        fileInputStream.read(iv);
        String password = "PASSWORD_PLACEHOLDER";
        char[] plaintext = password.toCharArray();

        SecretKeyFactory factory;
        byte[] key = null;
        try {
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            KeySpec keySpec = new PBEKeySpec(plaintext, salt, 1024, 256 / 2);
            key = factory.generateSecret(keySpec).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
            fileInputStream.close();
            throw new IOException(e);
        }

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        Cipher decryptCipher = null;
        try {
            decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        } catch (Exception e) {
            e.printStackTrace();
            fileInputStream.close();
            throw new IOException(e);
        }

        cipherStream = new CipherStream(fileInputStream, decryptCipher, secretKeySpec, ivParameterSpec);
    }

    // Skips the raw bytes and restarts the CTR counter at the block holding the position.
    public final void skipToPosition(DataSpec dataSpec) throws IOException {
        long position = dataSpec.position;
        // Skipping the raw stream bypasses decryption, which is why the counter is moved by hand
        // below; this has to run before any read through the cipher stream.
        cipherStream.source.skip(position);

        // For position 37: blocks is 2, blockOffset is 32 and skipAmount is 5, so the counter
        // becomes IV + 2 and then 5 keystream bytes are discarded.
        long blocks = position / 16;
        long blockOffset = blocks * 16;
        int skipAmount = (int) (position - blockOffset);
        try {
            BigInteger iv = new BigInteger(1, cipherStream.iv.getIV());
            // The IV is treated as an unsigned number. toByteArray drops leading zeros or adds a
            // sign byte, so the result is left-padded to 16 bytes or cut to its last 16, which
            // wraps the counter modulo 2^128.
            byte[] ivAsBytes = iv.add(BigInteger.valueOf(blocks)).toByteArray();
            IvParameterSpec newIvAsIs;
            if (ivAsBytes.length < 16) {
                byte[] offsetIvAsBytes = new byte[16];
                System.arraycopy(ivAsBytes, 0, offsetIvAsBytes, 16 - ivAsBytes.length, ivAsBytes.length);
                newIvAsIs = new IvParameterSpec(offsetIvAsBytes);
            } else {
                newIvAsIs = new IvParameterSpec(ivAsBytes, ivAsBytes.length - 16, 16);
            }

            // Re-initialising the same Cipher that CipherStream reads through changes the
            // keystream for later reads. CTR encryption and decryption share one keystream, so
            // ENCRYPT_MODE serves here.
            cipherStream.cipher.init(Cipher.ENCRYPT_MODE, cipherStream.key, newIvAsIs);
            byte[] throwaway = new byte[skipAmount];
            // Feeding skipAmount zero bytes through update advances the keystream to the exact
            // byte inside the block.
            cipherStream.cipher.update(throwaway, 0, skipAmount, throwaway);
            Arrays.fill(throwaway, (byte) 0);
        } catch (Exception ignore) {
        }
    }

    public static class CipherStream extends CipherInputStream {
        public InputStream source;
        public Cipher cipher;
        public SecretKeySpec key;
        public IvParameterSpec iv;

        public CipherStream(InputStream is, Cipher cipher, SecretKeySpec key, IvParameterSpec iv) {
            super(is, cipher);
            this.source = is;
            this.cipher = cipher;
            this.key = key;
            this.iv = iv;
        }

        @Override
        public int available() throws IOException {
            return source.available();
        }

        @Override
        public int read(byte[] output, int offset, int count) throws IOException {
            return super.read(output, offset, count);
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return DataSource.super.getResponseHeaders();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Only one listener is kept, and a later call replaces the earlier one.
        this.transferListener = transferListener;
    }
}
