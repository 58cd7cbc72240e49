// Stand-in for the Nanning face-check library's result callback (a JSON string).
package com.jungle.authlibrary;

public interface AuthCallback {
    void onResult(String json);
}
