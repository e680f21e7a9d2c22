// Stand-in for the maker's common library (not available): one HTTP request and its answer.
package com.hpplay.common.asyncmanager;

public class AsyncHttpParameter {
    public final In in = new In();
    public final Out out = new Out();

    /**
     * A null body makes a GET, any other body a POST.
     */
    public AsyncHttpParameter(String url, String body) {
        in.requestUrl = url;
        in.params = body;
    }

    public static class In {
        public String requestUrl;
        public String params;
    }

    public static class Out {
        /**
         * 0 when the server answered 2xx, 1 otherwise (no answer, or another status).
         */
        public int resultType = 1;
        public int responseCode;
        public String result;
    }
}
