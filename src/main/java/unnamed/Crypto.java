package unnamed;

// Decoder of a page's protected data; the product hides its own data here, so no decoder is written.
public final class Crypto {

    /** Hidden material: hands the data back unchanged (null stays null). */
    public static byte[] decrypt(byte[] key, byte[] data, int mode) {
        // The same array comes back, so a change to the result changes data too.
        return data;
    }
}
