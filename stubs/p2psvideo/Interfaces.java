// Stand-in for the p2p video library's Interfaces, which no registry reached here serves.
package p2psvideo;

public class Interfaces {

    /**
     * Receives one read: its response header, each chunk of the body, then its end.
     */
    public interface OnHttpProgressResponse {
        /** Returns false to stop the read. */
        boolean onResponseHeader(int code, Headers headers, long length, int realmfpTimeoutSeconds, String statusDescription);

        /** Returns false to stop the read. */
        boolean onProgress(byte[] buffer, int len);

        void onResponseEnd(boolean aborted);
    }
}
