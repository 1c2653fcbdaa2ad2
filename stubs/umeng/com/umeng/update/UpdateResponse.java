// Stand-in for the Umeng update SDK's update description (opaque to the app).
package com.umeng.update;

public class UpdateResponse {
}
