// Stand-in for the BASE64Encoder of the Decoder library that the app was built with; no registry
// serves it. Hands on to java.util.Base64 in MIME form (76-character lines).
package Decoder;

import java.util.Base64;

public class BASE64Encoder {
    public String encode(byte[] data) {
        return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data);
    }
}
