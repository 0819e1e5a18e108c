// Stand-in for the Facebook SDK Graph API response: carries nothing beyond the answer
// handed to the callback.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
