/*
 * Feeds every inspected byte into a MessageDigest, so the contents of a stream are hashed as they
 * pass through. digest() returns the hash and, as MessageDigest does, resets it for the next run.
 * reset discards partial input.
 */
package galtavo.io;

import java.security.MessageDigest;

/**
 * StreamInspector based on a MessageDigest.
 */
public class DigestStreamInspector implements StreamInspector {
    protected final MessageDigest md;



    public DigestStreamInspector(MessageDigest md) {
        this.md = md;
    }


    /*
     * DigestStreamInspector
     */

    public MessageDigest messageDigest() {
        return md;
    }

    public byte[] digest() {
        return md.digest();
    }

    public void reset() {
        md.reset();
    }


    /*
     * StreamInspector
     */

    @Override
    public void inspect(int b) {
        md.update((byte)b);
    }

    @Override
    public void inspect(byte[] bs, int off, int len) {
        md.update(bs, off, len);
    }


    /*
     * Object
     */

    @Override
    public String toString() {
        return "DigestStreamInspector[" + md.getAlgorithm() + "]";
    }
}
