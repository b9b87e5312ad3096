package com.app.ecodms;

import java.util.Base64;

public class Base64Coder {

    /**
     * Decodes Base64 text, such as the first line of a .info file, into its bytes.
     */
    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }

}
