// Stand-in for Google Play in-app billing: the result of a billing call, 0 meaning success.
package de.calbenex.epaper.util;

public class IabResult {

    private int mResponse;
    private String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public String getMessage() {
        return mMessage;
    }
}
