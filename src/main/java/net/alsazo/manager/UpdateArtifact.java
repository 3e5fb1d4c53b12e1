/*
 * Copies an update package while counting bytes and hashing with SHA-256, then accepts it only if
 * the count equals size and the hex digest matches sha, ignoring case.
 */
package net.alsazo.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class UpdateArtifact {
    static void copy(InputStream in, OutputStream out, long size, String sha, BooleanSupplier cancelled, IntConsumer progress) throws Exception {
        // Allows 1 byte to 100 MiB; zero would also divide the percentage below.
        if (size <= 0 || size > UpdatePolicy.MAX_BYTES) throw new IOException("Invalid size");
        MessageDigest digest=MessageDigest.getInstance("SHA-256"); byte[] buffer=new byte[16384];
        long total=0; int last=-1; int read;
        // Progress fires only when the whole percent changes, e.g. size 200,000 reports 8 after
        // 16,384 bytes; bytes reach out before verification, so on failure out holds unverified
        // data.
        while((read=in.read(buffer))!=-1){ if(cancelled.getAsBoolean()||Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); total+=read; if(total>size) throw new IOException("Oversized APK"); out.write(buffer,0,read); digest.update(buffer,0,read); int p=(int)(total*100/size); if(p!=last){last=p; progress.accept(p);} }
        if(cancelled.getAsBoolean()) throw new InterruptedIOException();
        if(total!=size||!UpdatePolicy.hex(digest.digest()).equalsIgnoreCase(sha)) throw new IOException("APK integrity mismatch");
    }
}
