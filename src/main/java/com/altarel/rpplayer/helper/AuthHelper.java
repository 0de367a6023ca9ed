/*
 * Rebuilds a string from a short array by reading elements at ever wider gaps and subtracting a
 * repeating offset from each one. plainTextPCMobileClientSecret applies this to the class's stored
 * array.
 */
package com.altarel.rpplayer.helper;

public final class AuthHelper {

    // Obfuscated client secret; the real values go here
    private static final short[] PCMobileClientSecret = {};

    public static String plainTextPCMobileClientSecret() {
        return plainTextStringFromObfuscatedCArray(PCMobileClientSecret, PCMobileClientSecret.length);
    }

    private static int sequenceStepForIndex(int index) {
        return index; // 0,1,2,3,4,5
    }

    /**
     * For the non-negative indexes used here, the offset cycles with index modulo 3: 0 gives 18, 1
     * gives 15, 2 gives 14.
     */
    private static short rotationFactorForIndex(int index) {
        short ret = 14;
        switch (index % 3 ) {
            case 0: {
                ret = 18;
                break;
            }
            case 1: {
                ret = 15;
                break;
            }
            case 2: {
                ret = 14;
                break;
            }
        }
        return ret;
    }

    public static String plainTextStringFromObfuscatedCArray(short[] obfuscatedC, int length) {

        int i = 0;
        int arrayIndex=0;
        short[] plainTextC = new short[length];
        int step = 0;

        // Since step equals arrayIndex, i advances by 1, 2, 3 and so on, so only positions 0, 1,
        // 3, 6, 10 are read; a 7-element array yields 4 characters, offset by 18, 15, 14, 18.
        while (i < length) {
            short c = obfuscatedC[i];

            // get the step to the next item
            step = sequenceStepForIndex(arrayIndex);

            plainTextC[arrayIndex] = (short)(c - rotationFactorForIndex(arrayIndex));
            arrayIndex++;

            // skip to the next item
            i += step + 1;
        }

        StringBuilder plainText = new StringBuilder(length);

        for (i = 0; i < arrayIndex; ++i) {
            char c = (char)plainTextC[i];
            plainText.append(c);
        }

        return plainText.toString();
    }

}
