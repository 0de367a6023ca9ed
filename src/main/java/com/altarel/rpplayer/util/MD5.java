package com.altarel.rpplayer.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class MD5
{
    public final static String __TYPE="MD5:";
    private static MessageDigest __md;
    public static final Object __md5Lock = new Object();

    private final byte[] _digest;
    /**
     * Accepts a hex digest with or without the "MD5:" prefix. Four characters are stripped, which
     * is the prefix length. 32 hex characters become 16 bytes.
     */
    MD5(String digest)
    {
        if (digest.startsWith(__TYPE)) {
            digest = digest.substring(4);
        }
        _digest = parseBytes(digest, 16);
    }

    public byte[] getDigest()
    {
        return _digest;
    }
    public static String digest(String data)
    {
        byte[] digest;
        try
        {
            // One MessageDigest is shared and created on first use. All reset, update and digest
            // calls stay under the lock because the instance is not thread safe.
            synchronized(__md5Lock)
            {
                if (__md==null)
                {
                    try{__md = MessageDigest.getInstance("MD5");}
                    catch(Exception e){e.printStackTrace();return null;}
                }

                __md.reset();
                // ISO-8859-1 maps characters above U+00FF to '?' before hashing, so two such
                // strings can produce the same digest.
                __md.update(data.getBytes(StandardCharsets.ISO_8859_1));
                digest=__md.digest();
            }

        }catch (Exception e ){
            e.printStackTrace();
            return null;
        }

        // The output is "MD5:" followed by 32 lowercase hex characters. It returns null if MD5 is
        // unavailable or data is null.
        return __TYPE+toString(digest,16);

    }
    public static byte[] parseBytes(String s, int base)
    {
        // Reads two characters per byte. An odd length makes parseInt index one past the end. The
        // base argument is passed through, but only 16 yields real bytes.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2)
        bytes[i / 2] = (byte) parseInt(s, i, 2, base);
        return bytes;
    }

    /**
     *  Parse an unsigned integer.
     *  Negative numbers are not handled.
     *
     *  @param string A String containing an integer.
     *  @param offset The index of the first character to parse
     *  @param length The length of the number to parse
     *  @param base The base of the number in the string
     *  @return An integer
     *  @exception NumberFormatException if the string does not contain a parsable
     *                                   integer.
     */
    public static int parseInt(String string, int offset, int length, int base)
            throws NumberFormatException
    {
        int value= 0;

        // A negative length means parse to the end of the string.
        if (length<0)
            length=string.length()-offset;
        for (int i= 0; i < length; i++)
        {
            char c= string.charAt(offset+i);
            int digit= c - '0';
            // Tries 0-9 first, then A-Z, then a-z. Any result outside [0, base) throws. With base
            // 16, "fF" gives 255.
            if (digit < 0 || digit >= base || digit >= 10)
            {
                digit= 10 + c - 'A';
                if (digit < 10 || digit >= base)
                    digit= 10 + c - 'a';
            }
            if (digit < 0 || digit >= base)
                throw new NumberFormatException(string.substring(offset, offset+length));
            value= value*base + digit;
        }
        return value;
    }

    public static String toString(byte[] bytes,int base)
    {
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes)
        {
            int bi=0xff&b;
            // Writes exactly two digits per byte, high then low, which is only correct for base
            // 16. For example, 0xAB gives "ab".
            int c='0'+(bi/base)%base;
            if (c>'9')
                c= 'a'+(c-'0'-10);
            buf.append((char)c);
            c='0'+bi%base;
            if (c>'9')
                c= 'a'+(c-'0'-10);
            buf.append((char)c);
        }
        return buf.toString();
    }

}
