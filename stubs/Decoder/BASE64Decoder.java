// Stand-in for the BASE64Decoder of the Decoder library that the app was built with; no registry
// serves it. Hands on to java.util.Base64 in MIME form (line breaks are skipped).
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
    public byte[] decodeBuffer(String data) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
