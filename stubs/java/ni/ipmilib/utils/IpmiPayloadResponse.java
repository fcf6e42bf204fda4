/* Stand-in for the IPMI library's response: the data bytes after the completion code. */
package ni.ipmilib.utils;

public class IpmiPayloadResponse {
    private final byte[] addData;

    public IpmiPayloadResponse(byte[] addData) {
        this.addData = addData;
    }

    public byte[] getAddData() {
        return addData;
    }

    public int getAddDataLength() {
        return addData.length;
    }

    public String toString() {
        StringBuilder text = new StringBuilder("IpmiPayloadResponse data:");
        for (byte b : addData) {
            text.append(String.format(" %02X", b));
        }
        return text.toString();
    }
}
