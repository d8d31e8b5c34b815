/*
 * Holds one ResponseData2 value in a final field.
 */
package unnamed;

public final class ResponseWrapper {
    public final ResponseData2 value;

    public ResponseWrapper(ResponseData2 data, int format) {
        this.value = data;
    }
}
